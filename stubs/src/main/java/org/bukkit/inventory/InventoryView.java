// Stand-in for the game server's API (org.bukkit.inventory): what a player has open: a top inventory over their own.
// Raw slots count the top inventory first, then the player's storage (9-35) and hotbar (0-8). The player's own view
// (top: the 5 crafting slots) uses the game's layout: 0-4 crafting, 5-8 armour (helmet first), 9-35 storage,
// 36-44 hotbar, 45 off hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    public static final int OUTSIDE = -999;
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final String title;
    private final boolean own;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player, String title) {
        this(top, bottom, player, title, false);
    }

    /** Stand-in: own = the player's own inventory view (crafting grid on top). */
    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player, String title, boolean own) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
        this.own = own;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    public ItemStack getCursor() { return player.getItemOnCursor(); }
    public int countSlots() { return own ? 46 : top.getSize() + 36; }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        if (own) return rawSlot <= 8 ? 44 - rawSlot : rawSlot <= 35 ? rawSlot : rawSlot <= 44 ? rawSlot - 36 : 40;
        int s = rawSlot - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }
}
