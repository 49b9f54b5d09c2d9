/*
 * Declares a generic factory that returns an instance for a given reflected type.
 */
package me.fortress.fortresscore.lib.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T>
{
  T createInstance(Type type);
}
