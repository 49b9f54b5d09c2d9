/*
 * Keeps the server's owner and managed-operator lists in memory and mirrors them to
 * storage/owners.yml under the "owners" and "ops" string lists. The constructor loads the file
 * once. The query methods read only the two concurrent sets. Each add or remove call changes a set
 * first, then rewrites that list in the YAML and saves the whole file at once. Adding or removing
 * an op also flips the player's server operator flag, and reload throws away both sets and
 * rebuilds them from disk.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class OwnerManager {

    private final FortressCore plugin;
    private final File ownersFile;
    private FileConfiguration ownersConfig;

    /**
     * UUIDs counted as owners; read by isOwner, hasAdminAccess and isBypassPlayer, and handed out
     * live by getOwnerSet.
     */
    private final Set<UUID> owners = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs of operators granted through this class; they give admin access but not bypass.
     */
    private final Set<UUID> managedOps = ConcurrentHashMap.newKeySet();

    public OwnerManager(FortressCore plugin) {
        this.plugin = plugin;
        this.ownersFile = new File(plugin.getDataFolder(), "storage/owners.yml");

        // A missing file is created and saved with an empty configuration; if creation fails, only
        // a warning is logged and the file is then loaded the same way as an existing one.
        if (!ownersFile.exists()) {
            try {
                ownersFile.createNewFile();
                this.ownersConfig = new YamlConfiguration();
                saveOwnersConfig();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create owners.yml: " + e.getMessage());
            }
        }

        if (this.ownersConfig == null) {
            this.ownersConfig = YamlConfiguration.loadConfiguration(ownersFile);
        }

        loadOwners();
    }

    /**
     * Each entry may be a UUID string or a player name; names are turned into UUIDs here, but the
     * file keeps them as names.
     */
    private void loadOwners() {
        List<String> list = ownersConfig.getStringList("owners");
        for (String entry : list) {
            try {
                owners.add(UUID.fromString(entry));
            } catch (IllegalArgumentException e) {
                // Entry is not a UUID; treat it as a player name
                Player p = Bukkit.getPlayerExact(entry);
                if (p != null) {
                    owners.add(p.getUniqueId());
                } else {
                    // An owner name whose player is not online counts only if the server has seen
                    // that player before; otherwise the entry is skipped without any message.
                    OfflinePlayer offline = Bukkit.getOfflinePlayer(entry);
                    if (offline.hasPlayedBefore()) {
                        owners.add(offline.getUniqueId());
                    }
                }
            }
        }

        List<String> opsList = ownersConfig.getStringList("ops");
        for (String entry : opsList) {
            try {
                managedOps.add(UUID.fromString(entry));
            } catch (IllegalArgumentException e) {
                // Op names resolve only for players online at load time; other names are left out
                // until the next load.
                Player p = Bukkit.getPlayerExact(entry);
                if (p != null) {
                    managedOps.add(p.getUniqueId());
                }
            }
        }
    }

    public boolean isOwner(UUID playerId) {
        return owners.contains(playerId);
    }

    /**
     * Checks the online player first, then falls back to the offline lookup by name, and compares
     * by UUID in both cases.
     */
    public boolean isOwner(String playerName) {
        Player p = Bukkit.getPlayerExact(playerName);
        if (p != null) {
            return isOwner(p.getUniqueId());
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerName);
        return isOwner(offline.getUniqueId());
    }

    public boolean isOp(UUID playerId) {
        return managedOps.contains(playerId);
    }

    /**
     * True for either list, so every owner also has admin access.
     */
    public boolean hasAdminAccess(UUID playerId) {
        return isOwner(playerId) || isOp(playerId);
    }

    /**
     * Only owners bypass; managed ops do not.
     */
    public boolean isBypassPlayer(UUID playerId) {
        return isOwner(playerId);
    }

    /**
     * Rereads the file from disk, so edits made to owners.yml outside the server take effect; both
     * sets are rebuilt from scratch.
     */
    public void reload() {
        this.ownersConfig = YamlConfiguration.loadConfiguration(ownersFile);
        owners.clear();
        managedOps.clear();
        loadOwners();
    }

    public void addOwner(Player player) {
        addOwner(player.getUniqueId());
    }

    public void addOwner(UUID uuid) {
        // The early return keeps the set and the YAML list free of duplicate entries for the same
        // UUID.
        if (owners.contains(uuid)) return;
        owners.add(uuid);

        // Appends to the list as stored, leaving any name entries as they are, and saves straight
        // away.
        List<String> list = ownersConfig.getStringList("owners");
        list.add(uuid.toString());
        ownersConfig.set("owners", list);
        saveOwnersConfig();
    }

    public void removeOwner(Player player) {
        removeOwner(player.getUniqueId());
    }

    public void removeOwner(UUID uuid) {
        if (!owners.contains(uuid)) return;
        owners.remove(uuid);

        List<String> list = ownersConfig.getStringList("owners");
        // Drops any entry containing the UUID string, and any name entry that resolves to the same
        // player.
        list.removeIf(s -> s.contains(uuid.toString()) || uuid.equals(Bukkit.getOfflinePlayer(s).getUniqueId()));
        ownersConfig.set("owners", list);
        saveOwnersConfig();
    }

    public void addOp(Player player) {
        addOp(player.getUniqueId());
        player.setOp(true);
    }

    /**
     * Besides recording the UUID, grants server operator status through the OfflinePlayer, so it
     * also works for players who are not online.
     */
    public void addOp(UUID uuid) {
        if (managedOps.contains(uuid)) return;
        managedOps.add(uuid);

        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline != null) {
            offline.setOp(true);
        }

        List<String> list = ownersConfig.getStringList("ops");
        list.add(uuid.toString());
        ownersConfig.set("ops", list);
        saveOwnersConfig();
    }

    public void removeOp(Player player) {
        removeOp(player.getUniqueId());
        player.setOp(false);
    }

    /**
     * Also revokes server operator status; for a UUID not in the managed set it does nothing,
     * including leaving op status alone.
     */
    public void removeOp(UUID uuid) {
        if (!managedOps.contains(uuid)) return;
        managedOps.remove(uuid);

        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline != null) {
            offline.setOp(false);
        }

        List<String> list = ownersConfig.getStringList("ops");
        list.removeIf(s -> s.contains(uuid.toString()));
        ownersConfig.set("ops", list);
        saveOwnersConfig();
    }

    /**
     * Returns a read-only snapshot copy; later changes to the owners do not show up in it.
     */
    public List<UUID> getOwners() {
        return Collections.unmodifiableList(new ArrayList<>(owners));
    }

    public List<UUID> getOps() {
        return Collections.unmodifiableList(new ArrayList<>(managedOps));
    }

    /**
     * Unlike getOwners, this is the live backing set, so changes made through it affect owner
     * checks at once but are never written to owners.yml.
     */
    public Set<UUID> getOwnerSet() {
        return owners;
    }

    /**
     * Writes the entire configuration; on failure only a warning is logged, and the in-memory sets
     * keep the change.
     */
    private void saveOwnersConfig() {
        try {
            ownersConfig.save(ownersFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save owners.yml: " + e.getMessage());
        }
    }
}
