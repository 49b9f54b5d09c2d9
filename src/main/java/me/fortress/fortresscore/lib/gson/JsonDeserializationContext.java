/*
 * Declares a context that turns a JSON element into a value of a given type.
 */
package me.fortress.fortresscore.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext
{
  <T> T deserialize(JsonElement json, Type typeOfT)
    throws JsonParseException;
}
