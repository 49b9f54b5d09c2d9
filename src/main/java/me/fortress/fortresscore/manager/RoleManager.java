package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages role definitions, persistent player role assignments, permission checks
 * and chat/display formatting.
 *
 * Role assignments are stored in {@code player_roles.yml} (plain YAML).
 */
public class RoleManager {

    /**
     * Owns the role definitions and the per-player assignments. Callers go through this class so
     * that role ids stay upper-case and player keys stay lower-case.
     */
    private final FortressCore plugin;

    // Role definitions (loaded from config.yml)
    private final Map<String, RoleData> roles = new LinkedHashMap<>();

    // Player → current role ID (loaded from player_roles.yml)
    private final Map<String, String> playerRoles = new ConcurrentHashMap<>();

    // Player → [assigned_by, assigned_at]
    private final Map<String, String[]> playerMeta = new ConcurrentHashMap<>();

    /**
     * After loadRoles() this always names a key in roles, falling back to MEMBER.
     */
    private String defaultRoleId = "MEMBER";

    // File for player role assignments
    private final File playerRolesFile;
    private FileConfiguration playerRolesConfig;

    /**
     * Order matters here. loadPlayerRoles() checks each stored role against roles and
     * defaultRoleId, so both must be loaded first.
     */
    public RoleManager(FortressCore plugin) {
        this.plugin = plugin;
        this.playerRolesFile = new File(plugin.getDataFolder(), "player_roles.yml");
        loadRoles();
        loadPlayerRoles();
    }

    // ─── Role loading ─────────────────────────────────────────────────────────

    /**
     * Parses all roles from config.yml.
     * Safe to call again on reload.
     */
    public void loadRoles() {
        // Clearing the map and resetting the default means a role removed from config.yml
        // disappears on reload. It also stops a default from the previous load from surviving.
        roles.clear();
        defaultRoleId = "MEMBER";

        FileConfiguration cfg = plugin.getConfig();
        ConfigurationSection rolesSection = cfg.getConfigurationSection("roles");
        if (rolesSection == null) {
            // No roles in config — fall back to the built-in role set
            plugin.getLogger().warning("[RoleManager] No 'roles' section found in config.yml — using built-in defaults.");
            loadBuiltinDefaults();
            return;
        }

        for (String key : rolesSection.getKeys(false)) {
            ConfigurationSection sec = rolesSection.getConfigurationSection(key);
            if (sec == null) continue;

            // Ids are upper-cased, so "admin" and "ADMIN" collide. The later section replaces the
            // value, but the key keeps its first insertion position.
            String id          = key.toUpperCase();
            String displayName = sec.getString("display_name", id);
            String prefix      = sec.getString("prefix", "");
            String suffix      = sec.getString("suffix", "");
            String chatColor   = sec.getString("chat_color",  "&f");
            String nameColor   = sec.getString("name_color",  "&f");
            String roleColor   = sec.getString("role_color",  "&f");
            int    priority    = sec.getInt("priority", 0);
            List<String> perms = sec.getStringList("permissions");
            boolean isDefault  = sec.getBoolean("default", false);
            boolean isProtected = sec.getBoolean("protected", false);

            RoleData role = new RoleData(id, displayName, prefix, suffix,
                    chatColor, nameColor, roleColor, priority, perms, isDefault, isProtected);
            roles.put(id, role);
            // If several roles set default: true, the last one in config order wins.
            if (isDefault) defaultRoleId = id;
        }

        // Ensure MEMBER always exists as absolute fallback
        if (!roles.containsKey("MEMBER")) {
            plugin.getLogger().warning("[RoleManager] No MEMBER role defined — injecting built-in MEMBER.");
            // MEMBER is injected even when other roles exist. This keeps the fallback target of
            // getRole() present.
            roles.put("MEMBER", builtinMember());
        }

        // Validate default role points to a real role
        if (!roles.containsKey(defaultRoleId)) {
            defaultRoleId = "MEMBER";
        }

        plugin.getLogger().info("[RoleManager] Loaded " + roles.size() + " roles. Default: " + defaultRoleId);
    }

