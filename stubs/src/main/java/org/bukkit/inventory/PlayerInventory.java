// Stand-in for the game server's API (org.bukkit.inventory): a player's 41 slots
// (0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private volatile int heldSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, owner.getName() + "'s inventory");
    }

    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Only records the slot; the real method also tells the player's client which slot is now
     * held.
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    private ItemStack orAir(int slot) {
        ItemStack it = getItem(slot);
        if (it != null) return it;
        ItemStack air = new ItemStack(Material.AIR);
        return air;
    }

    public ItemStack getItemInMainHand() { return orAir(heldSlot); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
}
