/*
 * Rate-limits chat and switches a join lockdown on and off. allowChat counts each player's
 * messages in bursts, keyed by lowercased name, and mutes through mutePlayer when the count passes
 * the configured rate; isMuted clears an expired mute when it is next asked. onPlayerJoin chains
 * joins from one IP that arrive within 60 s of each other and starts an automatic lockdown at the
 * configured threshold. A task that runs once a second (checkLockdown) ends an automatic lockdown
 * once recent joins drop below that threshold. The lockdown flags are copied into the config
 * manager, and reload reads them back, while canJoin checks them together with the IP lists.
 */
package me.fortress.fortresscore.manager;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class AntiHackManager {

    private final FortressCore plugin;
    /**
     * Epoch second of each lowercased name's last counted message; the spam task drops entries
     * older than 2 s.
     */
    private final Map<String, Long> lastMessageTime = new ConcurrentHashMap<>();
    /**
     * mutedPlayers and muteExpiry are written and cleared together; the expiry is in epoch
     * seconds.
     */
    private final Map<String, Boolean> mutedPlayers = new ConcurrentHashMap<>();
    private final Map<String, Long> muteExpiry = new ConcurrentHashMap<>();
    private final Map<String, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * Length of each IP's current join chain, where every join comes within 60 s of the one before
     * it.
     */
    private final Map<String, Integer> recentReconnects = new ConcurrentHashMap<>();
    /**
     * Epoch second of each IP's latest join; checkLockdown reads it to decide which chains are
     * recent.
     */
    private final Map<String, Long> lastReconnectCheck = new ConcurrentHashMap<>();
    private final Map<String, Integer> chatMessageCount = new ConcurrentHashMap<>();
    private volatile boolean isLockdown = false;
    /**
     * Marks a lockdown that checkLockdown must leave alone; only disableLockdown clears it.
     */
    private volatile boolean manualLockdown = false;

    public AntiHackManager(FortressCore plugin) {
        this.plugin = plugin;
        startAntiSpamTask();
        startAntiBotTask();
    }

    /**
     * The comparison is strict, so a mute still holds during its expiry second; an unknown name is
     * not muted.
     */
    public boolean isMuted(String playerName) {
        Long expiry = muteExpiry.get(playerName.toLowerCase());
        if (expiry != null && Instant.now().getEpochSecond() > expiry) {
            mutedPlayers.remove(playerName.toLowerCase());
            muteExpiry.remove(playerName.toLowerCase());
            return false;
        }
        return mutedPlayers.getOrDefault(playerName.toLowerCase(), false);
    }

    /**
     * Owners and a disabled antispam setting skip all counting. The count only resets after a gap
     * of more than one second, so one burst is measured from its start. With a rate of 3: messages
     * at t=100 (count 1), 100 (2), 101 (3) and 101 (4 > 3) lead to a mute on the fourth.
     */
    public boolean allowChat(Player player, String message) {
        // Owner bypass
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) return true;
        if (!plugin.getConfigManager().isAntispamEnabled()) return true;
        if (isMuted(player.getName())) return false;

        String name = player.getName().toLowerCase();
        long now = Instant.now().getEpochSecond();
        Long lastTime = lastMessageTime.get(name);

        // Count messages sent in current second
        chatMessageCount.put(name, chatMessageCount.getOrDefault(name, 0) + 1);

        if (lastTime != null && now - lastTime <= 1) {
            if (chatMessageCount.getOrDefault(name, 0) > plugin.getConfigManager().getAntispamMessagesPerSecond()) {
                mutePlayer(player, chatMessageCount.get(name));
                return false;
            }
        } else if (lastTime == null || now - lastTime > 1) {
            chatMessageCount.put(name, 1);
        }

        // A refused message returns before this line; mutePlayer stamps the time itself.
        lastMessageTime.put(name, now);
        return true;
    }

    /**
     * The mute lasts duration seconds from now. Example: with duration 30, cleanup is scheduled at
     * 610 ticks, about 30.5 s at 20 ticks per second.
     */
    private void mutePlayer(Player player, int msgCount) {
        String name = player.getName().toLowerCase();
        mutedPlayers.put(name, true);
        long duration = plugin.getConfigManager().getAntispamMuteDuration();
        muteExpiry.put(name, Instant.now().getEpochSecond() + duration);
        // Drops the burst count so the player starts fresh once unmuted.
        chatMessageCount.remove(name);
        lastMessageTime.put(name, Instant.now().getEpochSecond());

        String msg = plugin.getConfigManager().getMessage("antimute").replace("{seconds}", String.valueOf(duration));
        player.sendMessage(toColor(msg));
        plugin.getAuditLogger().log("ANTISPAM", player.getName(), "Muted for " + duration + "s (" + msgCount + " messages rapidly)");

        // Cleanup checks the stored expiry again, so if a newer mute has set a later expiry, this
        // older task leaves it in place.
        new BukkitRunnable() {
            @Override public void run() {
                if (Instant.now().getEpochSecond() > muteExpiry.getOrDefault(name, 0L)) {
                    mutedPlayers.remove(name);
                    muteExpiry.remove(name);
                }
            }
        }.runTaskLater(plugin, duration * 20L + 10);
    }

    /**
     * Every 200 ticks, starting after 200 ticks, it prunes timestamps first and then any counts
     * that have no remaining recent timestamp, so the two maps are emptied together.
     */
    private void startAntiSpamTask() {
        new BukkitRunnable() {
            @Override public void run() {
                long now = Instant.now().getEpochSecond();
                lastMessageTime.entrySet().removeIf(e -> now - e.getValue() > 2);
                chatMessageCount.entrySet().removeIf(e -> {
                    Long t = lastMessageTime.get(e.getKey());
                    return t == null || now - t > 2;
                });
            }
        }.runTaskTimer(plugin, 200L, 200L);
    }

    /**
     * Runs checkLockdown every 20 ticks, starting after 20 ticks.
     */
    private void startAntiBotTask() {
        new BukkitRunnable() {
            @Override public void run() {
                checkLockdown();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Example with a threshold of 5: one IP joining at t=0, 20, 40, 55 and 70 reaches a chain of 5
     * and starts lockdown. A gap of more than 60 s resets the chain to 1.
     */
    public void onPlayerJoin(String ip) {
        long now = Instant.now().getEpochSecond();
        // Holds only the latest join time per IP.
        joinTimes.put(ip, now);

        Integer reconCount = recentReconnects.get(ip);
        if (reconCount != null && lastReconnectCheck.get(ip) != null && now - lastReconnectCheck.get(ip) <= 60) {
            recentReconnects.put(ip, reconCount + 1);
            lastReconnectCheck.put(ip, now);

            // enableLockdown does nothing if a lockdown is already on, so repeated triggers add no
            // extra log entries.
            if (reconCount + 1 >= plugin.getConfigManager().getLockdownThresholdJoins()) {
                enableLockdown();
            }
        } else {
            recentReconnects.put(ip, 1);
        }
        lastReconnectCheck.put(ip, now);
    }

    public void onPlayerQuit(String ip) {
        joinTimes.remove(ip);
    }

    /**
     * The public form always starts an automatic lockdown, which checkLockdown may end later.
     */
    public void enableLockdown() {
        enableLockdown(false);
    }

    private void enableLockdown(boolean manual) {
        // Because of this early return, a manual request during an automatic lockdown does not
        // turn it into a manual one.
        if (isLockdown) return;
        isLockdown = true;
        manualLockdown = manual;
        plugin.getConfigManager().setLockdownMode(true);
        plugin.getConfigManager().setManualLockdown(manual);
        plugin.getAuditLogger().log("LOCKDOWN", manual ? "MANUAL" : "AUTO",
                manual ? "Manually enabled lockdown" : "Auto-enabled lockdown (rapid joins detected)");
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.getOwnerManager().isOwner(p.getUniqueId())) {
                p.sendMessage(toColor(plugin.getConfigManager().getPrefix() +
                        plugin.getConfigManager().getMessage("lockdown_enabled")));
            }
        }
    }

    public void enableLockdownManual() {
        enableLockdown(true);
    }

    /**
     * Runs without any check, so it logs and notifies owners even when no lockdown was on.
     */
    public void disableLockdown() {
        isLockdown = false;
        manualLockdown = false;
        plugin.getConfigManager().setLockdownMode(false);
        plugin.getConfigManager().setManualLockdown(false);
        plugin.getAuditLogger().log("LOCKDOWN", "OFF", "Lockdown disabled");
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.getOwnerManager().isOwner(p.getUniqueId())) {
                p.sendMessage(toColor(plugin.getConfigManager().getPrefix() +
                        plugin.getConfigManager().getMessage("lockdown_disabled")));
            }
        }
    }

    public void toggleLockdown() {
        // From the off state this starts a manual lockdown, which only another call here or
        // disableLockdown ends.
        if (isLockdown) disableLockdown();
        else enableLockdownManual();
    }

    /**
     * Takes the flags from the config manager, so a saved lockdown state is picked up again.
     */
    public void reload() {
        isLockdown = plugin.getConfigManager().isLockdownMode();
        manualLockdown = plugin.getConfigManager().isManualLockdown();
    }

    public boolean isLockdown() { return isLockdown; }

    /**
     * Outside lockdown every IP is allowed, blacklisted ones included. During lockdown the
     * whitelist is checked before the blacklist, then an online player with the bypass permission
     * on the same IP lets it in, and anything else is refused.
     */
    public boolean canJoin(String ip) {
        if (!isLockdown && !plugin.getConfigManager().isLockdownMode()) return true;
        if (plugin.getConfigManager().getIpWhitelist().contains(ip)) return true;
        if (plugin.getConfigManager().getIpBlacklist().contains(ip)) return false;
        // Allow the IP of an online player with the bypass permission
        for (Player p : Bukkit.getOnlinePlayers()) {
            String playerIp = plugin.getIPScannerManager().getPlayerIp(p);
            if (ip.equals(playerIp) && p.hasPermission("fortresscore.bypass")) return true;
        }
        return false;
    }

    private void checkLockdown() {
        // Only automatic lockdowns end here. The count covers the chained joins (as onPlayerJoin
        // counts them) of each IP that last joined within the window, whether it is still online
        // or not. With window 10 and threshold 5, lockdown ends once the IPs that joined in the
        // last 10 s account for fewer than 5 joins.
        if (!isLockdown || manualLockdown) return;
        long now = Instant.now().getEpochSecond();
        long window = plugin.getConfigManager().getLockdownThresholdSeconds();
        int threshold = plugin.getConfigManager().getLockdownThresholdJoins();
        int activeJoins = 0;
        for (Map.Entry<String, Long> entry : lastReconnectCheck.entrySet()) {
            if (now - entry.getValue() <= window) activeJoins += recentReconnects.getOrDefault(entry.getKey(), 1);
        }
        // Ending goes through disableLockdown, so the config flag is cleared and owners are told.
        if (activeJoins < threshold) disableLockdown();
    }

    /**
     * Reads '&' colour codes, so "&cText" comes out red.
     */
    private Component toColor(String msg) {
        return LegacyComponentSerializer.legacy('&').deserialize(msg);
    }

}
