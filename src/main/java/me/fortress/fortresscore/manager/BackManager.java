/*
 * Keeps one return location and one last-use time for each player UUID. A death always replaces
 * the stored location; a teleport replaces it unless a death was saved less than 5 s earlier, so
 * the death spot survives a teleport right after dying. consumeBackLocation takes the location and
 * removes it. The cooldown is stored in milliseconds and compared against the configured seconds.
 * clearOnQuit removes both values.
 */
package me.fortress.fortresscore.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BackManager {

    private final FortressCore plugin;
    private final Map<UUID, BackLocation> lastLocations = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public BackManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    public void recordDeath(Player player, Location deathLocation) {
        // Cloning keeps later changes to the caller's Location out of the stored entry.
        BackLocation entry = new BackLocation(deathLocation.clone(), "Death", System.currentTimeMillis());
        lastLocations.put(player.getUniqueId(), entry);
    }

    public void recordTeleport(Player player, Location fromLocation) {
        BackLocation existing = lastLocations.get(player.getUniqueId());
        if (existing != null && "Death".equals(existing.reason)) {
            long elapsed = System.currentTimeMillis() - existing.savedAt;
            if (elapsed < 5000) {
                return;
            }
        }
        BackLocation entry = new BackLocation(fromLocation.clone(), "Teleport", System.currentTimeMillis());
        lastLocations.put(player.getUniqueId(), entry);
    }

    public boolean hasBackLocation(UUID playerId) {
        return lastLocations.containsKey(playerId);
    }

    public BackLocation peekBackLocation(UUID playerId) {
        return lastLocations.get(playerId);
    }

    public BackLocation consumeBackLocation(Player player) {
        return lastLocations.remove(player.getUniqueId());
    }

    public boolean isOnCooldown(UUID playerId) {
        Long lastUse = cooldowns.get(playerId);
        if (lastUse == null) {
            return false;
        }
        int cooldownSeconds = plugin.getConfigManager().getBackCooldownSeconds();
        // A cooldown of zero or less turns the cooldown off.
        if (cooldownSeconds <= 0) {
            return false;
        }
        return System.currentTimeMillis() - lastUse < cooldownSeconds * 1000L;
    }

    public long getRemainingCooldown(UUID playerId) {
        Long lastUse = cooldowns.get(playerId);
        if (lastUse == null) {
            return 0;
        }
        int cooldownSeconds = plugin.getConfigManager().getBackCooldownSeconds();
        if (cooldownSeconds <= 0) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - lastUse;
        long remaining = cooldownSeconds * 1000L - elapsed;
        // Integer division rounds down. Example: a 10 s cooldown used 9.5 s ago has 500 ms left
        // and reports 0, while isOnCooldown is still true.
        return Math.max(0, remaining / 1000L);
    }

    public void setCooldown(UUID playerId) {
        cooldowns.put(playerId, System.currentTimeMillis());
    }

    public void clearOnQuit(UUID playerId) {
        lastLocations.remove(playerId);
        cooldowns.remove(playerId);
    }

    /**
     * An unchangeable record: reason is "Death" or "Teleport" when built by this class, and
     * savedAt is in epoch milliseconds.
     */
    public static class BackLocation {
        public final Location location;
        public final String reason;
        public final long savedAt;

        public BackLocation(Location location, String reason, long savedAt) {
            this.location = location;
            this.reason = reason;
            this.savedAt = savedAt;
        }
    }

}
