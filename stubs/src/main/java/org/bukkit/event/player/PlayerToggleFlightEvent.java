// Stand-in for the game server's API (org.bukkit.event.player): a player starts or stops flying.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends CancellablePlayerEvent {
    private final boolean isFlying;

    public PlayerToggleFlightEvent(Player who, boolean isFlying) {
        super(who);
        this.isFlying = isFlying;
    }
}
