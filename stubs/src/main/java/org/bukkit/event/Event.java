// Stand-in for the game server's API (org.bukkit.event): the base of every event.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
