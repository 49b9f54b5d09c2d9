/*
 * An abstract TypeAdapter that also hands out a separate TypeAdapter of the same type for
 * serialization.
 */
package me.fortress.fortresscore.lib.gson.internal.bind;

import me.fortress.fortresscore.lib.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
    public abstract TypeAdapter<T> getSerializationDelegate();
}
