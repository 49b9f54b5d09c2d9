// Stand-in for the game server's API (org.bukkit.inventory.meta): display name, lore and enchantments of an item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }

    public void setDisplayName(String name) {
        displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    /**
     * A copy that callers may change; the real meta returns an immutable map.
     */
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < e.getStartLevel() || level > e.getMaxLevel())) return false;
        Integer old = enchants.put(e, level);
        return old == null || old != level;
    }

    public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }

    public boolean isEmpty() { return displayName == null && (lore == null || lore.isEmpty()) && enchants.isEmpty(); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (displayName != null) sb.append("name=\"").append(PlainTextComponentSerializer.plainText().serialize(displayName)).append('"');
        if (hasLore()) {
            List<String> l = new ArrayList<>();
            for (Component c : lore) l.add(PlainTextComponentSerializer.plainText().serialize(c));
            sb.append(sb.length() > 0 ? " " : "").append("lore=").append(l);
        }
        if (!enchants.isEmpty()) {
            List<String> l = new ArrayList<>();
            enchants.forEach((e, lvl) -> l.add(e.getKey().getKey() + " " + lvl));
            sb.append(sb.length() > 0 ? " " : "").append("enchants=").append(l);
        }
        return sb.toString();
    }
}
