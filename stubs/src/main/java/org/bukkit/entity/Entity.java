// Stand-in for the game server's API (org.bukkit.entity): an entity in the stand-in world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final EntityType type;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    protected UUID uuid = UUID.randomUUID();
    protected Location location;
    protected volatile boolean removed;
    private volatile int fireTicks;
    private volatile boolean invulnerable;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType() { return type; }
    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public void setWorld(World world) { location.setWorld(world); }

    public String getName() {
        // CAVE_SPIDER gives "Cave spider", raising only the first letter; Bukkit gives the type's
        // display name, such as "Cave Spider".
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /**
     * Always true, even when removed; Bukkit returns false for a removed entity or one with
     * passengers.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        if (to.getWorld() != null) to.getWorld().addEntity(this);
        return true;
    }

    public void remove() {
        removed = true;
        World w = getWorld();
        if (w != null) w.removeEntity(this);
    }

    public boolean isDead() { return removed; }
    public int getFireTicks() { return fireTicks; }
    /**
     * Negative values become 0 here; Bukkit stores them as given.
     */
    public void setFireTicks(int ticks) { fireTicks = Math.max(0, ticks); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean flag) { invulnerable = flag; }

    // ---- metadata ----
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> list = metadata.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Stand-in: the keys that have metadata (for the server's "show"). */
    public List<String> getMetadataKeys() { return new ArrayList<>(metadata.keySet()); }

    public boolean hasMetadata(String key) {
        List<MetadataValue> list = metadata.get(key);
        return list != null && !list.isEmpty();
    }

    public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> list = metadata.get(key);
        if (list == null) return;
        list.removeIf(v -> v.getOwningPlugin() == owner);
        if (list.isEmpty()) metadata.remove(key);
    }

    @Override
    public String toString() {
        return type + "#" + id + "@" + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }
}
