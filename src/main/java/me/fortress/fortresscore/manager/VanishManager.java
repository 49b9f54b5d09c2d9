/*
 * Hides chosen players from others who lack the right to see them, and keeps that state through
 * rejoins. A set of vanished ids holds the state; vanishing also tags the player with metadata,
 * turns off collision and makes sleep checks ignore them. Hiding is done per viewer with
 * hidePlayer, one tick after vanish or join, while unvanish shows the player to everyone at once.
 * Whether a viewer may see vanished players is decided by canSeeVanished.
 */
package me.fortress.fortresscore.manager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

public class VanishManager {

    private final FortressCore plugin;
    /**
     * Ids stay here after a player quits, so onPlayerJoin can restore vanish when they return.
     */
    private final Set<UUID> vanishedPlayers = new HashSet<>();
    private static final String VANISH_METADATA = "vanished";

    public VanishManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    public void toggleVanish(Player player) {
        if (isVanished(player.getUniqueId())) {
            unvanish(player);
        } else {
            vanish(player);
        }
    }

    public void vanish(Player player) {
        vanishedPlayers.add(player.getUniqueId());
        // The metadata is tied to this plugin and lets other code check vanish through the player
        // object.
        player.setMetadata(VANISH_METADATA, new FixedMetadataValue(plugin, true));
        player.setCollidable(false);
        player.setSleepingIgnored(true);

        // Hide from all players who cannot see vanished users
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // This loop runs in a task one tick after vanish, so the player stays visible to
            // others for that tick.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(player)) continue;
                if (canSeeVanished(online)) continue;
                online.hidePlayer(plugin, player);
            }
        }, 1L);
    }

    public void unvanish(Player player) {
        vanishedPlayers.remove(player.getUniqueId());
        player.removeMetadata(VANISH_METADATA, plugin);
        player.setCollidable(true);
        player.setSleepingIgnored(false);

        // Show to everyone
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Shows the player to every online player with no permission check, undoing the hide
            // for every viewer.
            online.showPlayer(plugin, player);
        }
    }

    public boolean isVanished(UUID uuid) {
        return vanishedPlayers.contains(uuid);
    }

    public void onPlayerJoin(Player joined) {
        // Run 1 tick later to ensure the player is fully initialized
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the one-tick delay, in which case nothing is done.
            if (!joined.isOnline()) return;

            // If the joining player was previously vanished, re-apply vanish state
            if (vanishedPlayers.contains(joined.getUniqueId())) {
                // Same steps as vanish, done inline so the hide loop runs in this already-delayed
                // task rather than another tick later.
                joined.setMetadata(VANISH_METADATA, new FixedMetadataValue(plugin, true));
                joined.setCollidable(false);
                joined.setSleepingIgnored(true);
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.equals(joined)) continue;
                    if (canSeeVanished(online)) continue;
                    online.hidePlayer(plugin, joined);
                }
            }

            // Ensure joining player can see/or cannot see others based on their permissions
            boolean joinedCanSee = canSeeVanished(joined);
            // This second pass sets what the newcomer sees: each online vanished player is shown
            // to them or hidden from them according to the newcomer's own permission, and offline
            // ids give null and are skipped.
            for (UUID vanishedId : vanishedPlayers) {
                if (vanishedId.equals(joined.getUniqueId())) continue; // if they are vanished themselves, skip
                Player vanished = Bukkit.getPlayer(vanishedId);
                if (vanished == null) continue;
                if (joinedCanSee) {
                    joined.showPlayer(plugin, vanished);
                } else {
                    joined.hidePlayer(plugin, vanished);
                }
            }
        }, 1L);
    }

    public void onPlayerQuit(Player player) {
        // Only the metadata is dropped; the id stays in the vanished set.
        if (player.hasMetadata(VANISH_METADATA)) {
            player.removeMetadata(VANISH_METADATA, plugin);
        }
    }

    /**
     * Owners always see vanished players. Otherwise the role manager decides when present, and
     * operator status is the fallback when the role manager is absent or any check throws.
     */
    public boolean canSeeVanished(Player viewer) {
        try {
            if (plugin.getOwnerManager() != null && plugin.getOwnerManager().isOwner(viewer.getUniqueId())) return true;
            if (plugin.getRoleManager() != null) {
                return plugin.getRoleManager().hasPermission(viewer, "fortresscore.vanish.see");
            }
            return viewer.isOp();
        } catch (Exception e) {
            return viewer.isOp();
        }
    }
}
