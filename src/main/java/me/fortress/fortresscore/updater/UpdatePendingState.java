package me.fortress.fortresscore.updater;

import java.io.File;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * POJO class for the pending update state file (update-pending.yml).
 * Holds all information about an update that has been downloaded but not yet applied.
 */
public class UpdatePendingState {

    /**
     * The fields never change after construction. The state moves on only by saving a new file or
     * deleting it with clear.
     */
    private final boolean pending;
    private final String newVersion;
    private final String newJar;           // full path to the downloaded JAR in update/
    private final String currentJar;       // full path to the current plugin JAR in plugins/
    private final long downloadedAt;       // epoch millis
    private final String changelog;
    private final String sha512;
    private final String modrinthId;
    private final String currentVersion;

    /**
     * Constructs a new UpdatePendingState.
     */
    public UpdatePendingState(boolean pending, String newVersion, String newJar, String currentJar,
                              long downloadedAt, String changelog, String sha512, String modrinthId, String currentVersion) {
        this.pending = pending;
        this.newVersion = newVersion;
        this.newJar = newJar;
        this.currentJar = currentJar;
        this.downloadedAt = downloadedAt;
        this.changelog = changelog;
        this.sha512 = sha512;
        this.modrinthId = modrinthId;
        this.currentVersion = currentVersion;
    }

    // --- Getters ---

    /**
     * Returns whether an update is pending.
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * Returns the new version number.
     */
    public String getNewVersion() {
        return newVersion;
    }

    /**
     * Returns the path to the staged JAR file.
     */
    public String getNewJar() {
        return newJar;
    }

    /**
     * Returns the path to the current plugin JAR file.
     */
    public String getCurrentJar() {
        return currentJar;
    }

    /**
     * Returns the timestamp when the update was downloaded (millis since epoch).
     */
    public long getDownloadedAt() {
        return downloadedAt;
    }

    /**
     * Returns the changelog for the new version.
     */
    public String getChangelog() {
        return changelog;
    }

    /**
     * Returns the SHA-512 hash of the new JAR.
     */
    public String getSha512() {
        return sha512;
    }

    /**
     * Returns the Modrinth version ID.
     */
    public String getModrinthId() {
        return modrinthId;
    }

    /**
     * Returns the current plugin version at the time the update was downloaded.
     */
    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Saves this state to dataFolder/update-pending.yml.
     *
     * @param dataFolder the plugin data folder
     */
    public void save(File dataFolder) {
        // Every save overwrites the whole file with all nine keys. The key names must match the
        // ones read in load.
        File file = new File(dataFolder, "update-pending.yml");
        YamlConfiguration config = new YamlConfiguration();

        config.set("pending", pending);
        config.set("new_version", newVersion);
        config.set("new_jar", newJar);
        config.set("current_jar", currentJar);
        config.set("downloaded_at", downloadedAt);
        config.set("changelog", changelog);
        config.set("sha512", sha512);
        config.set("modrinth_id", modrinthId);
        config.set("current_version", currentVersion);

        try {
            // Errors are only logged, not thrown, so a caller cannot tell whether the file was
            // written. An unwritten file means no update is applied on the next start.
            config.save(file);
        } catch (Exception e) {
            FortressCore.getInstance().getLogger().warning(
                    "[UpdatePendingState] Failed to save pending state: " + e.getMessage());
        }
    }

    /**
     * Loads an UpdatePendingState from dataFolder/update-pending.yml.
     *
     * @param dataFolder the plugin data folder
     * @return UpdatePendingState object or null if the file doesn't exist or has no pending entry
     */
    public static UpdatePendingState load(File dataFolder) {
        File file = new File(dataFolder, "update-pending.yml");
        if (!file.exists()) {
            return null;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // A file without the pending key counts as no state at all. Other missing keys come back
        // as null strings, or 0 for downloaded_at.
        if (!config.contains("pending")) {
            return null;
        }

        boolean pending = config.getBoolean("pending");
        String newVersion = config.getString("new_version");
        String newJar = config.getString("new_jar");
        String currentJar = config.getString("current_jar");
        long downloadedAt = config.getLong("downloaded_at");
        String changelog = config.getString("changelog");
        String sha512 = config.getString("sha512");
        String modrinthId = config.getString("modrinth_id");
        String currentVersion = config.getString("current_version");

        return new UpdatePendingState(pending, newVersion, newJar, currentJar,
                downloadedAt, changelog, sha512, modrinthId, currentVersion);
    }

    /**
     * Deletes the pending state file.
     *
     * @param dataFolder the plugin data folder
     */
    public void clear(File dataFolder) {
        File file = new File(dataFolder, "update-pending.yml");
        if (file.exists()) {
            // clear only removes the file, and the instance keeps its values. After the file is
            // deleted, load returns null.
            file.delete();
        }
    }
}
