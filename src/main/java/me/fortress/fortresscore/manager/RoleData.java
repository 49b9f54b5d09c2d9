package me.fortress.fortresscore.manager;

import java.util.List;

/**
 * Data class representing a role with custom colors.
 * Colors are configurable as Minecraft color codes (&a, &b, &c, etc.).
 */
public class RoleData {

    private final String id;
    private final String displayName;
    private final String prefix;
    private final String suffix;
    private final String chatColor;
    private final String nameColor;
    private final String roleColor;
    private final int priority;
    private final List<String> permissions;
    private final boolean isDefault;
    private final boolean isProtected;

    public RoleData(String id, String displayName, String prefix, String suffix,
                    String chatColor, String nameColor, String roleColor,
                    int priority, List<String> permissions, boolean isDefault, boolean isProtected) {
        // Ids are stored in upper case, so lookups must compare in upper case too. A null id
        // throws here.
        this.id = id.toUpperCase();
        this.displayName = displayName;
        this.prefix = prefix;
        this.suffix = suffix;
        this.chatColor = chatColor;
        this.nameColor = nameColor;
        this.roleColor = roleColor;
        this.priority = priority;
        // The list is kept as passed in, not copied, so later changes to it change this role's
        // permissions and what getPermissions returns.
        this.permissions = permissions;
        this.isDefault = isDefault;
        this.isProtected = isProtected;
    }

    /**
     * Checks if this role has a specific permission node.
     * Supports wildcard matching: "*" grants all, "plugin.*" grants all plugin permissions.
     */
    public boolean hasPermission(String node) {
        if (node == null) return false;
        // There is no negation: any one matching entry grants the node. Requires a non-null list.
        for (String perm : permissions) {
            if (perm.equals("*")) return true;
            if (perm.equals(node)) return true;
            // Wildcard: "plugin.*" matches "plugin.command"
            if (perm.endsWith(".*")) {
                String namespace = perm.substring(0, perm.length() - 2);
                // "plugin.*" grants "plugin" itself and any deeper node such as "plugin.a.b", but
                // not "pluginx".
                if (node.startsWith(namespace + ".") || node.equals(namespace)) return true;
            }
        }
        return false;
    }

    /**
     * Gets the colored prefix with color codes translated.
     */
    public String getColoredPrefix() {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', prefix);
    }

    /**
     * Gets the colored suffix with color codes translated.
     */
    public String getColoredSuffix() {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', suffix);
    }

    /**
     * Gets the colored name using the role's name color.
     */
    public String getColoredName(String playerName) {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', nameColor + playerName);
    }

    /**
     * Gets the role's color as a single Minecraft color character (for §X codes).
     * Extracts the first character after & if roleColor starts with &.
     */
    public String getRoleColorChar() {
        // "&c" and "&c&l" both give "c"; null, hex or other formats give "f".
        if (roleColor != null && roleColor.startsWith("&") && roleColor.length() >= 2) {
            return String.valueOf(roleColor.charAt(1));
        }
        return "f"; // Default to white if not a simple color code
    }

    // --- Getters ---

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getPrefix() { return prefix; }
    public String getSuffix() { return suffix; }
    public String getChatColor() { return chatColor; }
    public String getNameColor() { return nameColor; }
    public String getRoleColor() { return roleColor; }
    public int getPriority() { return priority; }
    public List<String> getPermissions() { return permissions; }
    public boolean isDefault() { return isDefault; }
    public boolean isProtected() { return isProtected; }
}
