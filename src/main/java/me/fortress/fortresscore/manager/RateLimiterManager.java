/*
 * Decides whether a player or the console may perform a named action by counting the uses recorded
 * within that action's last interval. Each allowed call stores its time. Each check first prunes
 * entries older than the window, then compares the remaining count with the action's limit. Owners
 * and holders of fortresscore.bypass are always allowed and leave no record. getRemainingCooldown
 * and clearPlayer read and drop the same per-player maps that allow fills.
 */
package me.fortress.fortresscore.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.entity.Player;

/**
 * Sliding-window limits per action. Timestamps are grouped by action and player (or console), one
 * entry per use.
 */
public class RateLimiterManager {

    private final FortressCore plugin;

    /**
     * The outer key is "action:playerUUID" for players or "console_action" for the console; the
     * inner map holds one timestamp in milliseconds per recorded use.
     */
    private final Map<String, Map<UUID, Long>> actionTimestamps = new ConcurrentHashMap<>();
    private final Map<String, Integer> maxCounts = new HashMap<>();
    private final Map<String, Long> intervals = new HashMap<>();

    public RateLimiterManager(FortressCore plugin) {
        this.plugin = plugin;
        setupDefaults();
    }

    /**
     * For example, chat allows 5 uses per 10 seconds and command allows 10 per second.
     */
    private void setupDefaults() {
        setLimit("login", 3, 60000);
        setLimit("register", 2, 300000);
        setLimit("chat", 5, 10000);
        setLimit("command", 10, 1000);
        setLimit("tp", 3, 5000);
        setLimit("msg", 5, 3000);
    }

    /**
     * Replaces any earlier limit for the action; intervalMs is the window length in milliseconds.
     */
    public void setLimit(String action, int maxCount, long intervalMs) {
        maxCounts.put(action, maxCount);
        intervals.put(action, intervalMs);
    }

    public boolean allow(Player player, String action) {
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) return true;
        if (player.hasPermission("fortresscore.bypass")) return true;

        // Actions without a configured limit fall back to 10 uses per 1000 ms.
        int maxCount = maxCounts.getOrDefault(action, 10);
        long interval = intervals.getOrDefault(action, 1000L);

        // One map per action and player, so each of the player's uses is counted.
        String key = action + ":" + player.getUniqueId();
        // Because putIfAbsent on the concurrent map is atomic, two threads arriving at once still
        // end up sharing a single map for the key.
        actionTimestamps.putIfAbsent(key, new ConcurrentHashMap<>());
        Map<UUID, Long> timestamps = actionTimestamps.get(key);

        long now = System.currentTimeMillis();
        // Worked example for chat: at now = 25000 the cutoff is 15000, so only uses stamped after
        // 15000 count toward the limit of 5.
        long cutoff = now - interval;

        // Prunes the player's expired entries for this action.
        timestamps.entrySet().removeIf(e -> e.getValue() < cutoff);

        long recentCount = timestamps.values().stream()
                .filter(t -> t > cutoff)
                .count();

        // A denied call records nothing, so repeated denied attempts do not push the window
        // further out.
        if (recentCount >= maxCount) {
            return false;
        }

        // Each use is stored under a fresh random key, as for the console.
        timestamps.put(UUID.randomUUID(), now);
        return true;
    }

    /**
     * Console variant with the same window logic but no bypass check; all console calls for an
     * action share one bucket.
     */
    public boolean allow(String action) {
        int maxCount = maxCounts.getOrDefault(action, 10);
        long interval = intervals.getOrDefault(action, 1000L);

        // The "console_" prefix keeps these keys apart from player keys, so clearPlayer never
        // matches them.
        String key = "console_" + action;
        actionTimestamps.putIfAbsent(key, new ConcurrentHashMap<>());
        Map<UUID, Long> timestamps = actionTimestamps.get(key);

        long now = System.currentTimeMillis();
        long cutoff = now - interval;

        timestamps.entrySet().removeIf(e -> e.getValue() < cutoff);

        long recentCount = timestamps.values().stream()
                .filter(t -> t > cutoff)
                .count();

        if (recentCount >= maxCount) {
            return false;
        }

        // Each console use is stored under a fresh random key so every call counts separately
        timestamps.put(UUID.randomUUID(), now);
        return true;
    }

    /**
     * Returns whole seconds until the newest use in the window expires, whether or not the limit
     * was reached; returns 0 when there is no record or no use inside the window.
     */
    public int getRemainingCooldown(Player player, String action) {
        long interval = intervals.getOrDefault(action, 1000L);
        String key = action + ":" + player.getUniqueId();
        Map<UUID, Long> timestamps = actionTimestamps.get(key);
        if (timestamps == null) return 0;

        long now = System.currentTimeMillis();
        long cutoff = now - interval;

        long lastTime = timestamps.entrySet().stream()
                .filter(e -> e.getValue() > cutoff)
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getValue)
                .orElse(0L);

        if (lastTime == 0) return 0;

        // Integer division rounds down: with the last use at 5000, an interval of 10000 and now at
        // 9500, the result is 5500 / 1000 = 5.
        int remaining = (int) ((lastTime + interval - now) / 1000);
        return Math.max(0, remaining);
    }

    /**
     * Removes the player's timestamps from every action.
     */
    public void clearPlayer(Player player) {
        // Works on the outer keys, so each of the player's action buckets is removed whole rather
        // than emptied.
        actionTimestamps.keySet().removeIf(k -> k.endsWith(":" + player.getUniqueId()));
    }
}
