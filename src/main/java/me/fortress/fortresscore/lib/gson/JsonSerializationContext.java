/*
 * Declares two ways to turn an object into a JSON element, with or without an explicit type.
 */
package me.fortress.fortresscore.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext
{
  JsonElement serialize(Object src);

  JsonElement serialize(Object src, Type typeOfSrc);
}
