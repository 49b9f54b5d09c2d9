// Stand-in for the game server's API (org.bukkit.plugin.java): the base class of a plug-in.
// Data folder plugins/<name>/, config.yml with the jar's copy as defaults, resources from the plug-in's jar or class path.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.server.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private static volatile Object[] pending;

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final ClassLoader classLoader;
    private final File configFile;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration newConfig;

    /** Stand-in: the server's loader hands these over right before it calls the plug-in's constructor. */
    public static void prepare(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader loader) {
        pending = new Object[]{server, description, dataFolder, file, loader};
    }

    protected JavaPlugin() {
        Object[] p = pending;
        // Where Bukkit requires the plug-in's class to come from its plug-in class loader, this
        // stub requires a prior prepare call instead, and each prepare serves only one
        // construction because the slot is cleared.
        if (p == null) throw new IllegalStateException("JavaPlugin requires the stand-in server's plug-in loader");
        pending = null;
        server = (Server) p[0];
        description = (PluginDescriptionFile) p[1];
        dataFolder = (File) p[2];
        file = (File) p[3];
        classLoader = (ClassLoader) p[4];
        configFile = new File(dataFolder, "config.yml");
        logger = StandInServer.get().newLogger(description.getName());
    }

    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }

    /** Stand-in: called by the server's plug-in manager; runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    public PluginCommand getCommand(String name) {
        PluginCommand cmd = server.getPluginCommand(name.toLowerCase());
        // The plug-in-prefixed name is tried only when the plain name finds nothing; Bukkit also
        // tries it when the plain name belongs to another plug-in, while in that case this stub
        // returns null.
        if (cmd == null) cmd = server.getPluginCommand(getName().toLowerCase() + ":" + name.toLowerCase());
        return cmd != null && cmd.getPlugin() == this ? cmd : null;
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                    + (file != null ? file : "the class path"));
        }
        File out = new File(dataFolder, resourcePath);
        out.getParentFile().mkdirs();
        try (in) {
            if (!out.exists() || replace) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url;
            if (file != null) {
                try (java.util.jar.JarFile jar = new java.util.jar.JarFile(file)) {
                    if (jar.getEntry(filename) == null) return null;
                }
                url = new URL("jar:" + file.toURI() + "!/" + filename);
            } else {
                url = classLoader.getResource(filename);
                if (url == null) return null;
            }
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() { return description.getFullName(); }
}
