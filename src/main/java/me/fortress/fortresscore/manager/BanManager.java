/*
 * Keeps player-name bans and IP bans in two in-memory maps, each backed by a YAML file in a
 * storage folder under the plugin data folder. The constructor creates the files if they are
 * absent, loads both, and loadBans fills the maps while skipping entries that have already
 * expired. banPlayer and banIp update the map, add a new randomly keyed section, save the file
 * straight away, write to the audit log, then freeze and kick any matching online player. The
 * unban methods remove the map entry, then delete every file section with a matching target and
 * save. Player names are keyed in lower case, but IPs are keyed exactly as given.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles player bans and IP bans.
 * Supports persistent storage in storage/bans.yml and storage/ip-bans.yml.
 */
public class BanManager {

    private final FortressCore plugin;

    private final File bansFile;
    private final File ipBansFile;
    private FileConfiguration bansConfig;
    private FileConfiguration ipBansConfig;

    /**
     * Keyed by lower-cased player name, so every lookup here lower-cases its argument. A later ban
     * for the same name replaces the earlier entry in this map.
     */
    private final Map<String, BanEntry> bans = new ConcurrentHashMap<>();
    /**
     * Keyed by the IP string exactly as given, with no normalisation, and compared against
     * getHostAddress output when kicking.
     */
    private final Map<String, BanEntry> ipBans = new ConcurrentHashMap<>();

    public static class BanEntry {
        public final String target;
        public final String reason;
        public final String banner;
        /**
         * Epoch seconds taken when the entry is built, so entries rebuilt by loadBans carry the
         * load time, not the saved timestamp value.
         */
        public final long timestamp;
        /**
         * Epoch seconds; zero or a negative value means the ban never ends.
         */
        public final long expiry;
        public final String type;

        public BanEntry(String target, String reason, String banner, long expiry, String type) {
            this.target = target;
            this.reason = reason;
            this.banner = banner;
            this.timestamp = Instant.now().getEpochSecond();
            this.expiry = expiry;
            this.type = type;
        }

        /**
         * The test is strictly after expiry, so during the exact expiry second the ban still
         * holds.
         */
        public boolean isExpired() {
            return expiry > 0 && Instant.now().getEpochSecond() > expiry;
        }

        /**
         * Truncates the remaining time to whole hours and minutes. For example, 5400 seconds left
         * gives "1h 30m", 90 seconds gives "1 minutes", and under 60 seconds gives "0 minutes".
         */
        public String getExpiryFormatted() {
            if (expiry <= 0) return "Never";
            long remaining = expiry - Instant.now().getEpochSecond();
            if (remaining <= 0) return "Expired";
            long hours = remaining / 3600;
            long minutes = (remaining % 3600) / 60;
            if (hours > 0) return hours + "h " + minutes + "m";
            return minutes + " minutes";
        }
    }

    public BanManager(FortressCore plugin) {
        this.plugin = plugin;
        // createNewFile does not create parent directories, so the storage folder must already
        // exist; otherwise the IOException below is only logged.
        this.bansFile = new File(plugin.getDataFolder(), "storage/bans.yml");
        this.ipBansFile = new File(plugin.getDataFolder(), "storage/ip-bans.yml");

        if (!bansFile.exists()) {
            try { bansFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().warning("Could not create bans.yml: " + e.getMessage());
            }
        }
        if (!ipBansFile.exists()) {
            try { ipBansFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().warning("Could not create ip-bans.yml: " + e.getMessage());
            }
        }

        if (bansConfig == null) bansConfig = YamlConfiguration.loadConfiguration(bansFile);
        if (ipBansConfig == null) ipBansConfig = YamlConfiguration.loadConfiguration(ipBansFile);

        loadBans();
    }

