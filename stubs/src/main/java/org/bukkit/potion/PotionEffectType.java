// Stand-in for the game server's API (org.bukkit.potion): potion effect types, by key (and by upper-case name).
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType SLOWNESS = reg("slowness");
    public static final PotionEffectType MINING_FATIGUE = reg("mining_fatigue");
    public static final PotionEffectType BLINDNESS = reg("blindness");

    private static PotionEffectType reg(String key) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(key));
        ALL.add(t);
        return t;
    }

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    /**
     * Lists only the three types above; Bukkit's values() returns an array of every registered
     * type.
     */
    public static List<PotionEffectType> values() { return new ArrayList<>(ALL); }

    public static PotionEffectType getByName(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        return Registry.EFFECT.get(NamespacedKey.fromString(n));
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public String toString() { return "PotionEffectType[" + key + "]"; }
}
