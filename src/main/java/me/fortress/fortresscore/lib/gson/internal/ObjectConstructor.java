/*
 * Declares a no-argument method that produces a new value of type T.
 */
package me.fortress.fortresscore.lib.gson.internal;

public interface ObjectConstructor<T> {

  T construct();
}
