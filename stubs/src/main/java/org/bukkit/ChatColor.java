// Stand-in for the game server's API (org.bukkit): legacy § colour codes.
package org.bukkit;

public enum ChatColor {
    /**
     * No colour or format constants here, unlike Bukkit's ChatColor, which lists one per code.
     */
    ;

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        if (text == null) return null;
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
