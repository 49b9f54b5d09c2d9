// Stand-in for the game server's API (org.bukkit.inventory.meta): meta of a player head (its owner).
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

/**
 * A class here, while Bukkit's SkullMeta is an interface, and this one has no player profile or
 * texture methods.
 */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean hasOwner() { return owner != null; }
    public OfflinePlayer getOwningPlayer() { return owner; }
    public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }

    @Override
    public boolean isEmpty() { return super.isEmpty() && owner == null; }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner == null ? null : owner.getUniqueId(),
                ((SkullMeta) o).owner == null ? null : ((SkullMeta) o).owner.getUniqueId());
    }

    @Override
    public int hashCode() { return super.hashCode() * 31 + (owner == null ? 0 : owner.getUniqueId().hashCode()); }

    @Override
    public String toString() {
        String s = super.toString();
        return owner == null ? s : (s.isEmpty() ? "" : s + " ") + "owner=" + owner.getName();
    }
}
