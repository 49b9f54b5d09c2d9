// Stand-in for the game server's API (org.bukkit): the sounds a plug-in may name in its config.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING
}
