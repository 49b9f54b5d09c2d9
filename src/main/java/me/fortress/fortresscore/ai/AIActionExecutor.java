package me.fortress.fortresscore.ai;

import java.time.Instant;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Executes AI-recommended moderation actions.
 * All actions go through existing managers.
 */
public class AIActionExecutor {

    private final FortressCore plugin;

    public AIActionExecutor(FortressCore plugin) {
        this.plugin = plugin;
    }

    /** Mute an online player via MuteManager. */
    public void mutePlayer(String playerName, String reason, int durationMinutes) {
        // Scheduling onto the main thread lets this be called from any thread. The player is
        // looked up when the task runs, so a player who left in the meantime is skipped without
        // notice.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player target = Bukkit.getPlayerExact(playerName);
            if (target != null) {
                plugin.getMuteManager().mutePlayer(target, reason, "FortressAI", durationMinutes);
            }
        });
    }

    /** Kick player from the server with a moderation message. */
    public void kickPlayer(String playerName, String reason) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player target = Bukkit.getPlayerExact(playerName);
            if (target != null) {
                target.kick(TextUtil.toComponent("&c[AI Moderation] &7" + reason));
                plugin.getAuditLogger().log("AI_KICK", playerName,
                        "Kicked by AI: " + reason);
            }
        });
    }

    /** Ban player (timed or permanent) via BanManager. */
    public void banPlayer(String playerName, String reason, int durationMinutes) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Expiry is in epoch seconds, and 0 means permanent. For example, 30 minutes gives now
            // + 1800. The long cast before multiplying keeps large minute counts from overflowing
            // int.
            long expiry = durationMinutes > 0
                    ? Instant.now().getEpochSecond() + (long) durationMinutes * 60
                    : 0; // permanent
            // The ban is issued by name, so it applies whether or not the player is online.
            plugin.getBanManager().banPlayer(playerName, reason, "FortressAI", expiry);
            if (durationMinutes > 0 && plugin.getSecurityReportAI() != null) plugin.getSecurityReportAI().recordTempBan();
            plugin.getAuditLogger().log("AI_BAN", playerName,
                    "Banned by AI for " + durationMinutes + "m: " + reason);
        });
    }

    /**
     * Ban player AND their IP — used for critical breaches.
     * The IP ban is temporary; it lasts 60 min when the player ban is permanent.
     */
    public void banPlayerAndIp(String playerName, String ip, String reason, int durationMinutes) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            long playerExpiry = durationMinutes > 0
                    ? Instant.now().getEpochSecond() + (long) durationMinutes * 60
                    : 0;
            plugin.getBanManager().banPlayer(playerName, reason, "FortressAI", playerExpiry);
            // The IP ban is skipped when the IP is the literal "unknown"; the player ban above
            // still applies.
            if (!ip.equals("unknown")) {
                // When the player ban is permanent (durationMinutes <= 0), the IP ban lasts 60
                // minutes. Otherwise it matches the player ban length.
                plugin.getBanManager().banIpTemp(ip, reason, durationMinutes > 0 ? durationMinutes : 60);
                if (plugin.getSecurityReportAI() != null) plugin.getSecurityReportAI().recordTempBan();
            }
            plugin.getAuditLogger().log("AI_CRITICAL_BAN", playerName,
                    "Critical ban (IP+Player) by AI: " + reason);
        });
    }

    /** Send an alert message directly to owner players in the server. */
    public void notifyOwners(String message) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (plugin.getOwnerManager().isOwner(p.getUniqueId())) {
                    p.sendMessage(TextUtil.toComponent(
                            "&8[&6AI&8] &7" + message));
                }
            }
        });
    }

    /** Send a message to online owner players. */
    public void broadcastToOwners(String message) {
        // Alias of notifyOwners, with the same main-thread delivery.
        notifyOwners(message);
    }

    /** Schedule any action on the main thread. */
    public void runOnMain(Runnable runnable) {
        Bukkit.getScheduler().runTask(plugin, runnable);
    }
}
