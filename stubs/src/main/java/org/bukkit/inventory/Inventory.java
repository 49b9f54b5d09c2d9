// Stand-in for the game server's API (org.bukkit.inventory): a fixed number of item slots with a holder and a title.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() { return title; }
    public int getSize() { return items.length; }

    public ItemStack getItem(int index) {
        ItemStack it = items[index];
        return it == null || it.getType().isAir() ? null : it;
    }

    /**
     * Stores the given stack itself, so later changes to that object show in the slot; the real
     * server stores a copy.
     */
    public void setItem(int index, ItemStack item) { items[index] = item; }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    public void clear() { java.util.Arrays.fill(items, null); }

    /** Slots that addItem may fill. */
    protected int storageSize() { return items.length; }

    /** Merges into similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < stacks.length; a++) {
            ItemStack add = stacks[a];
            if (add == null || add.getType().isAir()) continue;
            int remaining = add.getAmount();
            int max = add.getMaxStackSize();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack it = getItem(i);
                if (it != null && it.isSimilar(add) && it.getAmount() < max) {
                    int n = Math.min(remaining, max - it.getAmount());
                    it.setAmount(it.getAmount() + n);
                    remaining -= n;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack copy = add.clone();
                    int n = Math.min(remaining, max);
                    copy.setAmount(n);
                    items[i] = copy;
                    remaining -= n;
                }
            }
            if (remaining > 0) {
                ItemStack rest = add.clone();
                rest.setAmount(remaining);
                left.put(a, rest);
            }
        }
        return left;
    }

    /** Stand-in: kept by openInventory and closeInventory. */
    public void addViewer(HumanEntity h) { if (!viewers.contains(h)) viewers.add(h); }
    public void removeViewer(HumanEntity h) { viewers.remove(h); }
}
