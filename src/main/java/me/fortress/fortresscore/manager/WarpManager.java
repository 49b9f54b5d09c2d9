package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Server-wide warps, held in memory as "<name>.*" and stored in data/warps.yml. Each warp keeps
 * the keys /setspawn uses: world, x, y, z, yaw and pitch. The router checks the permission for
 * setting and deleting; the Player passed here receives the feedback.
 */
public class WarpManager {

    private final FortressCore plugin;
    private final File warpsFile;
    private final FileConfiguration warpsConfig;

    public WarpManager(FortressCore plugin) {
        this.plugin = plugin;
        this.warpsFile = new File(plugin.getDataFolder(), "data/warps.yml");
        // A missing file loads as an empty configuration; the first save creates it.
        this.warpsConfig = YamlConfiguration.loadConfiguration(warpsFile);
    }

    /**
     * Setting an existing name moves that warp to the player's position.
     */
    public void setWarp(Player player, String name) {
        Location loc = player.getLocation();
        warpsConfig.set(name + ".world", loc.getWorld().getName());
        warpsConfig.set(name + ".x", loc.getX());
        warpsConfig.set(name + ".y", loc.getY());
        warpsConfig.set(name + ".z", loc.getZ());
        warpsConfig.set(name + ".yaw", loc.getYaw());
        warpsConfig.set(name + ".pitch", loc.getPitch());
        save();
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Warp &e" + name + " &7set."));
    }

    public void teleportWarp(Player player, String name) {
        if (!warpsConfig.contains(name)) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo warp named &e" + name + "&c."));
            return;
        }
        // As with /spawn, the world is looked up by name and the teleport is refused if it is not
        // loaded.
        World world = Bukkit.getWorld(warpsConfig.getString(name + ".world"));
        if (world == null) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cThe world of warp &e" + name + " &cis not loaded."));
            return;
        }
        Location target = new Location(world, warpsConfig.getDouble(name + ".x"), warpsConfig.getDouble(name + ".y"),
                warpsConfig.getDouble(name + ".z"), (float) warpsConfig.getDouble(name + ".yaw"), (float) warpsConfig.getDouble(name + ".pitch"));

        // Recorded before the teleport, so /back returns the player to where they stood.
        plugin.getBackManager().recordTeleport(player, player.getLocation());
        player.teleport(target);
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Teleported to warp &e" + name + "&7."));
    }

    public void delWarp(Player player, String name) {
        if (!warpsConfig.contains(name)) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo warp named &e" + name + "&c."));
            return;
        }
        warpsConfig.set(name, null);
        save();
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Warp &e" + name + " &7deleted."));
    }

    /**
     * Returns a new list of every warp name, empty when there are none.
     */
    public List<String> getWarpList() {
        return new ArrayList<>(warpsConfig.getKeys(false));
    }

    public void save() {
        try {
            warpsConfig.save(warpsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save warps.yml: " + e.getMessage());
        }
    }
}
