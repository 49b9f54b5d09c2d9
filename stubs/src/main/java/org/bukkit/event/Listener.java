// Stand-in for the game server's API (org.bukkit.event): marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener { }
