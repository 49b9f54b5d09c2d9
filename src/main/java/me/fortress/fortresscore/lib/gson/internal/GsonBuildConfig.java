/*
 * Holds a version string constant, and its private constructor blocks instantiation.
 */
package me.fortress.fortresscore.lib.gson.internal;

public final class GsonBuildConfig {
    public static final String VERSION = "2.10.1";

    private GsonBuildConfig() {}
}
