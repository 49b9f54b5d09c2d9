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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Per-player homes, held in memory as "<uuid>.<name>.*" and stored in data/homes.yml. Each home
 * keeps the keys /setspawn uses: world, x, y, z, yaw and pitch. Names are used exactly as typed.
 */
public class HomeManager {

    private final FortressCore plugin;
    private final File homesFile;
    private final FileConfiguration homesConfig;

    public HomeManager(FortressCore plugin) {
        this.plugin = plugin;
        this.homesFile = new File(plugin.getDataFolder(), "data/homes.yml");
        // A missing file loads as an empty configuration; the first save creates it.
        this.homesConfig = YamlConfiguration.loadConfiguration(homesFile);
    }

    public void setHome(Player player, String name) {
        Location loc = player.getLocation();
        String path = player.getUniqueId() + "." + name;
        homesConfig.set(path + ".world", loc.getWorld().getName());
        homesConfig.set(path + ".x", loc.getX());
        homesConfig.set(path + ".y", loc.getY());
        homesConfig.set(path + ".z", loc.getZ());
        homesConfig.set(path + ".yaw", loc.getYaw());
        homesConfig.set(path + ".pitch", loc.getPitch());
        save();
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Home &e" + name + " &7set."));
    }

    public void teleportHome(Player player, String name) {
        String path = player.getUniqueId() + "." + name;
        if (!homesConfig.contains(path)) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cYou have no home named &e" + name + "&c."));
            return;
        }
        // As with /spawn, the world is looked up by name and the teleport is refused if it is not
        // loaded.
        World world = Bukkit.getWorld(homesConfig.getString(path + ".world"));
        if (world == null) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cThe world of home &e" + name + " &cis not loaded."));
            return;
        }
        Location target = new Location(world, homesConfig.getDouble(path + ".x"), homesConfig.getDouble(path + ".y"),
                homesConfig.getDouble(path + ".z"), (float) homesConfig.getDouble(path + ".yaw"), (float) homesConfig.getDouble(path + ".pitch"));

        // Recorded before the teleport, so /back returns the player to where they stood.
        plugin.getBackManager().recordTeleport(player, player.getLocation());
        player.teleport(target);
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Teleported to home &e" + name + "&7."));
    }

    public void delHome(Player player, String name) {
        String path = player.getUniqueId() + "." + name;
        if (!homesConfig.contains(path)) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cYou have no home named &e" + name + "&c."));
            return;
        }
        homesConfig.set(path, null);
        save();
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Home &e" + name + " &7deleted."));
    }

    /**
     * Returns a new list, empty when the player has no homes.
     */
    public List<String> getHomeList(Player player) {
        ConfigurationSection section = homesConfig.getConfigurationSection(player.getUniqueId().toString());
        return section != null ? new ArrayList<>(section.getKeys(false)) : new ArrayList<>();
    }

    public void save() {
        try {
            homesConfig.save(homesFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save homes.yml: " + e.getMessage());
        }
    }
}
