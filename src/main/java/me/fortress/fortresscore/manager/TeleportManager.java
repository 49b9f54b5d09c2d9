/*
 * Keeps pending player-to-player teleport requests in memory and carries them out when the
 * receiving player answers. Two maps, each keyed by the receiver's id and holding the sender's id,
 * hold requests to go to the receiver and requests to pull the receiver over, so a receiver can
 * hold one of each at once. Sending stores the request, messages both players and schedules a
 * timeout task. Accepting or denying removes the entry first and then acts on it. Each teleport
 * records the mover's prior location with the back manager before moving them.
 */
package me.fortress.fortresscore.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class TeleportManager {

    private final FortressCore plugin;

    // Key: UUID of the player who RECEIVES the request
    // Value: UUID of the player who SENT the request
    private final Map<UUID, UUID> tpaRequests = new HashMap<>();
    /**
     * Same layout as the map above, but for requests where the sender wants the receiver brought
     * to them; when accepted, the receiver is the one who moves.
     */
    private final Map<UUID, UUID> tpaHereRequests = new HashMap<>();
    /**
     * Delay in server ticks passed to runTaskLater for both kinds of request.
     */
    private final int TPA_TIMEOUT = 1200;

    public TeleportManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    // --- /tpa community-style user-to-user teleportation ---
    public void sendTpaRequest(Player requester, Player target) {
        // Overwrites any earlier request for this target. Each request holds its own copy of the
        // requester's id, so an older request's timeout task leaves a newer one alone, even from
        // the same requester.
        UUID request = new UUID(requester.getUniqueId().getMostSignificantBits(), requester.getUniqueId().getLeastSignificantBits());
        tpaRequests.put(target.getUniqueId(), request);

        requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Teleport request sent to &e" + target.getName() + "&7."));
        target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&e" + requester.getName() + " &7has requested to teleport to you."));
        target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Type &a/tpaccept &7or &c/tpdeny&7."));

        // Request times out after 60 seconds (1200 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                // Removes the request only if it is still this very request. A request that was
                // accepted, denied or replaced is not cancelled by this task.
                if (tpaRequests.get(target.getUniqueId()) == request) {
                    tpaRequests.remove(target.getUniqueId());
                    // The requester may have left during the wait; the entry is still removed, and
                    // only the message is skipped.
                    if (requester.isOnline()) {
                        requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Teleport request to &e" + target.getName() + " &7timed out."));
                    }
                }
            }
        }.runTaskLater(plugin, TPA_TIMEOUT);
    }

    /**
     * Checks the /tpa map before the /tpahere map, so when both are pending one call accepts only
     * the /tpa request and the other waits for a later call or its own timeout.
     */
    public void acceptTpa(Player target) {
        // remove both reads and clears the entry, so the request is used up even if the requester
        // turns out to be offline below.
        UUID requesterUUID = tpaRequests.remove(target.getUniqueId());
        if (requesterUUID != null) {
            // Bukkit.getPlayer returns null for a player who is not online, which ends the accept
            // with a message instead of a teleport.
            Player requester = Bukkit.getPlayer(requesterUUID);
            if (requester == null) {
                target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cThe requester is no longer online."));
                return;
            }

            requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7accepted your request. Teleporting..."));
            target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7You accepted &e" + requester.getName() + "&7's teleport request."));

            // The location is recorded before the teleport so the back manager stores where the
            // requester stood, not their new spot next to the target.
            plugin.getBackManager().recordTeleport(requester, requester.getLocation());
            requester.teleport(target.getLocation());
            return;
        }

        UUID tphereRequester = tpaHereRequests.remove(target.getUniqueId());
        if (tphereRequester != null) {
            Player requester = Bukkit.getPlayer(tphereRequester);
            if (requester == null) {
                target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cThe requester is no longer online."));
                return;
            }

            requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7accepted your request. Teleporting them to you..."));
            target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7You accepted &e" + requester.getName() + "&7's request. Teleporting to them..."));

            // Here the receiver moves, so their own location is the one recorded for returning.
            plugin.getBackManager().recordTeleport(target, target.getLocation());
            target.teleport(requester.getLocation());
            return;
        }

        // Reached only when neither map held an entry for this receiver.
        target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cYou have no pending teleport requests."));
    }

    /**
     * Uses the same lookup order and removal as acceptTpa, but only sends messages; nobody is
     * moved and no location is recorded.
     */
    public void denyTpa(Player target) {
        UUID requesterUUID = tpaRequests.remove(target.getUniqueId());
        if (requesterUUID != null) {
            Player requester = Bukkit.getPlayer(requesterUUID);
            // An offline requester gets no notice, yet the receiver is still told the request was
            // denied.
            if (requester != null) {
                requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7denied your teleport request."));
            }
            target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7You denied the teleport request."));
            return;
        }

        UUID tphereRequester = tpaHereRequests.remove(target.getUniqueId());
        if (tphereRequester != null) {
            Player requester = Bukkit.getPlayer(tphereRequester);
            if (requester != null) {
                requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7denied your teleport request."));
            }
            target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7You denied the teleport request."));
            return;
        }

        target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cYou have no pending teleport requests."));
    }

    /**
     * Works like sendTpaRequest but on the /tpahere map, including the fresh UUID copy that lets
     * the timeout task below tell its own request apart from a newer one.
     */
    public void sendTpaRequestHere(Player requester, Player target) {
        UUID request = new UUID(requester.getUniqueId().getMostSignificantBits(), requester.getUniqueId().getLeastSignificantBits());
        tpaHereRequests.put(target.getUniqueId(), request);

        requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Teleport request sent to &e" + target.getName() + "&7."));
        target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&e" + requester.getName() + " &7has requested to teleport you to them."));
        target.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Type &a/tpaccept &7or &c/tpdeny&7."));

        new BukkitRunnable() {
            @Override
            public void run() {
                // Reference comparison with the copy made above; a later request from the same
                // sender holds a different UUID object and so survives this check.
                if (tpaHereRequests.get(target.getUniqueId()) == request) {
                    tpaHereRequests.remove(target.getUniqueId());
                    if (requester.isOnline()) {
                        requester.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Teleport request for &e" + target.getName() + " &7timed out."));
                    }
                }
            }
        }.runTaskLater(plugin, TPA_TIMEOUT);
    }

    /**
     * Turns '&' codes into chat colour codes, so "&e" becomes yellow text.
     */
    private String toColor(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
