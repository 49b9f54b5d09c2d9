package me.fortress.fortresscore.util;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Bridge to PlaceholderAPI if available.
 * Provides safe placeholder resolution.
 */
public final class PlaceholderUtil {

    /**
     * Stays false until init() runs. Before that, resolve() and resolveOffline() return the text
     * unchanged.
     */
    private static boolean papiAvailable = false;

    private PlaceholderUtil() {}

    /**
     * Initializes the PlaceholderAPI bridge.
     */
    public static void init() {
        // Read once at call time. If PlaceholderAPI is enabled or disabled later, the flag keeps
        // the old value until init() is called again.
        papiAvailable = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /**
     * Returns true if PlaceholderAPI is available.
     */
    public static boolean isAvailable() {
        return papiAvailable;
    }

    /**
     * Resolves PlaceholderAPI placeholders in the given text for a player.
     * If PAPI is not available, returns the text unchanged.
     *
     * @param player the player context for placeholder resolution
     * @param text   the text containing %placeholders%
     * @return the text with placeholders resolved
     */
    public static String resolve(Player player, String text) {
        // Null or empty text is returned as-is, so null in gives null out.
        if (text == null || text.isEmpty()) return text;
        if (!papiAvailable || player == null) return text;
        // Catches Throwable, not Exception, so Errors raised inside the call also fall back to the
        // raw text.
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable ignored) {
            return text;
        }
    }

    /**
     * Resolves PlaceholderAPI placeholders in the given text for an offline player.
     * If PAPI is not available, returns the text unchanged.
     *
     * @param player the offline player context
     * @param text   the text containing %placeholders%
     * @return the text with placeholders resolved
     */
    public static String resolveOffline(OfflinePlayer player, String text) {
        // Same rules as resolve(), for a player who may be offline.
        if (text == null || text.isEmpty()) return text;
        if (!papiAvailable || player == null) return text;
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable ignored) {
            return text;
        }
    }
}
