// Stand-in for the game server's API (org.bukkit.potion): potion effect types, by key (and the old upper-case names).
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();
    private static final Map<String, String> LEGACY = Map.of("slow", "slowness", "fast_digging", "haste",
            "slow_digging", "mining_fatigue", "increase_damage", "strength", "heal", "instant_health",
            "harm", "instant_damage", "jump", "jump_boost", "confusion", "nausea", "damage_resistance", "resistance");

    public static final PotionEffectType SPEED = reg("speed");
    public static final PotionEffectType SLOWNESS = reg("slowness");
    public static final PotionEffectType HASTE = reg("haste");
    public static final PotionEffectType MINING_FATIGUE = reg("mining_fatigue");
    public static final PotionEffectType STRENGTH = reg("strength");
    public static final PotionEffectType INSTANT_HEALTH = reg("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = reg("instant_damage");
    public static final PotionEffectType JUMP_BOOST = reg("jump_boost");
    public static final PotionEffectType NAUSEA = reg("nausea");
    public static final PotionEffectType REGENERATION = reg("regeneration");
    public static final PotionEffectType RESISTANCE = reg("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = reg("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = reg("water_breathing");
    public static final PotionEffectType INVISIBILITY = reg("invisibility");
    public static final PotionEffectType BLINDNESS = reg("blindness");
    public static final PotionEffectType NIGHT_VISION = reg("night_vision");
    public static final PotionEffectType HUNGER = reg("hunger");
    public static final PotionEffectType WEAKNESS = reg("weakness");
    public static final PotionEffectType POISON = reg("poison");
    public static final PotionEffectType WITHER = reg("wither");
    public static final PotionEffectType HEALTH_BOOST = reg("health_boost");
    public static final PotionEffectType ABSORPTION = reg("absorption");
    public static final PotionEffectType SATURATION = reg("saturation");
    public static final PotionEffectType GLOWING = reg("glowing");
    public static final PotionEffectType LEVITATION = reg("levitation");
    public static final PotionEffectType LUCK = reg("luck");
    public static final PotionEffectType UNLUCK = reg("unluck");
    public static final PotionEffectType SLOW_FALLING = reg("slow_falling");
    public static final PotionEffectType DARKNESS = reg("darkness");

    private static PotionEffectType reg(String key) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(key));
        ALL.add(t);
        return t;
    }

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    public static List<PotionEffectType> values() { return new ArrayList<>(ALL); }

    public static PotionEffectType getByName(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        n = LEGACY.getOrDefault(n, n);
        return Registry.EFFECT.get(NamespacedKey.fromString(n));
    }

    public static PotionEffectType getByKey(NamespacedKey key) { return Registry.EFFECT.get(key); }

    @Override public NamespacedKey getKey() { return key; }
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    @Override public String toString() { return "PotionEffectType[" + key + "]"; }
}
