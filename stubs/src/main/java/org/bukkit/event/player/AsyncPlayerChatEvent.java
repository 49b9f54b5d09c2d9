// Stand-in for the game server's API (org.bukkit.event.player): a chat message, fired off the main thread; then broadcast in its format to its recipients.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends CancellablePlayerEvent {
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(Player who, String message, Set<Player> players) {
        super(who);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() { return message; }
    public String getFormat() { return format; }
    public void setFormat(String format) {
        String.format(format, player.getDisplayName(), message);
        this.format = format;
    }
    public Set<Player> getRecipients() { return recipients; }
}
