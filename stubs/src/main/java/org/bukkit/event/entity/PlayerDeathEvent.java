// Stand-in for the game server's API (org.bukkit.event.entity): a player died.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component deathMessage) {
        this.player = player;
        this.drops = drops;
        this.deathMessage = deathMessage;
    }

    public Player getPlayer() { return player; }
    public List<ItemStack> getDrops() { return drops; }
    public Component deathMessage() { return deathMessage; }
    /**
     * Always false in this stub, which has no setter; the real event lets handlers set it.
     */
    public boolean getKeepInventory() { return keepInventory; }
}
