// Stand-in for the game server's API (org.bukkit.command): whoever runs a command (player or console).
// Extends the real Adventure Audience, so components can be sent to it.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
    void setOp(boolean op);
}
