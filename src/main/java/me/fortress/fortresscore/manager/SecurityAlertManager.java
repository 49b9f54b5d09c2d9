/*
 * Routes security alerts to in-game players and the server log. Staff opt in or out through
 * subscribe, unsubscribe or toggle, which keep an in-memory set of player UUIDs. sendAlert
 * messages every online subscriber, logs a console warning and writes an audit entry, but does
 * nothing while alerts are disabled. sendAlertToOwners instead messages the online players from
 * the owner manager's list and logs a warning, ignoring both the subscriber set and the enabled
 * flag. The alert helper methods build the message text and pick one of these two paths.
 */
package me.fortress.fortresscore.manager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * In-game and console security alerts.
 * Subscribed staff receive general alerts; owners receive owner-specific alerts.
 */
public class SecurityAlertManager {

    private final FortressCore plugin;
    /**
     * Held only in this object's memory and never cleared on logout, so a subscription lasts
     * across a player's reconnects; being a set, subscribing twice leaves one entry.
     */
    private final Set<UUID> alertSubscribers = new HashSet<>();
    /**
     * Checked only by sendAlert, so disabling alerts does not silence owner alerts.
     */
    private boolean alertsEnabled = true;

    public SecurityAlertManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    // ======================== Subscription ========================

    public void subscribe(Player player) {
        alertSubscribers.add(player.getUniqueId());
        player.sendMessage(toColor(plugin.getConfigManager().getPrefix()
                + "&aSubscribed to security alerts."));
    }

    public void unsubscribe(Player player) {
        alertSubscribers.remove(player.getUniqueId());
        player.sendMessage(toColor(plugin.getConfigManager().getPrefix()
                + "&7Unsubscribed from security alerts."));
    }

    public boolean isSubscribed(Player player) {
        return alertSubscribers.contains(player.getUniqueId());
    }

    public void toggle(Player player) {
        if (isSubscribed(player)) {
            unsubscribe(player);
        } else {
            subscribe(player);
        }
    }

    // ======================== Alert Sending ========================

    /**
     * Send a security alert to all subscribers.
     */
    public void sendAlert(String alertType, String message) {
        // Returning here skips the chat messages, the console warning and the audit entry
        // together.
        if (!alertsEnabled) return;

        String formatted = toColor(
                "&c&l[SECURITY] &7[" + alertType + "] &e" + message);

        // Offline subscribers are skipped but stay in the set, so they receive alerts again once
        // they are back online.
        for (UUID id : alertSubscribers) {
            Player p = plugin.getServer().getPlayer(id);
            if (p != null && p.isOnline()) {
                p.sendMessage(formatted);
            }
        }

        // Also log to console
        plugin.getLogger().warning("[SECURITY] [" + alertType + "] " + message);

        // Log to audit
        plugin.getAuditLogger().log("SECURITY_ALERT", "System",
                alertType + ": " + message);
    }

    /**
     * Send alert to server owners specifically.
     */
    public void sendAlertToOwners(String alertType, String message) {
        // Same format as sendAlert, but with no enabled check and no audit entry.
        String formatted = toColor(
                "&c&l[SECURITY] &7[" + alertType + "] &e" + message);

        for (UUID ownerId : plugin.getOwnerManager().getOwners()) {
            Player p = plugin.getServer().getPlayer(ownerId);
            if (p != null && p.isOnline()) {
                p.sendMessage(formatted);
            }
        }

        plugin.getLogger().warning("[SECURITY] [" + alertType + "] " + message);
    }

    public void alertSuspiciousLogin(Player player, String ip, String lastIp) {
        sendAlertToOwners("SUSPICIOUS_LOGIN",
                player.getName() + " logged in from new IP: " + ip
                        + " (previous: " + lastIp + ")");
    }

    public void alertMultipleFailedLogins(String playerName, String ip, int attempts) {
        sendAlertToOwners("FAILED_LOGINS",
                playerName + " has " + attempts + " failed login attempts from IP: " + ip);
    }

    public void alertPossibleAttack(String type, String details) {
        sendAlert("ATTACK", type + " - " + details);
    }

    public void alertPlayerJoined(Player player, String ip) {
        // Only owners trigger an alert; a non-owner join produces nothing.
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            sendAlertToOwners("OWNER_JOIN",
                    "Owner " + player.getName() + " joined from IP: " + ip);
        }
    }

    // ======================== State ========================

    public void setAlertsEnabled(boolean enabled) { this.alertsEnabled = enabled; }
    public boolean isAlertsEnabled() { return alertsEnabled; }

    private String toColor(String msg) {
        // Turns '&' codes such as "&c" into the section-sign colour codes the client renders.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
