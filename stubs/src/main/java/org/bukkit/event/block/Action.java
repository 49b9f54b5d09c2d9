// Stand-in for the game server's API (org.bukkit.event.block): the kind of click of a PlayerInteractEvent.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
