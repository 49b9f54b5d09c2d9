// Stand-in for the game server's API (org.bukkit.potion): one effect with duration and amplifier.
package org.bukkit.potion;

/**
 * Unlike Bukkit's, duration, ambient and particles are stored here but have no getters.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }

    @Override public String toString() { return type.getKey().getKey() + ":" + duration + "t-x" + amplifier; }
}
