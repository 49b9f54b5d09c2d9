/*
 * Keeps an on/off switch plus lists of allowed IP addresses and player names, stored in a YAML
 * file under the plugin's storage folder. The constructor creates the file if needed and loads it,
 * and every change is written back at once through save. Names are lower-cased when added and when
 * looked up, so checks ignore case, while IPs must match exactly as given. The sets are
 * concurrent, and the getters return copies.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WhitelistManager {

    private final FortressCore plugin;
    private final File whitelistFile;
    private FileConfiguration config;
    /**
     * Concurrent key sets allow reads and writes from more than one thread without outside
     * locking.
     */
    private final Set<String> ipWhitelist = ConcurrentHashMap.newKeySet();
    private final Set<String> nameWhitelist = ConcurrentHashMap.newKeySet();
    private boolean enabled = false;

    public WhitelistManager(FortressCore plugin) {
        this.plugin = plugin;
        this.whitelistFile = new File(plugin.getDataFolder(), "storage/whitelist.yml");

        // An empty file loads as a config with no keys, so load below gets enabled false and empty
        // lists.
        if (!whitelistFile.exists()) {
            try {
                whitelistFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create whitelist.yml: " + e.getMessage());
            }
        }

        this.config = YamlConfiguration.loadConfiguration(whitelistFile);
        load();
    }

    /**
     * Clears both sets before refilling them, so running it again through reload replaces the
     * entries rather than merging them.
     */
    private void load() {
        enabled = config.getBoolean("enabled", false);

        ipWhitelist.clear();
        nameWhitelist.clear();

        for (String ip : config.getStringList("ip-whitelist")) {
            ipWhitelist.add(ip);
        }

        for (String name : config.getStringList("name-whitelist")) {
            nameWhitelist.add(name.toLowerCase());
        }
    }

    /**
     * Writes all three keys from memory, overwriting whatever the file held; list order follows
     * set iteration and is not fixed.
     */
    public void save() {
        config.set("enabled", enabled);
        config.set("ip-whitelist", new ArrayList<>(ipWhitelist));
        config.set("name-whitelist", new ArrayList<>(nameWhitelist));

        try {
            config.save(whitelistFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save whitelist.yml: " + e.getMessage());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
        // Logged with the actor "SYSTEM" no matter who made the change.
        plugin.getAuditLogger().log("WHITELIST", "SYSTEM", "Whitelist " + (enabled ? "enabled" : "disabled"));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isIpWhitelisted(String ip) {
        return ipWhitelist.contains(ip);
    }

    /**
     * Lower-cases the query to match how names are stored, so "Steve" matches an entry added as
     * "STEVE".
     */
    public boolean isNameWhitelisted(String name) {
        return nameWhitelist.contains(name.toLowerCase());
    }

    public void addIp(String ip) {
        ipWhitelist.add(ip);
        save();
    }

    public void removeIp(String ip) {
        ipWhitelist.remove(ip);
        save();
    }

    public void addName(String name) {
        nameWhitelist.add(name.toLowerCase());
        save();
    }

    public void removeName(String name) {
        nameWhitelist.remove(name.toLowerCase());
        save();
    }

    /**
     * Returns a copy, so a caller changing it does not touch the whitelist or the file.
     */
    public Set<String> getIpWhitelist() {
        return new HashSet<>(ipWhitelist);
    }

    public Set<String> getNameWhitelist() {
        return new HashSet<>(nameWhitelist);
    }

    /**
     * Discards unsaved in-memory changes; every mutator saves at once, so normally there are none.
     */
    public void reload() {
        config = YamlConfiguration.loadConfiguration(whitelistFile);
        load();
    }
}