    /**
     * These roles exist only in memory. Nothing is written to config.yml here.
     */
    private void loadBuiltinDefaults() {
        roles.put("OWNER", builtinOwner());
        roles.put("ADMIN", builtinAdmin());
        roles.put("MODERATOR", builtinModerator());
        roles.put("MEMBER", builtinMember());
        defaultRoleId = "MEMBER";
    }

    private void loadPlayerRoles() {
        // If the file cannot be created, the failure is logged and loading continues with whatever
        // loadConfiguration returns.
        if (!playerRolesFile.exists()) {
            try { playerRolesFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "[RoleManager] Cannot create player_roles.yml", e);
            }
        }
        playerRolesConfig = YamlConfiguration.loadConfiguration(playerRolesFile);
        playerRoles.clear();
        playerMeta.clear();

        ConfigurationSection sec = playerRolesConfig.getConfigurationSection("player_roles");
        if (sec == null) return;

        for (String username : sec.getKeys(false)) {
            // An entry without a role key gets the default role. The id is upper-cased to match
            // the role map keys.
            String roleId = sec.getString(username + ".role", defaultRoleId).toUpperCase();
            // Orphaned assignments (role no longer exists) are reset to the default role
            if (!roles.containsKey(roleId)) {
                plugin.getLogger().warning("[RoleManager] Player '" + username + "' had role '" + roleId
                        + "' which no longer exists — resetting to " + defaultRoleId);
                roleId = defaultRoleId;
            }
            // Names are lower-cased, so "Steve" and "steve" in the file collapse into one entry,
            // and the last one read wins.
            playerRoles.put(username.toLowerCase(), roleId);
            String assignedBy = sec.getString(username + ".assigned_by", "system");
            // A missing timestamp is filled with the load time, and the next save writes that time
            // to the file.
            String assignedAt = sec.getString(username + ".assigned_at", Instant.now().toString());
            playerMeta.put(username.toLowerCase(), new String[]{assignedBy, assignedAt});
        }
        plugin.getLogger().info("[RoleManager] Loaded role assignments for " + playerRoles.size() + " players.");
    }

    /**
     * Rewrites the whole file from the in-memory maps into a fresh YamlConfiguration. Players no
     * longer in playerRoles drop out of the file.
     */
    public void savePlayerRoles() {
        Runnable task = () -> {
            FileConfiguration cfg = new YamlConfiguration();
            for (Map.Entry<String, String> entry : playerRoles.entrySet()) {
                String username = entry.getKey();
                String roleId   = entry.getValue();
                String[] meta   = playerMeta.getOrDefault(username,
                        new String[]{"system", Instant.now().toString()});
                cfg.set("player_roles." + username + ".role", roleId);
                cfg.set("player_roles." + username + ".assigned_by", meta[0]);
                cfg.set("player_roles." + username + ".assigned_at", meta[1]);
            }
            try { cfg.save(playerRolesFile); }
            catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "[RoleManager] Failed to save player_roles.yml", e);
            }
        };
        // Bukkit refuses to schedule tasks for a disabled plugin. During shutdown the save
        // therefore runs synchronously on the calling thread.
        // Each save holds the file's lock, so two saves never write it at once.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> { synchronized (playerRolesFile) { task.run(); } });
        } else {
            synchronized (playerRolesFile) { task.run(); }
        }
    }

    // ─── Reload ───────────────────────────────────────────────────────────────

    /**
     * Reloads all role definitions and refreshes display names.
     * Orphaned assignments are reset to the default role after reload.
     */
    public void reloadRoles() {
        // Roles are reloaded first so that orphaned players are moved to the new default, not the
        // old one.
        loadRoles();

        // Validate player assignments
        for (Map.Entry<String, String> entry : playerRoles.entrySet()) {
            if (!roles.containsKey(entry.getValue())) {
                plugin.getLogger().warning("[RoleManager] Resetting '" + entry.getKey()
                        + "' from deleted role '" + entry.getValue() + "' to " + defaultRoleId);
                // Setting the value on a ConcurrentHashMap entry writes straight through to
                // playerRoles.
                entry.setValue(defaultRoleId);
            }
        }

        // Refresh all online player display names
        for (Player p : Bukkit.getOnlinePlayers()) {
            applyDisplayName(p);
        }
        plugin.getLogger().info("[RoleManager] Roles reloaded and display names refreshed.");
    }

    // ─── Role queries ─────────────────────────────────────────────────────────

    public RoleData getRole(String roleId) {
        // A null or unknown id resolves to the default role instead of failing.
        if (roleId == null) return roles.get(defaultRoleId);
        return roles.getOrDefault(roleId.toUpperCase(), roles.get(defaultRoleId));
    }

    public RoleData getPlayerRole(String playerName) {
        // A player without an assignment reads as the default role, but nothing is recorded for
        // them.
        String roleId = playerRoles.getOrDefault(playerName.toLowerCase(), defaultRoleId);
        return getRole(roleId);
    }

    public String getPlayerRoleId(String playerName) {
        return playerRoles.getOrDefault(playerName.toLowerCase(), defaultRoleId);
    }

    // ─── Role mutation ────────────────────────────────────────────────────────

    /** Assign a role to a player and refresh their display name if they are online. */
    public void setPlayerRole(String playerName, String roleId, String assignedBy) {
        String id = roleId.toUpperCase();
        // An unknown role id is ignored silently and no state changes. Callers get no signal.
        if (!roles.containsKey(id)) return;

        playerRoles.put(playerName.toLowerCase(), id);
        playerMeta.put(playerName.toLowerCase(), new String[]{assignedBy, Instant.now().toString()});
        savePlayerRoles();

        // The role is stored under the lower-cased name, but the online lookup uses the name
        // exactly as passed.
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) applyDisplayName(online);
    }

    /**
     * Assigns the default role to a player who has no explicit role.
     */
    public void assignDefaultRole(String playerName) {
        String key = playerName.toLowerCase();
        // An existing assignment is never overwritten, and the file is saved only when an entry is
        // added.
        if (!playerRoles.containsKey(key)) {
            playerRoles.put(key, defaultRoleId);
            playerMeta.put(key, new String[]{"system", Instant.now().toString()});
            savePlayerRoles();
        }
    }

    // ─── Permission checks ────────────────────────────────────────────────────

    /**
     * Returns true if the player has the given permission in their Fortress role.
     * Online owners always pass.
     */
    public boolean hasPermission(String playerName, String permission) {
        // Owner bypass
        Player online = Bukkit.getPlayerExact(playerName);
        // The owner bypass applies only while the owner is online. Offline, the role's own
        // permissions decide.
        if (online != null && plugin.getOwnerManager().isOwner(online.getUniqueId())) return true;
        RoleData role = getPlayerRole(playerName);
        // A null role denies the permission.
        return role != null && role.hasPermission(permission);
    }

    public boolean hasPermission(Player player, String permission) {
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) return true;
        RoleData role = getPlayerRole(player.getName());
        return role != null && role.hasPermission(permission);
    }

    // ─── Chat / display ───────────────────────────────────────────────────────

    /**
     * Applies the player's role prefix + colored name to display name and tab list.
     */
    public void applyDisplayName(Player player) {
        RoleData role = getEffectiveRole(player);
        String rawName = getNickname(player.getName());

        // Display name: colored prefix, then colored name
        String display = role.getColoredPrefix() + " " + role.getColoredName(rawName);
        player.setDisplayName(display);
        // Vanished players keep their current tab list name
        if (!plugin.getVanishManager().isVanished(player.getUniqueId())) {
            // A vanished player's tab list entry is left untouched, but the display name is still
            // updated.
            player.setPlayerListName(display);
        }
    }

    /**
     * Returns the effective role for a player.
     * Owners get the OWNER role when it is defined.
     */
    public RoleData getEffectiveRole(Player player) {
        // Owners show as OWNER whatever role they are assigned. They keep their assigned role when
        // no OWNER role is defined.
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            RoleData ownerRole = roles.get("OWNER");
            return (ownerRole != null) ? ownerRole : getPlayerRole(player.getName());
        }

        return getPlayerRole(player.getName());
    }

    /** Formats a chat message using the player's role */
    public String formatChat(Player player, String message) {
        RoleData role = getEffectiveRole(player);
        // Color codes only work if player has the color permission
        String processedMsg;
        // Without fortresscore.chat.color the message is stripped before it is placed into the
        // format.
        if (hasPermission(player, "fortresscore.chat.color")) {
            processedMsg = ColorUtil.translate(message);
        } else {
            processedMsg = ColorUtil.strip(message);
        }
        // With the default format, a MEMBER named Steve saying "hi" becomes "&a[Member] &aSteve&r:
        // &fhi" before translation.
        String chatFormat = plugin.getConfig().getString("chat.format",
                "{prefix} {name}&r: {chat_color}{message}");
        // {message} is replaced last. Placeholder text such as "{prefix}" typed by a player
        // therefore stays literal.
        return ColorUtil.translate(chatFormat
                .replace("{prefix}", role.getPrefix())
                .replace("{name}", role.getNameColor() + getNickname(player.getName()))
                .replace("{chat_color}", role.getChatColor())
                .replace("{message}", processedMsg));
    }

    // ─── Nickname helpers ─────────────────────────────────────────────────────

    /** Returns the nickname from the player's LoginManager data, or the real name if none set. */
    public String getNickname(String playerName) {
        FileConfiguration fc = plugin.getLoginManager().getPlayerData(playerName);
        // Falls back to the real name when there is no player data, no nickname, or an empty
        // nickname.
        if (fc == null) return playerName;
        String nick = fc.getString("nickname");
        return (nick != null && !nick.isEmpty()) ? nick : playerName;
    }

    /** Returns true if a player has a non-empty nickname set. */
    public boolean hasNickname(String playerName) {
        FileConfiguration fc = plugin.getLoginManager().getPlayerData(playerName);
        if (fc == null) return false;
        String nick = fc.getString("nickname");
        return nick != null && !nick.isEmpty();
    }

    // ─── Utility ──────────────────────────────────────────────────────────────

    /** Returns all roles sorted by priority descending */
    public List<RoleData> getRolesSortedByPriority() {
        // Roles with equal priority keep their config order, because the sort is stable over the
        // LinkedHashMap's ordered values.
        return roles.values().stream()
                .sorted(Comparator.comparingInt(RoleData::getPriority).reversed())
                .collect(Collectors.toList());
    }

    public Map<String, RoleData> getRoles() {
        // This is a read-only view, so later changes to roles show through it.
        return Collections.unmodifiableMap(roles);
    }

    public long countPlayersWithRole(String roleId) {
        // Stored ids are upper-case, so the comparison ignores case to accept any casing of
        // roleId.
        return playerRoles.values().stream()
                .filter(r -> r.equalsIgnoreCase(roleId))
                .count();
    }

    public String[] getPlayerMeta(String playerName) {
        // For a known player this returns the stored array itself. Changing it changes the
        // recorded metadata.
        return playerMeta.getOrDefault(playerName.toLowerCase(), new String[]{"system", "unknown"});
    }

    // ─── Role CRUD ────────────────────────────────────────────────────────────

    /**
     * Creates a new role and persists it to config.yml.
     * @param id        role id (stored upper-cased)
     * @param priority  1-99
     * @param prefix    color-coded prefix
     * @param chatColor valid MC color code (&X)
     * @return true if created, false if id conflicts, color invalid or priority out of range
     */
    public boolean createRole(String id, int priority, String prefix, String chatColor) {
        String upperId = id.toUpperCase();
        if (roles.containsKey(upperId)) return false;
        // The check runs before the priority check, but either failure returns false with nothing
        // stored.
        if (!ColorUtil.isValidColorCode(chatColor)) return false;
        // The range 1–99 stays below the built-in OWNER priority of 100.
        if (priority < 1 || priority > 99) return false;

        // The display name keeps the caller's casing while the id is upper-cased. The role color
        // copies chatColor and the name color is white. New roles are neither default nor
        // protected.
        RoleData role = new RoleData(upperId, id, prefix, "", chatColor, "&f", chatColor,
                priority, new ArrayList<>(), false, false);
        roles.put(upperId, role);
        persistRoleToConfig(role);
        return true;
    }

    /**
     * Deletes a non-protected role.
     * Players holding the deleted role are reset to the default role.
     * @return true if deleted, false if not found or protected
     */
    public boolean deleteRole(String id) {
        String upperId = id.toUpperCase();
        RoleData role = roles.get(upperId);
        // Protected roles, including every built-in role, cannot be deleted.
        if (role == null || role.isProtected()) return false;

        roles.remove(upperId);
        // A deleted default role hands the default back to MEMBER, as the next loadRoles() does.
        if (defaultRoleId.equals(upperId)) defaultRoleId = "MEMBER";
        plugin.getConfig().set("roles." + configKey(upperId), null);
        plugin.saveConfig();

        // Reassign players with deleted role
        for (var entry : playerRoles.entrySet()) {
            // Plain equals is enough here because stored ids are always upper-case.
            if (entry.getValue().equals(upperId)) {
                entry.setValue(defaultRoleId);
                plugin.getLogger().warning("[RoleManager] Reassigned '" + entry.getKey()
                        + "' from deleted role '" + upperId + "' to " + defaultRoleId);
            }
        }
        savePlayerRoles();
        return true;
    }

    /**
     * Edits a single field of a role in config.yml.
     * Allowed fields: prefix, suffix, chat_color, name_color, role_color, display_name, priority.
     * Color fields are validated before applying.
     */
    public boolean editRoleField(String id, String field, String value) {
        String upperId = id.toUpperCase();
        RoleData old = roles.get(upperId);
        if (old == null) return false;

        // Only config.yml changes here. The in-memory RoleData keeps its old values until
        // loadRoles() runs again.
        String configPath = "roles." + configKey(upperId) + "." + field.toLowerCase();
        switch (field.toLowerCase()) {
            case "prefix":        plugin.getConfig().set(configPath, value); break;
            case "suffix":        plugin.getConfig().set(configPath, value); break;
            case "chat_color":
                if (!ColorUtil.isValidColorCode(value)) return false;
                plugin.getConfig().set(configPath, value); break;
            case "name_color":
                if (!ColorUtil.isValidColorCode(value)) return false;
                plugin.getConfig().set(configPath, value); break;
            case "role_color":
                if (!ColorUtil.isValidColorCode(value)) return false;
                plugin.getConfig().set(configPath, value); break;
            case "display_name":  plugin.getConfig().set(configPath, value); break;
            case "priority":
                try {
                    int p = Integer.parseInt(value);
                    // Priority follows the same 1–99 range as createRole. Non-numeric input
                    // returns false.
                    if (p < 1 || p > 99) return false;
                    plugin.getConfig().set(configPath, p);
                } catch (NumberFormatException e) { return false; }
                break;
            default: return false;
        }
        plugin.saveConfig();
        return true;
    }

    /**
     * Adds a permission to a role at runtime and persists to config.
     * Uses the role's own permission list.
     */
    public boolean addPermission(String id, String permission) {
        String upperId = id.toUpperCase();
        RoleData role = roles.get(upperId);
        if (role == null) return false;

        // The method works on a copy, and the role is replaced through rebuildRole rather than by
        // changing its current list.
        List<String> perms = new ArrayList<>(role.getPermissions());
        // Matching is exact and case-sensitive, and a duplicate permission returns false.
        if (perms.contains(permission)) return false;
        perms.add(permission);

        plugin.getConfig().set("roles." + configKey(upperId) + ".permissions", perms);
        plugin.saveConfig();
        rebuildRole(upperId, perms);
        return true;
    }

    /**
     * Removes a permission from a role.
     * Removes from the role's permission list only.
     */
    public boolean removePermission(String id, String permission) {
        String upperId = id.toUpperCase();
        RoleData role = roles.get(upperId);
        if (role == null) return false;

        List<String> perms = new ArrayList<>(role.getPermissions());
        // Only the first matching occurrence is removed. Returns false if the permission is
        // absent.
        if (!perms.remove(permission)) return false;

        plugin.getConfig().set("roles." + configKey(upperId) + ".permissions", perms);
        plugin.saveConfig();
        rebuildRole(upperId, perms);
        return true;
    }

    /**
     * Sets the default role.
     */
    public boolean setDefaultRole(String id) {
        String upperId = id.toUpperCase();
        if (!roles.containsKey(upperId)) return false;

        // Mark only the new default role in config
        for (String key : roles.keySet()) {
            // Every role is written with an explicit flag, so after a reload exactly one role is
            // marked default.
            plugin.getConfig().set("roles." + configKey(key) + ".default", key.equals(upperId));
        }
        plugin.saveConfig();
        // The isDefault flags on the in-memory RoleData objects are not touched, only this id.
        defaultRoleId = upperId;
        return true;
    }

    /** The key of the role's section in config.yml, whatever its casing; the id if it has none. */
    private String configKey(String upperId) {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("roles");
        String found = upperId;
        // The last match, as the later of two colliding sections is the one loadRoles() keeps.
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                if (key.equalsIgnoreCase(upperId)) found = key;
            }
        }
        return found;
    }

    /** Rebuilds a RoleData entry in the roles map with updated permissions */
    private void rebuildRole(String upperId, List<String> newPerms) {
        // RoleData is rebuilt in full with every field except permissions copied. Putting to an
        // existing key keeps its position in the map.
        RoleData old = roles.get(upperId);
        if (old == null) return;
        roles.put(upperId, new RoleData(old.getId(), old.getDisplayName(), old.getPrefix(),
                old.getSuffix(), old.getChatColor(), old.getNameColor(), old.getRoleColor(),
                old.getPriority(), newPerms, old.isDefault(), old.isProtected()));
    }

    /** Persists a single RoleData to config.yml */
    private void persistRoleToConfig(RoleData role) {
        // Written under the upper-cased id, which loadRoles() reads back under the same key.
        String path = "roles." + role.getId();
        plugin.getConfig().set(path + ".display_name", role.getDisplayName());
        plugin.getConfig().set(path + ".prefix",       role.getPrefix());
        plugin.getConfig().set(path + ".suffix",       role.getSuffix());
        plugin.getConfig().set(path + ".chat_color",   role.getChatColor());
        plugin.getConfig().set(path + ".name_color",   role.getNameColor());
        plugin.getConfig().set(path + ".role_color",   role.getRoleColor());
        plugin.getConfig().set(path + ".priority",     role.getPriority());
        plugin.getConfig().set(path + ".permissions",  role.getPermissions());
        plugin.getConfig().set(path + ".default",      role.isDefault());
        plugin.getConfig().set(path + ".protected",    role.isProtected());
        plugin.saveConfig();
    }

    // ─── Built-in defaults ────────────────────────────────────────────────────

    private RoleData builtinOwner() {
        // OWNER sits at priority 100, above anything createRole allows.
        return new RoleData("OWNER", "Owner", "&4[Owner]", "",
                "&c", "&4", "&4", 100,
                List.of("*"), false, true);
    }

    private RoleData builtinAdmin() {
        return new RoleData("ADMIN", "Admin", "&c[Admin]", "",
                "&c", "&c", "&c", 90,
                List.of("fortresscore.admin", "fortresscore.ban", "fortresscore.command.kick",
                        "fortresscore.mute", "fortresscore.freeze", "fortresscore.tp",
                        "fortresscore.vanish", "fortresscore.invsee", "fortresscore.fly",
                        "fortresscore.god", "fortresscore.heal", "fortresscore.feed",
                        "fortresscore.speed", "fortresscore.gamemode", "fortresscore.staffchat",
                        "fortresscore.commandspy", "fortresscore.socialspy", "fortresscore.command.fc.auditlog"),
                false, true);
    }

    private RoleData builtinModerator() {
        return new RoleData("MODERATOR", "Moderator", "&9[Mod]", "",
                "&9", "&9", "&9", 80,
                List.of("fortresscore.mod", "fortresscore.command.kick", "fortresscore.mute",
                        "fortresscore.freeze", "fortresscore.tp",
                        "fortresscore.staffchat", "fortresscore.commandspy", "fortresscore.invsee"),
                false, true);
    }

    private RoleData builtinMember() {
        // MEMBER is the only built-in role marked default, and it grants chat colors.
        return new RoleData("MEMBER", "Member", "&a[Member]", "",
                "&f", "&a", "&a", 10,
                List.of("fortresscore.member", "fortresscore.home", "fortresscore.warp",
                        "fortresscore.tpa", "fortresscore.msg", "fortresscore.chat.color"),
                true, true);
    }
}
