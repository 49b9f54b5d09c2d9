/*
 * Declares one method that maps a reflected field to a string name.
 */
package me.fortress.fortresscore.lib.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy
{
  String translateName(Field field);
}
