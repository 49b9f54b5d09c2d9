// Stand-in for the game server's API (org.bukkit.entity): entity types (a common subset).
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * valueOf on any other type name, such as FOX, throws here, while Bukkit's enum knows it.
 */
public enum EntityType implements Keyed {
    PLAYER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), SPIDER(true), CAVE_SPIDER(true), ENDERMAN(true),
    WITCH(true), SLIME(true), COW(true), PIG(true), SHEEP(true), CHICKEN(true), HORSE(true), WOLF(true), CAT(true),
    VILLAGER(true), IRON_GOLEM(true), ARMOR_STAND(true),
    ITEM(false), LIGHTNING_BOLT(false), ARROW(false), EXPERIENCE_ORB(false);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
