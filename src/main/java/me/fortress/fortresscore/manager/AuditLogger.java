/*
 * Writes audit events into a YAML file under the plugin data folder, each under "events" with a
 * random 8-character key. log stores the epoch timestamp, a local time string, the event and the
 * detail, then schedules an async save. getRecentLogs reads them back newest first, filtered by
 * player tag if one is given. A repeating async task removes entries older than the retention
 * period. The public methods, rotate and save all lock the same instance, so async saves and
 * rotation never overlap writes to the in-memory configuration.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

public class AuditLogger {

    private final FortressCore plugin;
    private final File auditFile;
    private final FileConfiguration config;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    public AuditLogger(FortressCore plugin) {
        this.plugin = plugin;
        this.auditFile = new File(plugin.getDataFolder(), "logs/audit-log.yml");
        if (!auditFile.exists()) {
            try { auditFile.createNewFile(); }
            catch (IOException e) { plugin.getLogger().warning("Could not create audit-log.yml: " + e.getMessage()); }
        }
        // The file is read once here; every later read and write uses this in-memory copy.
        this.config = YamlConfiguration.loadConfiguration(auditFile);
        startRotationTask();
    }

    /**
     * Runs every 72000 ticks, which is one hour at 20 ticks per second.
     */
    private void startRotationTask() {
        new BukkitRunnable() {
            @Override public void run() { rotate(); }
        }.runTaskTimerAsynchronously(plugin, 72000L, 72000L);
    }

    private synchronized void rotate() {
        int retentionDays = plugin.getConfigManager().getAuditLogRetentionDays();
        // Example: a retention of 7 days gives a cutoff of now minus 604800 s.
        long cutoff = Instant.now().minusSeconds((long) retentionDays * 86400).getEpochSecond();
        boolean changed = false;
        ConfigurationSection section = config.getConfigurationSection("events");
        if (section != null) {
            // Keys are collected first and removed afterwards, so the section is not changed while
            // its keys are being looped over.
            List<String> toRemove = new ArrayList<>();
            for (String key : section.getKeys(false)) {
                long timestamp = config.getLong("events." + key + ".timestamp", 0);
                // Entries without a timestamp read as 0 and are kept.
                if (timestamp < cutoff && timestamp > 0) {
                    toRemove.add(key);
                }
            }
            for (String key : toRemove) {
                config.set("events." + key, null);
                changed = true;
            }
        }
        if (changed) save();
    }

    public synchronized void log(String event, String detail) {
        String id = UUID.randomUUID().toString().substring(0, 8);
        long now = Instant.now().getEpochSecond();
        String timeStr = formatter.format(Instant.ofEpochSecond(now));
        config.set("events." + id + ".timestamp", now);
        config.set("events." + id + ".time", timeStr);
        config.set("events." + id + ".event", event);
        config.set("events." + id + ".detail", detail);
        // Each log call schedules its own save, which waits for this lock to be released.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::save);
    }

    public synchronized void log(String event, String player, String detail) {
        // The "[player] " prefix is what getRecentLogs matches when filtering by player.
        String fullDetail = "[" + player + "] " + detail;
        log(event, fullDetail);
    }

    /**
     * Sorts all entries by timestamp, newest first. A null player means no filter, and a limit of
     * 0 returns an empty list. Example: a limit of 5 with "Steve" returns the five newest entries
     * whose detail contains "[Steve]".
     */
    public synchronized List<Map<String, String>> getRecentLogs(String player, int limit) {
        List<Map<String, String>> result = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection("events");
        if (section == null) return result;
        List<Map.Entry<String, ConfigurationSection>> entries = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            entries.add(Map.entry(key, s));
        }
        entries.sort((a, b) -> Long.compare(
                b.getValue().getLong("timestamp", 0),
                a.getValue().getLong("timestamp", 0)
        ));
        int count = 0;
        for (Map.Entry<String, ConfigurationSection> entry : entries) {
            if (count >= limit) break;
            ConfigurationSection s = entry.getValue();
            String detail = s.getString("detail", "");
            if (player != null && !detail.contains("[" + player + "]")) continue;
            Map<String, String> logEntry = new HashMap<>();
            logEntry.put("time", s.getString("time", "unknown"));
            logEntry.put("event", s.getString("event", "unknown"));
            logEntry.put("detail", s.getString("detail", ""));
            result.add(logEntry);
            count++;
        }
        return result;
    }

    /**
     * Saves on the calling thread, not through the scheduler.
     */
    public void close() { save(); }

    private synchronized void save() {
        try { config.save(auditFile); }
        catch (IOException e) { plugin.getLogger().warning("Could not save audit-log.yml: " + e.getMessage()); }
    }
}
