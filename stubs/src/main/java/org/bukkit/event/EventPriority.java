// Stand-in for the game server's API (org.bukkit.event): handler order, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL, HIGH, MONITOR }
