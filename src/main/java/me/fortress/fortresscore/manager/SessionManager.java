/*
 * Keeps per-player login sessions in a concurrent map keyed by UUID, reloaded from
 * data/sessions.yml on construction when persistence is enabled and written back by
 * saveAllSessions. A session stays valid while its last activity is within the configured duration
 * in minutes. hasValidSessionForJoin also demands the same IP as the stored one. hasSession, a
 * sweep that runs about once a minute and a per-player timer started by createSession remove idle
 * sessions and freeze the online player, which also starts the login manager's timer so they can
 * re-authenticate. touchSession refreshes activity and removeSession drops a session and turns off
 * flight.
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Manages staff sessions in memory/YAML.
 *
 * When the session duration is exceeded, the player is FROZEN
 * and must re-authenticate.
 *
 * Sessions are persisted to data/sessions.yml so they survive server restarts.
 */
public class SessionManager {

    private final FortressCore plugin;
    /**
     * A concurrent map lets the sweep iterate while entries are removed without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, SessionData> sessions = new ConcurrentHashMap<>();
    private final File sessionsFile;
    /**
     * Set by the constructor; every later method relies on it being non-null.
     */
    private FileConfiguration sessionsConfig;

    // Inner class to hold session data
    private static class SessionData {
        final UUID playerId;
        final String playerName;
        final String ip;
        /**
         * Epoch seconds; created drives isLoginExpired, while lastActivity is the idle clock used
         * by every expiry check.
         */
        final long created;
        long lastActivity;

        SessionData(UUID playerId, String playerName, String ip) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.ip = ip;
            this.created = Instant.now().getEpochSecond();
            this.lastActivity = Instant.now().getEpochSecond();
        }

