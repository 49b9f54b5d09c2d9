/*
 * Kicks one player or every non-owner, builds the kick screens from color-coded text, and records
 * each action in the audit log. A single kick also notifies online admins and owners, and stores
 * the reason and kicker per player in memory.
 */
package me.fortress.fortresscore.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class KickManager {
    
    private final FortressCore plugin;
    /**
     * Holds the last kick reason and kicker for each player UUID; a later kick of the same player
     * overwrites them.
     */
    private final Map<UUID, String> kickReasons = new HashMap<>();
    private final Map<UUID, String> kickers = new HashMap<>();
    
    public KickManager(FortressCore plugin) {
        this.plugin = plugin;
    }
    
    /**
     * The broadcast and the audit entry run after the kick and use the name taken from the Player
     * object.
     */
    public void kickPlayer(Player target, String reason, String kicker) {
        kickReasons.put(target.getUniqueId(), reason);
        kickers.put(target.getUniqueId(), kicker);
        target.kick(TextUtil.toComponent("&cYou have been kicked from the server.\n&7Reason: &e" + reason + "\n&7By: &e" + kicker));
        broadcastKick(target.getName(), reason, kicker);
        plugin.getAuditLogger().log("KICK", target.getName(), "Kicked by " + kicker + " - Reason: " + reason);
    }
    
    /**
     * Owners are skipped, so count includes only the players who were kicked; the summary goes to
     * the console and the audit log, not to players.
     */
    public void kickAll(String reason, String kicker) {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!plugin.getOwnerManager().isOwner(player.getUniqueId())) {
                player.kick(TextUtil.toComponent("&cYou have been kicked from the server.\n&7Reason: &e" + reason));
                count++;
            }
        }
        plugin.getServer().getConsoleSender().sendMessage(TextUtil.toComponent("&7Kicked &e" + count + " &7players. Reason: " + reason));
        plugin.getAuditLogger().log("KICKALL", kicker, "Kicked " + count + " players - Reason: " + reason);
    }
    
    private void broadcastKick(String targetName, String reason, String kicker) {
        Component msg = TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&e" + targetName + " &7was kicked by &e" + kicker + "&7. Reason: &e" + reason);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Recipients are players with the fortresscore.admin permission or owners, so an owner
            // without that permission still sees the notice.
            if (p.hasPermission("fortresscore.admin") || plugin.getOwnerManager().isOwner(p.getUniqueId())) {
                p.sendMessage(msg);
            }
        }
    }
}
