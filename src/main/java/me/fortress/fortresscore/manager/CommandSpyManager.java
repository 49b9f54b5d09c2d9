/*
 * Tracks which players have command spy turned on and relays each reported command to them.
 * toggleSpy switches a player's membership by UUID and tells them the new state, using the
 * configured prefix. broadcastCommand builds one coloured line and sends it to each online spy
 * other than the sender. The set lives only in memory, so it is empty after a restart.
 */
package me.fortress.fortresscore.manager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class CommandSpyManager {

    private final FortressCore plugin;
    /**
     * Spies who go offline stay in the set and are skipped at broadcast time.
     */
    private final Set<UUID> spies = new HashSet<>();

    public CommandSpyManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    public void toggleSpy(Player player) {
        if (spies.contains(player.getUniqueId())) {
            spies.remove(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Command spy &cdisabled&7."));
        } else {
            spies.add(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&7Command spy &aenabled&7."));
        }
    }

    public boolean isSpying(Player player) {
        return spies.contains(player.getUniqueId());
    }

    public void broadcastCommand(Player player, String command) {
        // Colour codes are translated after the command text is added, so any & codes typed in the
        // command are translated as well.
        String msg = toColor("&8[&bCS&8] &7" + player.getName() + "&8: &f/" + command);
        for (UUID id : spies) {
            Player spy = plugin.getServer().getPlayer(id);
            // A spy never receives their own commands.
            if (spy != null && spy.isOnline() && !spy.equals(player)) {
                spy.sendMessage(msg);
            }
        }
    }

    private String toColor(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
