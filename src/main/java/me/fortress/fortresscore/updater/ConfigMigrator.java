package me.fortress.fortresscore.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages the migration of the plugin's {@code config.yml} across plugin updates.
 *
 * <h3>Goal</h3>
 * Whenever the plugin version changes:
 * <ul>
 *     <li>New keys from the new JAR default are added automatically.</li>
 *     <li>User-tuned values for known keys are kept.</li>
 *     <li>Keys removed in the new default are moved to {@code storage/config-legacy.yml}.</li>
 * </ul>
 *
 * <h3>Internal version tracking</h3>
 * The actual plugin version is stored under {@code _plugin_internal_version} in the YAML root.
 * Keys starting with an underscore are treated as internal markers and are never migrated.
 */
public class ConfigMigrator {

    private final FortressCore plugin;

    /** Path within the JAR resources. */
    private static final String CONFIG_RESOURCE = "config.yml";

    /** YAML key inside the local config.yml that holds the current plugin version. */
    private static final String VERSION_KEY = "_plugin_internal_version";

    /**
     * Constructor.
     *
     * @param plugin FortressCore plugin instance
     */
    public ConfigMigrator(FortressCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Run the migration.
     */
    public void migrate() {
        // Any difference from the stored marker triggers a migration, including a downgrade,
        // because the versions are only compared for equality.
        String currentVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), CONFIG_RESOURCE);

        // Scenario 1: no config.yml yet → fresh install
        if (!configFile.exists()) {
            // This writes the JAR copy only because no file exists yet. tagVersion then reloads it
            // from disk to add the marker, so the next start ends at the equality check.
            plugin.saveDefaultConfig();
            tagVersion(currentVersion);
            plugin.getLogger().info("[ConfigMigrator] Fresh config saved (v" + currentVersion + ").");
            return;
        }

        // Scenario 2: read current config (user customizations)
        FileConfiguration userConfig = YamlConfiguration.loadConfiguration(configFile);
        // Configs written without a marker read as "unknown". They migrate once, and all their
        // values are preserved.
        String storedVersion = userConfig.getString(VERSION_KEY, "unknown");

        // Scenario 3: versions match → nothing to do
        if (storedVersion.equals(currentVersion)) {
            plugin.getLogger().fine("[ConfigMigrator] Config matches plugin version v" + currentVersion + ".");
            return;
        }

        // Scenario 4: version changed → migrate
        plugin.getLogger().info("[ConfigMigrator] Plugin changed " + storedVersion + " -> v" + currentVersion + " — migrating...");

        // Extract the default config from the JAR
        FileConfiguration jarDefaults = loadEmbeddedDefaults();
        if (jarDefaults == null) {
            plugin.getLogger().warning("[ConfigMigrator] Cannot read config.yml from JAR. Migration skipped.");
            return;
        }

        int preserved = 0;
        int archived = 0;

        // Walk through current config keys and decide their fate
        for (String key : userConfig.getKeys(true)) {
            // Old underscore markers are neither preserved nor archived. The marker keys are
            // written fresh after the merge.
            if (isInternalKey(key)) continue; // skip internal markers

            // Deep key listing yields section paths as well as leaf paths. Both counters therefore
            // include sections, and a removed section archives its own path plus every nested
            // path.
            Object userValue = userConfig.get(key);
            if (jarDefaults.contains(key)) {
                // Key still exists in the new default → preserve user's value. A section is not
                // copied whole, which would drop its new default keys; its own keys follow.
                if (!(userValue instanceof ConfigurationSection)) jarDefaults.set(key, userValue);
                preserved++;
            } else {
                // Removed/renamed key → archive before discarding
                archiveLegacyKey(key, userValue);
                archived++;
            }
        }

        // Count new keys added by the default
        int newKeys = 0;
        // userConfig is never modified, so it still reflects the file as it was before the merge.
        for (String key : jarDefaults.getKeys(true)) {
            if (!userConfig.contains(key) && !isInternalKey(key)) {
                newKeys++;
            }
        }

        // Stamp internal markers on the merged config
        jarDefaults.set(VERSION_KEY, currentVersion);
        jarDefaults.set("_config_migrated", true);
        // Informational only. Date.toString uses the JVM's default time zone.
        jarDefaults.set("_migration_date", new Date().toString());

        // Save
        try {
            // If this save fails, the stored version stays old and migration repeats on the next
            // start. Archived keys were already written by then.
            jarDefaults.save(configFile);
            plugin.getLogger().info("[ConfigMigrator] Done. New keys: " + newKeys
                    + ", Preserved: " + preserved
                    + ", Archived: " + archived);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[ConfigMigrator] Failed to save migrated config", e);
        }
    }

    /**
     * Extract {@code config.yml} from the plugin JAR.
     *
     * @return Configuration object, or {@code null} on error
     */
    private FileConfiguration loadEmbeddedDefaults() {
        try {
            // Option 1: getResource() if config.yml is at JAR root
            InputStream in = plugin.getResource(CONFIG_RESOURCE);
            if (in != null) {
                // Closes the resource stream once it has been parsed.
                try (in) {
                    FileConfiguration cfg = new YamlConfiguration();
                    cfg.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    return cfg;
                }
            }

            // Option 2: manual JAR traversal
            String jarPath = getClass().getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .getPath();
            // URLDecoder would also turn a '+' into a space, so it is escaped before decoding.
            jarPath = URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8");

            try (JarFile jar = new JarFile(jarPath)) {
                JarEntry entry = jar.getJarEntry(CONFIG_RESOURCE);
                // Returns null here, and migrate then logs a warning and leaves the file
                // untouched.
                if (entry == null) return null;

                try (InputStream jarIn = jar.getInputStream(entry)) {
                    FileConfiguration cfg = new YamlConfiguration();
                    cfg.load(new InputStreamReader(jarIn, StandardCharsets.UTF_8));
                    return cfg;
                }
            }
        } catch (Exception e) {
            // Every parse or I/O failure ends in null. Only the message is logged, not the stack
            // trace.
            plugin.getLogger().log(Level.WARNING, "[ConfigMigrator] Error loading embedded config: " + e.getMessage());
        }
        return null;
    }

    /**
     * Whether a YAML key is part of the internal marker set and must not be migrated.
     */
    private boolean isInternalKey(String key) {
        // Only a leading underscore on the whole path counts. "_x.y" is internal, but "a._b" is
        // not.
        return key.equals(VERSION_KEY) || key.startsWith("_");
    }

    /**
     * Persist the current plugin version into the local config.
     *
     * @param version version to write
     */
    private void tagVersion(String version) {
        try {
            File configFile = new File(plugin.getDataFolder(), CONFIG_RESOURCE);
            // Failure is only logged. An untagged fresh file then reads as "unknown" on the next
            // start and goes through one migration.
            FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set(VERSION_KEY, version);
            config.save(configFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[ConfigMigrator] Failed to tag version", e);
        }
    }

    /**
     * Move a key/value pair from the old config to {@code storage/config-legacy.yml} for reference.
     */
    private void archiveLegacyKey(String key, Object value) {
        try {
            File legacyFile = new File(plugin.getDataFolder(), "storage/config-legacy.yml");
            // Existing archive entries are kept. Archiving the same path again overwrites the
            // earlier value, and each call loads and saves the file separately.
            YamlConfiguration legacy = YamlConfiguration.loadConfiguration(legacyFile);
            legacy.set(key, value);
            legacy.save(legacyFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[ConfigMigrator] Failed to archive legacy key", e);
        }
    }
}
