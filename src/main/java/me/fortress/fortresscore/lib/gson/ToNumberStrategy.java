/*
 * Declares one method that reads a number from a JsonReader, which may throw IOException.
 */
package me.fortress.fortresscore.lib.gson;

import java.io.IOException;

import me.fortress.fortresscore.lib.gson.stream.JsonReader;

public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
