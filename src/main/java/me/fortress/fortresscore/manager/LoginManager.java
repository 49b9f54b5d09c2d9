/*
 * Keeps per-player account records as YAML files named by the lower-cased player name, cached in
 * memory on first access, and handles registration, bcrypt password checks, failed-attempt
 * counters, UUID and IP history, and the timeout that kicks players who join without logging in.
 * Every account method goes through loadPlayerData, so all callers share one live
 * FileConfiguration per name. A change reaches disk only when savePlayerData writes it back. Login
 * timers are epoch-second start times keyed by UUID, and a repeating task started in the
 * constructor checks them once per second. Session checks are handed straight to the plugin's
 * session manager.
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
import me.fortress.fortresscore.lib.jbcrypt.BCrypt;
import me.fortress.fortresscore.util.ColorUtil;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class LoginManager {

    private final FortressCore plugin;
    private final File playerDataFolder;
    /**
     * Cache of loaded player files keyed by lower-cased name. Entries are added on first load and
     * never removed, so later calls for the same name in any letter case get the same object.
     */
    private final Map<String, FileConfiguration> playerData = new ConcurrentHashMap<>();
    /**
     * Epoch second at which each player's login timer started; a present key means the player
     * still has to log in.
     */
    private final ConcurrentHashMap<UUID, Long> loginTimers = new ConcurrentHashMap<>();

    public LoginManager(FortressCore plugin) {
        this.plugin = plugin;
        this.playerDataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!playerDataFolder.exists()) playerDataFolder.mkdirs();

        // Runs kickExpiredLogins on the main thread after a 20-tick delay and then every 20 ticks,
        // which is once per second at the normal 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() { kickExpiredLogins(); }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void kickExpiredLogins() {
        // Walks a copy of the keys, so timers removed here or elsewhere during the loop don't
        // disturb the iteration.
        for (UUID id : new ArrayList<>(loginTimers.keySet())) {
            if (!isLoginExpired(id)) continue;

            // The timer is dropped before the online check, so an expired entry for a player who
            // already left is discarded without a kick or log entry.
            loginTimers.remove(id);
            Player p = Bukkit.getPlayer(id);

            if (p != null && p.isOnline()) {
                String msg = plugin.getConfigManager().getMessage("login_timeout");
                p.kick(TextUtil.toComponent(msg));
                plugin.getAuditLogger().log("LOGIN_TIMEOUT", p.getName(),
                        "Kicked after " + plugin.getConfigManager().getLoginTimeoutSeconds() + "s without login");
            }
        }
    }

    public void onDisable() {
        // Reads each player file from disk rather than the cache and kicks the online player whose
        // UUID it stores. Online players with no saved file are not kicked by this loop, and an
        // unparseable UUID is logged and skipped.
        for (File f : playerDataFolder.listFiles((dir, name) -> name.endsWith(".yml"))) {
            FileConfiguration fc = YamlConfiguration.loadConfiguration(f);
            String uuidStr = fc.getString("uuid");
            if (uuidStr != null) {
                try {
                    UUID onlineId = UUID.fromString(uuidStr);
                    Player p = Bukkit.getPlayer(onlineId);
                    if (p != null) p.kick(TextUtil.toComponent("Server restart"));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in player data: " + uuidStr);
                }
            }
        }
    }

    /**
     * The file name is the lower-cased player name, matching the cache key, so 'Steve' and 'steve'
     * share one file.
     */
    private File getPlayerFile(String playerName) {
        return new File(playerDataFolder, playerName.toLowerCase() + ".yml");
    }

    /**
     * Returns the cached config when present. Otherwise it loads the file, or starts an empty
     * config for an unknown name, and caches it; nothing is written until something saves, so a
     * lookup alone creates no file.
     */
    private FileConfiguration loadPlayerData(String playerName) {
        if (playerData.containsKey(playerName.toLowerCase())) {
            return playerData.get(playerName.toLowerCase());
        }
        File f = getPlayerFile(playerName);
        FileConfiguration fc;
        if (f.exists()) {
            fc = YamlConfiguration.loadConfiguration(f);
        } else {
            fc = new YamlConfiguration();
        }
        playerData.put(playerName.toLowerCase(), fc);
        return fc;
    }

    /**
     * Writes only a config that is already cached, and a name never loaded is ignored. I/O
     * failures are logged and the in-memory data stays as it is.
     */
    public void savePlayerData(String playerName) {
        FileConfiguration fc = playerData.get(playerName.toLowerCase());
        if (fc == null) return;
        try {
            fc.save(getPlayerFile(playerName));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save playerdata for " + playerName + ": " + e.getMessage());
        }
    }

    /**
     * An account counts as registered only once it has a password hash; files written by
     * recordIdentity alone do not count.
     */
    public boolean isRegistered(String playerName) {
        FileConfiguration fc = loadPlayerData(playerName);
        return fc.contains("password_hash");
    }

    /**
     * Moves the previously stored UUID into uuid_history. Example: stored A, called with B gives
     * uuid B and history [A]; a second call with B returns early without writing.
     */
    public void recordIdentity(String playerName, UUID uuid) {
        FileConfiguration fc = loadPlayerData(playerName);
        String stored = fc.getString("uuid");
        String uuidStr = uuid.toString();
        if (uuidStr.equals(stored)) return;

        if (stored != null && !stored.isEmpty()) {
            List<String> history = fc.getStringList("uuid_history");
            if (!history.contains(stored)) {
                history.add(stored);
                fc.set("uuid_history", history);
            }
        }
        fc.set("username", playerName);
        fc.set("uuid", uuidStr);
        savePlayerData(playerName);
    }

    /**
     * Overwrites any existing hash, so calling this on a registered name replaces its password.
     * Unlike recordIdentity, the current UUID itself is also added to uuid_history.
     */
    public void registerPlayer(String playerName, UUID uuid, String password, String ip) {
        FileConfiguration fc = loadPlayerData(playerName);
        // bcrypt with cost 12, meaning 2^12 key-expansion rounds; the salt and cost are embedded
        // in the stored hash, which checkpw reads back.
        String hash = BCrypt.hashpw(password, BCrypt.gensalt(12));
        fc.set("username", playerName);
        fc.set("password_hash", hash);
        fc.set("uuid", uuid.toString());

        List<String> uuidHistory = fc.getStringList("uuid_history");
        if (!uuidHistory.contains(uuid.toString())) {
            uuidHistory.add(uuid.toString());
            fc.set("uuid_history", uuidHistory);
        }

        List<String> ipHistory = fc.getStringList("ip_history");
        if (ipHistory == null) ipHistory = new ArrayList<>();
        if (!ipHistory.contains(ip)) {
            ipHistory.add(ip);
            fc.set("ip_history", ipHistory);
        }

        fc.set("registration_date", Instant.now().toString());
        fc.set("last_login_date", Instant.now().toString());
        savePlayerData(playerName);
        playerData.put(playerName.toLowerCase(), fc);
    }

    /**
     * Returns false without touching the file when no hash is stored or the password doesn't
     * match; failed-attempt counting is left to the caller. On success the histories, login date
     * and current UUID are updated and the file is saved.
     */
    public boolean verifyLogin(String playerName, UUID uuid, String ip, String password) {
        FileConfiguration fc = loadPlayerData(playerName);
        String hash = fc.getString("password_hash");
        if (hash == null) return false;

        boolean success = BCrypt.checkpw(password, hash);
        if (success) {
            // The empty default makes a missing stored UUID count as a change. A UUID_CHANGE audit
            // entry is written only the first time a UUID enters the history, not on a switch back
            // to an older one.
            if (!uuid.toString().equals(fc.getString("uuid", ""))) {
                List<String> uuidHistory = fc.getStringList("uuid_history");
                if (!uuidHistory.contains(uuid.toString())) {
                    uuidHistory.add(uuid.toString());
                    fc.set("uuid_history", uuidHistory);
                    plugin.getAuditLogger().log("UUID_CHANGE", playerName,
                            "New UUID " + uuid + " used for registered account");
                }
            }
            List<String> ipHistory = fc.getStringList("ip_history");
            if (ipHistory == null) ipHistory = new ArrayList<>();
            if (!ipHistory.contains(ip)) {
                ipHistory.add(ip);
                fc.set("ip_history", ipHistory);
            }
            fc.set("last_login_date", Instant.now().toString());
            fc.set("uuid", uuid.toString());
            savePlayerData(playerName);
        }

        return success;
    }

    public int getFailedLoginAttempts(String playerName) {
        FileConfiguration fc = loadPlayerData(playerName);
        return fc.getInt("failed_login_attempts", 0);
    }

    /**
     * Stores the failing IP and the time in epoch seconds. The counter only grows here and is
     * cleared by resetFailedAttempts.
     */
    public void incrementFailedAttempts(String playerName, String ip) {
        FileConfiguration fc = loadPlayerData(playerName);
        int attempts = fc.getInt("failed_login_attempts", 0) + 1;
        fc.set("failed_login_attempts", attempts);
        fc.set("last_failed_login", ip);
        fc.set("last_failed_time", Instant.now().getEpochSecond());
        savePlayerData(playerName);
    }

    public void resetFailedAttempts(String playerName) {
        FileConfiguration fc = loadPlayerData(playerName);
        // Skips the write for accounts that have never failed.
        if (fc.contains("failed_login_attempts")) {
            fc.set("failed_login_attempts", 0);
            savePlayerData(playerName);
        }
    }

    public void startLoginTimer(UUID playerId) {
        loginTimers.put(playerId, Instant.now().getEpochSecond());
    }

    public void cancelLoginTimer(UUID playerId) {
        loginTimers.remove(playerId);
    }

    public boolean hasLoginTimer(UUID playerId) {
        return loginTimers.containsKey(playerId);
    }

    public long getLoginTimeElapsed(UUID playerId) {
        Long start = loginTimers.get(playerId);
        if (start == null) return 0;
        return Instant.now().getEpochSecond() - start;
    }

    /**
     * The comparison is strictly greater: with a 60-second timeout and a start at second 1000, the
     * player is still allowed at 1060 and expired at 1061. A missing timer yields 0, which never
     * expires for a non-negative timeout.
     */
    public boolean isLoginExpired(UUID playerId) {
        long elapsed = getLoginTimeElapsed(playerId);
        return elapsed > plugin.getConfigManager().getLoginTimeoutSeconds();
    }

    public boolean hasActiveSession(UUID playerId) {
        return plugin.getSessionManager().hasSession(playerId);
    }

    public boolean hasValidSessionForJoin(UUID playerId, String ip) {
        return plugin.getSessionManager().hasValidSessionForJoin(playerId, ip);
    }

    public void createLoginSession(Player player, String ip) {
        plugin.getSessionManager().createSession(player, ip);
    }

    public String getStoredHash(String playerName) {
        FileConfiguration fc = loadPlayerData(playerName);
        return fc.getString("password_hash");
    }

    /**
     * Parses every file on disk on each call, so it counts only registrations that have been
     * saved.
     */
    public int getRegisteredAccountCount() {
        int count = 0;
        File[] files = playerDataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File f : files) {
                FileConfiguration fc = YamlConfiguration.loadConfiguration(f);
                if (fc.contains("password_hash")) count++;
            }
        }
        return count;
    }

    public String getPlayerIpHistory(String playerName) {
        FileConfiguration fc = loadPlayerData(playerName);
        List<String> ipHistory = fc.getStringList("ip_history");
        if (ipHistory == null || ipHistory.isEmpty()) return "none";
        return String.join(", ", ipHistory);
    }

    /**
     * Returns the live cached config, so edits made through it are shared with this manager and
     * reach disk on the next savePlayerData.
     */
    public FileConfiguration getPlayerData(String playerName) {
        return loadPlayerData(playerName);
    }

    /**
     * Compares with color codes stripped and letter case ignored. Online players are checked first
     * through the cache, which also sees nicknames not yet saved; then every file on disk is
     * checked. The excluded name is matched case-insensitively against both, and a file that fails
     * to load is skipped.
     */
    public boolean isNicknameTaken(String nickname, String excludingPlayerName) {
        String compare = ColorUtil.strip(nickname);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(excludingPlayerName)) continue;
            FileConfiguration fc = getPlayerData(p.getName());
            String nick = fc.getString("nickname");
            if (nick != null && !nick.isEmpty()) {
                if (ColorUtil.strip(nick).equalsIgnoreCase(compare)) {
                    return true;
                }
            }
        }

        File[] files = playerDataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File f : files) {
                String fileName = f.getName().replace(".yml", "");
                if (fileName.equalsIgnoreCase(excludingPlayerName)) continue;
                try {
                    FileConfiguration fc = YamlConfiguration.loadConfiguration(f);
                    String nick = fc.getString("nickname");
                    if (nick != null && !nick.isEmpty()) {
                        if (ColorUtil.strip(nick).equalsIgnoreCase(compare)) {
                            return true;
                        }
                    }
                } catch (Exception ignored) {}
            }
        }

        return false;
    }
}
