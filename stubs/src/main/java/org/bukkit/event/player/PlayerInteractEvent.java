// Stand-in for the game server's API (org.bukkit.event.player): a player clicks (air or a block).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEvent extends CancellablePlayerEvent {
    public PlayerInteractEvent(Player who) {
        super(who);
    }
}
