package me.fortress.fortresscore.lib.gson;

/**
 * Decides which fields and classes serialization and deserialization leave out.
 */
public interface ExclusionStrategy
{
  public abstract boolean shouldSkipField(FieldAttributes fieldAttributes);

  public abstract boolean shouldSkipClass(Class<?> clazz);
}
