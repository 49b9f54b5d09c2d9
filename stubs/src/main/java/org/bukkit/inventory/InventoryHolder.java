// Stand-in for the game server's API (org.bukkit.inventory): something that owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder { }
