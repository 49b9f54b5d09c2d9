// Stand-in for the game server's API (org.bukkit.event.player): a player eats or drinks the held item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemConsumeEvent extends CancellablePlayerEvent {
    public PlayerItemConsumeEvent(Player who) {
        super(who);
    }
}
