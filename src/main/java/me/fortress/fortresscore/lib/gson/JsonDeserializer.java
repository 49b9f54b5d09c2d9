/*
 * Declares a typed conversion from a JSON element, given its target type and a context.
 */
package me.fortress.fortresscore.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T>
{
  T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    throws JsonParseException;
}
