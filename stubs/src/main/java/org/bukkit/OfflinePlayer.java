// Stand-in for the game server's API (org.bukkit): a player known by UUID and name, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastPlayed();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean op);
}
