/*
 * Converts text written with '&' legacy formatting codes into Adventure Components, reusing one
 * static serializer for every call.
 */
package me.fortress.fortresscore.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class TextUtil {
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacy('&');

    public static Component toComponent(String msg) {
        return SERIALIZER.deserialize(msg);
    }
}
