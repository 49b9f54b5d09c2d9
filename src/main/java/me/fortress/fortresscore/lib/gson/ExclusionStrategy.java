/*
 * Declares two yes-or-no checks, one on field attributes and one on a class.
 */
package me.fortress.fortresscore.lib.gson;

public interface ExclusionStrategy
{
  boolean shouldSkipField(FieldAttributes fieldAttributes);

  boolean shouldSkipClass(Class<?> clazz);
}
