// Stand-in for the game server's API (org.bukkit.event.block): the kind of click of a PlayerInteractEvent.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
