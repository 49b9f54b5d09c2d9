/*
 * Holds a static, assignable INSTANCE for an abstract hook that acts on a JsonReader. It stays
 * null until some code assigns it.
 */
package me.fortress.fortresscore.lib.gson.internal;

import java.io.IOException;

import me.fortress.fortresscore.lib.gson.stream.JsonReader;

public abstract class JsonReaderInternalAccess {
    public static JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