        void touch() {
            this.lastActivity = Instant.now().getEpochSecond();
        }
    }

    public SessionManager(FortressCore plugin) {
        this.plugin = plugin;
        this.sessionsFile = new File(plugin.getDataFolder(), "data/sessions.yml");
        if (!sessionsFile.exists()) {
            try {
                // A freshly created file starts from an empty configuration; if creation throws,
                // the warning is logged and the check below loads from the file instead.
                sessionsFile.createNewFile();
                sessionsConfig = new YamlConfiguration();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create sessions.yml: " + e.getMessage());
            }
        }
        if (sessionsConfig == null) {
            sessionsConfig = YamlConfiguration.loadConfiguration(sessionsFile);
        }
        loadSessions();

        // Start periodic session expiry check (every minute)
        new BukkitRunnable() {
            @Override
            public void run() {
                checkExpiredSessions();
            }
        }.runTaskTimer(plugin, 20 * 60, 20 * 60);
    }

    // ======================== Persistence ========================

    private void loadSessions() {
        // With persistence off, stored entries are ignored here and are overwritten by the next
        // saveAllSessions.
        if (!plugin.getConfigManager().isPersistSessionAcrossRestarts()) return;
        ConfigurationSection section = sessionsConfig.getConfigurationSection("sessions");
        if (section == null) return;
        long now = Instant.now().getEpochSecond();
        int maxMinutes = plugin.getConfigManager().getSessionDurationMinutes();
        for (String uuidStr : section.getKeys(false)) {
            try {
                UUID id = UUID.fromString(uuidStr);
                String name = sessionsConfig.getString("sessions." + uuidStr + ".name", "");
                String ip   = sessionsConfig.getString("sessions." + uuidStr + ".ip", "");
                // A missing "last" value defaults to 0, which gives a huge idle time, so such an
                // entry is skipped unless expiry is turned off.
                long lastAct = sessionsConfig.getLong("sessions." + uuidStr + ".last", 0);
                // Skip if already expired
                long idleMinutes = (now - lastAct) / 60;
                if (maxMinutes > 0 && idleMinutes > maxMinutes) continue;
                // The constructor resets created to now, so isLoginExpired counts from load time
                // rather than from the stored creation time.
                SessionData data = new SessionData(id, name, ip);
                data.lastActivity = lastAct; // restore because the constructor sets it to now
                sessions.put(id, data);
            } catch (IllegalArgumentException ignored) {}
        }
        plugin.getLogger().info("[FortressCore] Restored " + sessions.size() + " active session(s) from disk.");
    }

    // ======================== Create ========================

    public void createSession(Player player, String ip) {
        SessionData data = new SessionData(player.getUniqueId(), player.getName(), ip);
        sessions.put(player.getUniqueId(), data);
        // Every call starts a new timer; a timer cancels itself once the session is gone.
        scheduleAutoLogout(player);
    }

    // ======================== Query ========================

    /**
     * Returns true if the player has a valid session that is:
     *  - not expired (within the configured duration)
     *  - not everytime-login mode
     *  - IP matches session IP (prevents stolen-session reuse)
     *
     * If IP changed: the session is REVOKED and player must re-login.
     */
    public boolean hasValidSessionForJoin(UUID playerId, String currentIp) {
        // Everytime login mode: always re-auth
        if (plugin.getConfigManager().isEverytimeLogin()) return false;

        SessionData data = sessions.get(playerId);
        if (data == null) return false;

        // Check expiry
        int maxMinutes = plugin.getConfigManager().getSessionDurationMinutes();
        // A duration of 0 or less turns off idle expiry for joins.
        if (maxMinutes > 0) {
            // For example, 61 minutes idle against a 60-minute limit removes the session and
            // forces a login.
            long idleMinutes = (Instant.now().getEpochSecond() - data.lastActivity) / 60;
            if (idleMinutes > maxMinutes) {
                sessions.remove(playerId);
                return false;
            }
        }

        // IP check
        if (!data.ip.equals(currentIp)) {
            plugin.getAuditLogger().log("SESSION_IP_MISMATCH", data.playerName,
                    "Session IP " + data.ip + " != join IP " + currentIp + " \u2014 requiring re-login");
            // Removing the session means the next join from either address also needs a fresh
            // login.
            sessions.remove(playerId);
            return false;
        }

        // A successful join counts as activity and restarts the idle clock.
        data.touch();
        return true;
    }

    /** Checks an existing session; an idle-expired online player is frozen. */
    public boolean hasSession(UUID playerId) {
        SessionData data = sessions.get(playerId);
        if (data == null) return false;

        long idleMinutes = (Instant.now().getEpochSecond() - data.lastActivity) / 60;
        int maxMinutes = plugin.getConfigManager().getSessionDurationMinutes();

        // A duration of 0 or less turns off idle expiry here too, as for joins.
        if (maxMinutes > 0 && idleMinutes > maxMinutes) {
            // When the player is offline, the session stays in the map and is only reported
            // invalid; the sweep or a later join check removes it.
            Player p = Bukkit.getPlayer(playerId);
            if (p != null) {
                // Remove and freeze
                sessions.remove(playerId);
                // The freeze, message and audit entry run on a later server tick through the
                // scheduler rather than inside this check.
                Bukkit.getServer().getScheduler().runTask(plugin, () -> {
                    freezePlayer(p);
                    p.sendMessage(toColor(plugin.getConfigManager().getMessage("session_expired")));
                    plugin.getAuditLogger().log("SESSION_EXPIRE", data.playerName,
                            "Session expired after " + idleMinutes + "m idle");
                });
            }
            return false;
        }
        return true;
    }

    public void touchSession(UUID playerId) {
        SessionData data = sessions.get(playerId);
        // Does nothing without a session and never creates one.
        if (data != null) data.touch();
    }

    /** Returns the epoch-second of the player's last activity, or 0 if no session. */
    public long getLastActivity(UUID playerId) {
        SessionData data = sessions.get(playerId);
        return data != null ? data.lastActivity : 0;
    }

    public void removeSession(UUID playerId) {
        SessionData data = sessions.remove(playerId);
        if (data != null) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null) {
                // Flight is turned off only when a session existed and the player is online.
                p.setAllowFlight(false);
                p.setFlying(false);
            }
        }
    }

    public boolean isLoginExpired(UUID playerId) {
        SessionData data = sessions.get(playerId);
        if (data == null) return false;
        // Measured from creation, not from last activity; for example, a session created 100
        // seconds ago with a 90-second timeout counts as expired, and a missing session never
        // does.
        long elapsed = Instant.now().getEpochSecond() - data.created;
        return elapsed > plugin.getConfigManager().getLoginTimeoutSeconds();
    }

    // ======================== Auto-Expiry Checker ========================

    private void checkExpiredSessions() {
        // Expired ids are collected first and removed afterwards, so the map is not changed while
        // it is being scanned.
        List<UUID> toRemove = new ArrayList<>();
        int maxMinutes = plugin.getConfigManager().getSessionDurationMinutes();
        long now = Instant.now().getEpochSecond();

        for (Map.Entry<UUID, SessionData> entry : sessions.entrySet()) {
            SessionData d = entry.getValue();
            // Floating-point division here, so 60.5 idle minutes expires a 60-minute session,
            // while the integer division in hasSession would give 60 and keep it.
            double idleMinutes = (now - d.lastActivity) / 60.0;
            if (maxMinutes > 0 && idleMinutes > maxMinutes) {
                toRemove.add(entry.getKey());
            }
        }

        for (UUID id : toRemove) {
            // A null result means another path already removed the session, so no freeze is sent
            // twice from this loop.
            SessionData data = sessions.remove(id);
            if (data != null) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    // The freeze runs on a later server tick through the scheduler.
                    Bukkit.getServer().getScheduler().runTask(plugin, () -> {
                        freezePlayer(p);
                        p.sendMessage(toColor(plugin.getConfigManager().getMessage("session_expired")));
                        plugin.getAuditLogger().log("SESSION_EXPIRE", data.playerName,
                                "Auto-expired (idle >" + maxMinutes + "m)");
                    });
                }
            }
        }
    }

    /**
     * Freeze a player in place (cannot walk or fly).
     * They must log in again to be unfrozen.
     */
    private void freezePlayer(Player player) {
        // ADVENTURE mode blocks block interaction
        player.setGameMode(GameMode.ADVENTURE);
        // Flight is stopped first so a player frozen mid-air falls instead of hovering.
        player.setAllowFlight(false);
        player.setFlying(false);
        // Start login timer so the player can re-authenticate
        loginManager().startLoginTimer(player.getUniqueId());
        // Apply heavy visual/behavioural restrictions so they can't interact
        applyEffect(player, PotionEffectType.BLINDNESS);
        // A name lookup can return null, and applyEffect skips null types rather than failing.
        applyEffect(player, PotionEffectType.getByName("slowness"));
        applyEffect(player, PotionEffectType.getByName("mining_fatigue"));
        player.setInvulnerable(true);
        player.setInvisible(true);
        player.setCollidable(false);
        // Hide from all other players
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Nothing in this class makes the player visible to others again.
            if (!online.equals(player)) online.hidePlayer(plugin, player);
        }
    }

    private void applyEffect(Player player, PotionEffectType type) {
        if (type != null) {
            // A duration of Integer.MAX_VALUE ticks makes the effect last indefinitely; amplifier
            // 255, not ambient, with particles hidden.
            player.addPotionEffect(new PotionEffect(
                    type, Integer.MAX_VALUE, 255, false, false));
        }
    }

    // ======================== Save ========================

    public void saveAllSessions() {
        // Clearing the whole section first drops sessions that no longer exist from the file.
        sessionsConfig.set("sessions", null);
        for (Map.Entry<UUID, SessionData> entry : sessions.entrySet()) {
            SessionData d = entry.getValue();
            String path = "sessions." + entry.getKey();
            sessionsConfig.set(path + ".name", d.playerName);
            sessionsConfig.set(path + ".ip", d.ip);
            // Written to disk, but loadSessions does not read it back.
            sessionsConfig.set(path + ".created", d.created);
            sessionsConfig.set(path + ".last", d.lastActivity);
        }
        try {
            sessionsConfig.save(sessionsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save sessions: " + e.getMessage());
        }
    }

    // ======================== Helpers ========================

    private String toColor(String msg) {
        // Turns '&' colour codes into the client's section-sign codes.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * Fetched on each call instead of being stored when this manager is constructed.
     */
    private LoginManager loginManager() {
        return plugin.getLoginManager();
    }

    private void scheduleAutoLogout(Player player) {
        UUID id = player.getUniqueId();
        new BukkitRunnable() {
            @Override
            public void run() {
                // The timer stops itself once the session is removed by any other path.
                if (!sessions.containsKey(id)) {
                    cancel();
                    return;
                }
                Player p = Bukkit.getPlayer(id);
                // Once the player is gone, the session is dropped at the next tick of this timer,
                // within about a minute, so a logout ends the session.
                if (p == null || !p.isOnline()) {
                    removeSession(id);
                    cancel();
                    return;
                }
                // A false result here means the session idle-expired; the freeze is applied on
                // this tick and the timer stops.
                if (!hasSession(id)) {
                    freezePlayer(p);
                    p.sendMessage(toColor(
                            plugin.getConfigManager().getMessage("session_expired")));
                    removeSession(id);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 20 * 60, 20 * 60);
    }
}
