/*
 * Handles staff chat, private messages with reply tracking, and social spy. All of this state
 * lives in in-memory collections keyed by player UUID and is lost on restart. sendMessage is the
 * single delivery path: it colors and sends both copies, records each player as the other's reply
 * target, copies the message to spying players and writes an audit entry. reply looks up the
 * stored target and calls it.
 */
package me.fortress.fortresscore.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessagingManager {

    private final FortressCore plugin;
    private final Map<UUID, UUID> replyTargets = new HashMap<>();
    private final Set<UUID> socialSpy = new HashSet<>();
    /**
     * Holds only the toggle flag. sendStaffChat does not read it, so callers decide whether a
     * toggled player's chat is routed there.
     */
    private final Set<UUID> staffChatToggle = new HashSet<>();

    public MessagingManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    public void sendStaffChat(Player sender, String message) {
        // The player's text is joined in before color translation, so any & codes it contains are
        // rendered as colors.
        String msg = "&8[&cStaff&8] &f" + sender.getName() + "&8: &7" + message;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The same role check as sending; owners pass it even without the node.
            if (plugin.getRoleManager().hasPermission(online, "fortresscore.staffchat")) {
                online.sendMessage(toColor(msg));
            }
        }
    }

    public void toggleStaffChat(Player player) {
        if (staffChatToggle.contains(player.getUniqueId())) {
            staffChatToggle.remove(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7StaffChat &cdisabled&7."));
        } else {
            staffChatToggle.add(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7StaffChat &aenabled&7."));
        }
    }

    public boolean isStaffChatToggled(UUID uuid) { return staffChatToggle.contains(uuid); }

    public void sendMessage(Player sender, Player target, String message) {
        String senderName = sender.getName();
        String targetName = target.getName();
        String toSender = "&8(&6To &f" + targetName + "&8) &7" + message;
        String toTarget = "&8(&6From &f" + senderName + "&8) &7" + message;

        sender.sendMessage(toColor(toSender));
        target.sendMessage(toColor(toTarget));

        // Both directions are stored, so either side can reply. A later conversation overwrites
        // the earlier target, and entries are not cleared when a player leaves.
        replyTargets.put(target.getUniqueId(), sender.getUniqueId());
        replyTargets.put(sender.getUniqueId(), target.getUniqueId());

        String spyMsg = "&8[&6Spy&8] &f" + senderName + " &7-> &f" + targetName + "&8: &7" + message;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Sender and target already see the message, so they are not sent the spy copy.
            if (socialSpy.contains(online.getUniqueId()) && !online.equals(sender) && !online.equals(target)) {
                online.sendMessage(toColor(spyMsg));
            }
        }

        plugin.getAuditLogger().log("MSG", senderName, "To " + targetName + ": " + message);
    }

    public void reply(Player sender, String message) {
        UUID targetUUID = replyTargets.get(sender.getUniqueId());
        if (targetUUID == null) {
            sender.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cYou have no one to reply to."));
            return;
        }
        // A stored target who has gone offline gives null here, and the sender gets an error
        // instead of a send.
        Player target = Bukkit.getPlayer(targetUUID);
        if (target == null) {
            sender.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cThat player is no longer online."));
            return;
        }
        sendMessage(sender, target, message);
    }

    public void toggleSocialSpy(Player player) {
        if (socialSpy.contains(player.getUniqueId())) {
            socialSpy.remove(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7SocialSpy &cdisabled&7."));
        } else {
            socialSpy.add(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7SocialSpy &aenabled&7."));
        }
    }

    private String toColor(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
