// Stand-in for the game server's API (org.bukkit.event.player): a player is teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public PlayerTeleportEvent(Player who, Location from, Location to) {
        super(who, from, to);
    }
}
