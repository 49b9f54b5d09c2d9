// Stand-in for the game server's API (org.bukkit.event.player): a player clicks (air or a block).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends CancellablePlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face) {
        super(who);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
    }
}
