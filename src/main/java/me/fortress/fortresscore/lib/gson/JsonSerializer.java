/*
 * Declares a typed conversion of a value into a JSON element, given a context.
 */
package me.fortress.fortresscore.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T>
{
  JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
