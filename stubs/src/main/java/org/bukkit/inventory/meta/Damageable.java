// Stand-in for the game server's API (org.bukkit.inventory.meta): meta of an item with durability.
package org.bukkit.inventory.meta;

/**
 * A class extending ItemMeta here, while Bukkit declares Damageable as an interface extending
 * ItemMeta.
 */
public class Damageable extends ItemMeta {
    private int damage;

    public boolean hasDamage() { return damage > 0; }
    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public boolean isEmpty() { return super.isEmpty() && damage == 0; }

    @Override
    public boolean equals(Object o) { return super.equals(o) && ((Damageable) o).damage == damage; }

    @Override
    public int hashCode() { return super.hashCode() * 31 + damage; }

    @Override
    public String toString() {
        String s = super.toString();
        return damage == 0 ? s : (s.isEmpty() ? "" : s + " ") + "damage=" + damage;
    }
}
