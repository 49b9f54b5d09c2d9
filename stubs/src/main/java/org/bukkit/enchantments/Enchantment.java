// Stand-in for the game server's API (org.bukkit.enchantments): the vanilla enchantments, by key, with their maximum level.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    private static final List<Enchantment> ALL = new ArrayList<>();
    private static final String[] TABLE = {
        "aqua_affinity 1", "bane_of_arthropods 5", "binding_curse 1", "blast_protection 4", "breach 4",
        "channeling 1", "density 5", "depth_strider 3", "efficiency 5", "feather_falling 4", "fire_aspect 2",
        "fire_protection 4", "flame 1", "fortune 3", "frost_walker 2", "impaling 5", "infinity 1", "knockback 2",
        "looting 3", "loyalty 3", "luck_of_the_sea 3", "lunge 3", "lure 3", "mending 1", "multishot 1",
        "piercing 4", "power 5", "projectile_protection 4", "protection 4", "punch 2", "quick_charge 3",
        "respiration 3", "riptide 3", "sharpness 5", "silk_touch 1", "smite 5", "soul_speed 3", "sweeping_edge 3",
        "swift_sneak 3", "thorns 3", "unbreaking 3", "vanishing_curse 1", "wind_burst 3"};

    static {
        for (String row : TABLE) {
            String[] p = row.split(" ");
            ALL.add(new Enchantment(NamespacedKey.minecraft(p[0]), Integer.parseInt(p[1])));
        }
    }

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    /**
     * Bukkit's values() returns an array; this stub returns a new List in table order, so changes
     * to it do not reach the table.
     */
    public static List<Enchantment> values() { return new ArrayList<>(ALL); }

    @Override public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }

    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
