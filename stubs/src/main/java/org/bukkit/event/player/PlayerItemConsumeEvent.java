// Stand-in for the game server's API (org.bukkit.event.player): a player eats or drinks the held item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends CancellablePlayerEvent {
    private ItemStack item;

    public PlayerItemConsumeEvent(Player who, ItemStack item) {
        super(who);
        this.item = item;
    }
}