    private void loadBans() {
        if (bansConfig == null) return;
        ConfigurationSection section = bansConfig.getConfigurationSection("bans");
        if (section != null) {
            // Section keys are the random ids written by the ban methods. The target stored inside
            // each section, not the key, becomes the map key.
            for (String key : section.getKeys(false)) {
                String target = section.getString(key + ".target");
                String reason = section.getString(key + ".reason", "No reason specified");
                String banner = section.getString(key + ".banner", "Console");
                long expiry = section.getLong(key + ".expiry", 0);
                String type = section.getString(key + ".type", "player");

                BanEntry entry = new BanEntry(target, reason, banner, expiry, type);
                // Expired entries are left out of memory but stay in the file, so they are read
                // again on every load.
                if (!entry.isExpired()) {
                    bans.put(target.toLowerCase(), entry);
                }
            }
        }

        if (ipBansConfig == null) return;
        ConfigurationSection ipSection = ipBansConfig.getConfigurationSection("bans");
        if (ipSection != null) {
            for (String key : ipSection.getKeys(false)) {
                String ip = ipSection.getString(key + ".target");
                String reason = ipSection.getString(key + ".reason", "No reason specified");
                String banner = ipSection.getString(key + ".banner", "Console");
                long expiry = ipSection.getLong(key + ".expiry", 0);
                String type = ipSection.getString(key + ".type", "ip");

                BanEntry entry = new BanEntry(ip, reason, banner, expiry, type);
                if (!entry.isExpired()) {
                    ipBans.put(ip, entry);
                }
            }
        }
    }

    /**
     * Expiry is checked again here because entries stay in the map until clearExpiredBans runs.
     */
    public boolean isPlayerBanned(String playerName) {
        BanEntry entry = bans.get(playerName.toLowerCase());
        return entry != null && !entry.isExpired();
    }

    public boolean isIpBanned(String ip) {
        BanEntry entry = ipBans.get(ip);
        return entry != null && !entry.isExpired();
    }

    /**
     * Unlike isPlayerBanned, this can return an expired entry. It returns null if the name was
     * never banned or has been unbanned.
     */
    public BanEntry getBanEntry(String playerName) {
        return bans.get(playerName.toLowerCase());
    }

    public BanEntry getIpBanEntry(String ip) {
        return ipBans.get(ip);
    }

