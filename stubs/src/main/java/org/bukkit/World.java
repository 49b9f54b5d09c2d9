// Stand-in for the game server's API (org.bukkit): one flat world. Deepslate below y 0, stone up to y 63,
// air above; changed blocks are kept in a map. Time, weather, seed, spawn and entities live here.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private final String name;
    private final File folder;
    private final long seed;
    private final Map<Long, Material> changed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long fullTime = 1000;
    private volatile boolean storm, thundering;
    private Location spawn;

    public World(String name, File folder, long seed) {
        this.name = name;
        this.folder = folder;
        this.seed = seed;
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public long getSeed() { return seed; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public long getTime() { return fullTime % 24000; }
    /**
     * Can move time backwards (full time 1000, setTime(500) gives 500); the server's setTime only
     * moves forward, giving 24500 there.
     */
    public void setTime(long time) { fullTime = fullTime - fullTime % 24000 + time; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public Location getSpawnLocation() { return spawn.clone(); }

    // ---- blocks ----
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material getTypeAt(int x, int y, int z) {
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        if (y < 0) return Material.DEEPSLATE;
        if (y <= 63) return Material.STONE;
        return Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        changed.put(key(x, y, z), type);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location loc) { return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    /** Walks the ray in small steps and returns the first solid block, or null within maxDistance. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize();
        if (d.length() == 0) return null;
        int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
        // Samples the ray every 0.05 blocks and stops only at materials whose isSolid is true, so
        // a clipped corner can be missed; Bukkit traces exact block collision shapes.
        for (double t = 0; t <= maxDistance; t += 0.05) {
            double px = start.getX() + d.getX() * t, py = start.getY() + d.getY() * t, pz = start.getZ() + d.getZ() * t;
            int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
            if (bx == lx && by == ly && bz == lz) continue;
            if (getTypeAt(bx, by, bz).isSolid()) return new RayTraceResult(getBlockAt(bx, by, bz));
            lx = bx; ly = by; lz = bz;
        }
        return null;
    }

    // ---- entities ----
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        Entity e = type.isAlive() ? new LivingEntity(type, loc.clone()) : new Entity(type, loc.clone());
        addEntity(e);
        return e;
    }

    public Entity strikeLightning(Location loc) {
        // Only adds a bolt entity, removed 20 ticks later, and logs; real lightning also deals
        // damage and can start fires.
        Entity bolt = spawnEntity(loc, EntityType.LIGHTNING_BOLT);
        Bukkit.getServer().getScheduler().runTaskLater(null, bolt::remove, 20L);
        Bukkit.getServer().getLogger().info("Lightning strikes at " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ());
        return bolt;
    }

    public void addEntity(Entity e) {
        e.setWorld(this);
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    /** Called once a tick by the stand-in server. */
    public void tick() { fullTime++; }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
