// Stand-in for the game server's API (org.bukkit): things named by a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
