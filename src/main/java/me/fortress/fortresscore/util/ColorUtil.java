package me.fortress.fortresscore.util;

import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Utility class for Minecraft color code handling.
 */
public final class ColorUtil {

    /**
     * Matches one '&' plus one code character only, so "&cHi&z" strips to "Hi&z".
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("&[0-9a-fk-orA-FK-OR]");
    /**
     * Holds the same characters as the class in COLOR_PATTERN; change both together.
     */
    private static final String VALID_CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private ColorUtil() {
        // Prevent instantiation
    }

    /**
     * Translates color codes (&) to Minecraft format (§).
     *
     * @param input the string containing color codes
     * @return the colorized string
     */
    public static String translate(String input) {
        // Null gives an empty string, never null.
        if (input == null) return "";
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    /**
     * Strips all & color codes from a string.
     *
     * @param input the string to strip
     * @return the string without color codes
     */
    public static String strip(String input) {
        if (input == null) return "";
        // Only '&' codes are removed; '§' codes produced by translate() stay in the text.
        return COLOR_PATTERN.matcher(input).replaceAll("");
    }

    /**
     * Checks if a color code is valid.
     *
     * @param code the color code to validate
     * @return true if valid
     */
    public static boolean isValidColorCode(String code) {
        if (code == null || code.length() != 2) return false;
        if (code.charAt(0) != '&') return false;
        return VALID_CODES.indexOf(code.charAt(1)) >= 0;
    }

    /**
     * Gets the color character for a given color code.
     *
     * @param code the color code (e.g., "&c")
     * @return the color character (e.g., "c")
     */
    public static String colorChar(String code) {
        if (isValidColorCode(code)) {
            return String.valueOf(code.charAt(1));
        }
        // Null, wrong length or an unknown code all fall back to "f".
        return "f"; // Default to white
    }
}