    public void banPlayer(String playerName, String reason, String bannerName, long expiry) {
        // Eight characters of a random UUID name the config section. Banning the same name again
        // adds another section instead of overwriting the first one.
        String id = UUID.randomUUID().toString().substring(0, 8);
        BanEntry entry = new BanEntry(playerName, reason, bannerName, expiry, "player");
        bans.put(playerName.toLowerCase(), entry);

        String path = "bans." + id;
        bansConfig.set(path + ".target", playerName);
        bansConfig.set(path + ".reason", reason);
        bansConfig.set(path + ".banner", bannerName);
        bansConfig.set(path + ".timestamp", entry.timestamp);
        bansConfig.set(path + ".expiry", expiry);
        bansConfig.set(path + ".type", "player");
        // The file is written synchronously on every ban, before the audit log entry and the kick.
        saveBans();

        plugin.getAuditLogger().log("PLAYER_BAN", playerName, "Banned by " + bannerName + " - " + reason);

        // Only an online player whose name matches exactly is frozen and kicked here.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target != null) {
            // Freezing first ends the player's session, then hides and disables them before the
            // kick message is sent.
            freezeTargetBeforeKick(target);
            target.kick(TextUtil.toComponent("&cYou have been banned!\n&7Reason: &e" + reason + "\n&7By: &e" + bannerName));
        }
    }

    public void banIp(String ip, String reason, String bannerName, long expiry) {
        String id = UUID.randomUUID().toString().substring(0, 8);
        BanEntry entry = new BanEntry(ip, reason, bannerName, expiry, "ip");
        ipBans.put(ip, entry);

        String path = "bans." + id;
        ipBansConfig.set(path + ".target", ip);
        ipBansConfig.set(path + ".reason", reason);
        ipBansConfig.set(path + ".banner", bannerName);
        ipBansConfig.set(path + ".timestamp", entry.timestamp);
        ipBansConfig.set(path + ".expiry", expiry);
        ipBansConfig.set(path + ".type", "ip");
        saveIpBans();

        plugin.getAuditLogger().log("IP_BAN", ip, "Banned by " + bannerName + " - " + reason);

        // Kick all players currently using this IP
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player with no socket address becomes "unknown", which matches only if that
            // literal string was banned.
            String addr = getPlayerAddress(player);
            if (ip.equals(addr)) {
                freezeTargetBeforeKick(player);
                player.kick(TextUtil.toComponent("&cYour IP has been banned!\n&7Reason: &e" + reason));
            }
        }
    }

    /**
     * Ends the session, then makes the player invulnerable, invisible, non-colliding and grounded.
     * It applies blindness, slowness and mining fatigue at amplifier 255 for Integer.MAX_VALUE
     * ticks and hides the player from every online player. Each effect is looked up by name and
     * skipped when the lookup returns null.
     */
    private void freezeTargetBeforeKick(Player player) {
        plugin.getSessionManager().removeSession(player.getUniqueId());
        player.setGameMode(GameMode.ADVENTURE);
        player.setInvulnerable(true);
        player.setInvisible(true);
        player.setCollidable(false);
        player.setAllowFlight(false);
        player.setFlying(false);
        if (PotionEffectType.getByName("blindness") != null) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.getByName("blindness"), Integer.MAX_VALUE, 255, false, false));
        }
        if (PotionEffectType.getByName("slowness") != null) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.getByName("slowness"), Integer.MAX_VALUE, 255, false, false));
        }
        if (PotionEffectType.getByName("mining_fatigue") != null) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.getByName("mining_fatigue"), Integer.MAX_VALUE, 255, false, false));
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.hidePlayer(plugin, player);
        }
    }

    public void banIpTemp(String ip, String reason, int durationMinutes) {
        // Minutes are widened to long before multiplying; for example, 30 minutes at epoch second
        // 1000 gives an expiry of 2800. The banner is always recorded as Console.
        long expiry = Instant.now().getEpochSecond() + (durationMinutes * 60L);
        banIp(ip, reason, "Console", expiry);
    }

    public boolean unbanPlayer(String playerName) {
        // The map removal alone decides the result. A ban that exists only on disk, such as one
        // skipped at load because it had expired, stays in the file.
        boolean removed = bans.remove(playerName.toLowerCase()) != null;
        if (removed) {
            // Removes every section whose target matches without regard to case, which also clears
            // the duplicate sections left by repeated bans.
            removeBanFromConfig(bansConfig, "bans", playerName);
            saveBans();
            plugin.getAuditLogger().log("PLAYER_UNBAN", playerName, "Unbanned by Console/Command");
        }
        return removed;
    }

    public boolean unbanIp(String ip) {
        // The map lookup uses the exact string, while the file removal below ignores case.
        boolean removed = ipBans.get(ip) != null;
        if (removed) {
            ipBans.remove(ip);
            removeBanFromConfig(ipBansConfig, "bans", ip);
            saveIpBans();
            plugin.getAuditLogger().log("IP_UNBAN", ip, "Unbanned by Console/Command");
        }
        return removed;
    }

    /**
     * Returns a snapshot copy of the name bans, which may still include expired entries that have
     * not been cleared.
     */
    public List<BanEntry> getActiveBans() {
        return new ArrayList<>(bans.values());
    }

    private void removeBanFromConfig(FileConfiguration config, String pathBase, String target) {
        ConfigurationSection section = config.getConfigurationSection(pathBase);
        if (section == null) return;
        // Matching keys are gathered first; each is then deleted by setting its path to null.
        List<String> toRemove = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String t = section.getString(key + ".target");
            if (t != null && t.equalsIgnoreCase(target)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            config.set(pathBase + "." + key, null);
        }
    }

    /**
     * Write failures are logged, not thrown, so callers carry on and the in-memory state can
     * differ from the file.
     */
    private void saveBans() {
        try {
            bansConfig.save(bansFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save bans.yml: " + e.getMessage());
        }
    }

    private void saveIpBans() {
        try {
            ipBansConfig.save(ipBansFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save ip-bans.yml: " + e.getMessage());
        }
    }

    /**
     * Prunes only the maps; the YAML files are not rewritten.
     */
    public void clearExpiredBans() {
        bans.entrySet().removeIf(e -> e.getValue().isExpired());
        ipBans.entrySet().removeIf(e -> e.getValue().isExpired());
    }

    /**
     * Rereads both files so that hand edits take effect. The maps are cleared first so that
     * deleted sections disappear from memory.
     */
    public void reload() {
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
        ipBansConfig = YamlConfiguration.loadConfiguration(ipBansFile);
        bans.clear();
        ipBans.clear();
        loadBans();
    }

    /**
     * Prunes expired entries first so the count covers only live name bans; IP bans are not
     * counted.
     */
    public int getActiveBanCount() {
        clearExpiredBans();
        return bans.size();
    }

    /**
     * Delegates to the owner manager; none of the ban methods in this class call it.
     */
    public boolean isBypassPlayer(UUID playerId) {
        return plugin.getOwnerManager().isBypassPlayer(playerId);
    }

    /**
     * Returns the IP text without the port, or "unknown" when the player has no socket address.
     */
    private String getPlayerAddress(Player player) {
        if (player.getAddress() != null) {
            return player.getAddress().getAddress().getHostAddress();
        }
        return "unknown";
    }
}
