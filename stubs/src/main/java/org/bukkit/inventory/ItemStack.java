// Stand-in for the game server's API (org.bukkit.inventory): a stack of one material with optional meta.
// getItemMeta returns a copy; setItemMeta stores a copy, as on the real server.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** The meta kind that fits the material: skull for heads, damageable for items with durability. */
    public static ItemMeta newMetaFor(Material type) {
        if (type == null || type.isAir()) return null;
        if (type == Material.PLAYER_HEAD) return new SkullMeta();
        if (type.getMaxDurability() > 0) return new Damageable();
        return new ItemMeta();
    }

    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return newMetaFor(type);
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        // Always true in this stub, whatever the meta; the real method returns false when the meta
        // does not fit the material.
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && hasItemMeta() == o.hasItemMeta() && (!hasItemMeta() || meta.equals(o.meta));
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
