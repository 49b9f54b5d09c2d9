/*
 * Declares a factory that may supply a TypeAdapter for a type token, given the Gson instance.
 */
package me.fortress.fortresscore.lib.gson;

import me.fortress.fortresscore.lib.gson.reflect.TypeToken;

public interface TypeAdapterFactory
{
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
