// Stand-in for the game server's API (org.bukkit.event.player): a player starts or stops flying.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends CancellablePlayerEvent {
    public PlayerToggleFlightEvent(Player who) {
        super(who);
    }
}
