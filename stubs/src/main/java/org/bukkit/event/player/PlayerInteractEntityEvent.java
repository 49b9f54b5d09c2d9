// Stand-in for the game server's API (org.bukkit.event.player): a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends CancellablePlayerEvent {
    public PlayerInteractEntityEvent(Player who) {
        super(who);
    }
}
