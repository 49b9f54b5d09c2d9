// Stand-in for the game server's API (org.bukkit.event.player): a player is about to be kicked.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;

public class PlayerKickEvent extends CancellablePlayerEvent {
    private Component reason;
    private Component leaveMessage;

    public PlayerKickEvent(Player who, Component reason, Component leaveMessage) {
        super(who);
        this.reason = reason;
        this.leaveMessage = leaveMessage;
    }

    public String getReason() { return LegacyComponentSerializer.legacySection().serialize(reason); }
    public Component reason() { return reason; }
    /**
     * Unlike Paper's, no setters exist, so the reason and leave message stay as constructed.
     */
    public Component leaveMessage() { return leaveMessage; }
}
