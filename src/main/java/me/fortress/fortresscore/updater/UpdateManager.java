/*
 * Runs a self-update that takes two restarts. A background task asks ModrinthClient for the newest
 * release that matches the configured game versions and loaders, and compares it with the running
 * version using SemVer. If the release is newer, the task downloads the jar into an update folder,
 * checks its SHA-512 and writes an UpdatePendingState file to the data folder. On the next enable,
 * applyPendingUpdate reads that file, checks the hash again, can back up data first, and then has
 * JarReplacer overwrite the running jar. A further restart loads the new code. The pending-state
 * file is the only state shared between the download path and the apply path.
 */
package me.fortress.fortresscore.updater;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Orchestrates the entire update lifecycle for FortressCore.
 */
public class UpdateManager {

    /**
     * Each helper below is built once in the constructor and shared by every check, download and
     * apply on this instance.
     */
    private final FortressCore plugin;
    private final ModrinthClient modrinthClient;
    private final JarReplacer jarReplacer;
    private final DataBackupManager backupManager;
    private final ConfigMigrator configMigrator;

    /**
     * Stays null until startPeriodicCheck runs, which happens only when the configured interval is
     * positive.
     */
    private BukkitTask periodicCheckTask;

    /**
     * Constructs the UpdateManager with all dependencies.
     *
     * @param plugin the FortressCore plugin instance
     */
    public UpdateManager(FortressCore plugin) {
        // Every helper gets the plugin instance, so all of them resolve paths and config through
        // the same plugin.
        this.plugin = plugin;
        this.modrinthClient = new ModrinthClient(plugin);
        this.jarReplacer = new JarReplacer(plugin);
        this.backupManager = new DataBackupManager(plugin);
        this.configMigrator = new ConfigMigrator(plugin);
    }

    /**
     * Called on plugin enable. Applies pending updates, starts off-thread
     * version check (if enabled), and starts periodic task (if interval > 0).
     */
    public void onEnable() {
        // 1. Check if there's a pending update to apply
        applyPendingUpdate();

        // Config is read only after applyPendingUpdate, so a jar swap and its log lines come
        // before any new check is started.
        FileConfiguration config = plugin.getConfig();

        // 2. Start async check on startup if configured
        if (config.getBoolean("updater.check_on_startup", true)) {
            // Returns at once, because the network lookup runs on an asynchronous task.
            checkForUpdate();
        }

        // 3. Start periodic check task if interval > 0
        int intervalHours = config.getInt("updater.check_interval_hours", 6);
        // A value of zero or less turns off repeated checks; the startup check above is controlled
        // separately.
        if (intervalHours > 0) {
            startPeriodicCheck(intervalHours);
        }
    }

    /**
     * Called on plugin disable. Cancels periodic check task.
     */
    public void onDisable() {
        // Null when periodic checks were disabled, so there is nothing to cancel.
        if (periodicCheckTask != null) {
            periodicCheckTask.cancel();
        }
    }

    /**
     * Check for updates asynchronously via Modrinth API.
     * If newer version is found, download it to update/ directory.
     */
    public void checkForUpdate() {
        // All of the lookup and comparison below runs off the main server thread, so a slow API
        // call does not stall ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // Project id, game versions and loaders are read from the in-memory config on
                    // each run, so a config reload affects the next check.
                    VersionInfo latest = modrinthClient.fetchLatestVersion(
                            plugin.getConfig().getString("updater.modrinth_project_id", "j1c6esmR"),
                            plugin.getConfig().getStringList("updater.game_versions"),
                            plugin.getConfig().getStringList("updater.loaders"));

                    // A null result is treated as a failed lookup: it is logged and nothing else
                    // happens this run.
                    if (latest == null) {
                        plugin.getLogger().warning("[FortressCore] Could not fetch version information from Modrinth");
                        return;
                    }

                    // Compare versions
                    String currentVersion = plugin.getDescription().getVersion();
                    // If either string fails to parse, the exception falls through to the catch
                    // below and is reported as a failed check.
                    SemVer currentSemVer = SemVer.parse(currentVersion);
                    SemVer latestSemVer = SemVer.parse(latest.versionNumber());

                    // Only a strictly newer release triggers notification or download; an equal or
                    // older remote version logs the "latest" message.
                    if (latestSemVer.isNewerThan(currentSemVer)) {
                        // New version found
                        plugin.getLogger().info("[FortressCore] Update found: v" + currentVersion + " → v" + latest.versionNumber());
                        plugin.getLogger().info("  Modrinth: https://modrinth.com/plugin/fortresscore");
                        plugin.getLogger().info("  Auto-downloading... restart to apply.");

                        // Notify owners if enabled
                        if (plugin.getConfig().getBoolean("updater.notify_owners_in_game", true)) {
                            // Runs on this asynchronous task, not on the main thread.
                            notifyOwnersOfUpdate(currentVersion, latest);
                        }

                        // Download if enabled
                        if (plugin.getConfig().getBoolean("updater.auto_download", true)) {
                            // Schedules a separate asynchronous task, so this check task ends
                            // before the download starts.
                            downloadUpdate(latest);
                        }
                    } else {
                        // Current version is latest
                        plugin.getLogger().info("[FortressCore] Running latest version (v" + currentVersion + ") ✓");
                    }

                } catch (Exception e) {
                    // The short message goes to the console as a warning, while the full stack
                    // trace is logged only at FINE level.
                    plugin.getLogger().warning("[FortressCore] Update check failed: " + e.getMessage());
                    plugin.getLogger().log(Level.FINE, "Update check failed", e);
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Download the update file asynchronously.
     *
     * @param versionInfo the version information containing download URL and hash
     */
    public void downloadUpdate(VersionInfo versionInfo) {
        // Download, hash check and writing the pending state all happen in one asynchronous task,
        // in that order, so a state file is written only after a verified download.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // Create update directory if needed
                    File updateDir = new File(plugin.getDataFolder().getParentFile(), "update");
                    // The update folder is created next to the plugin's data folder, in the
                    // directory that holds it.
                    if (!updateDir.exists()) {
                        updateDir.mkdirs();
                    }

                    // Set target file in update/ directory
                    File targetFile = new File(updateDir, "FortressCore-" + versionInfo.versionNumber() + ".jar");

                    // Download JAR with progress callback
                    plugin.getLogger().info("[FC Updater] Downloading v" + versionInfo.versionNumber() + "...");
                    // The expected size is passed with the URL, and the callback receives a
                    // progress value that is logged only when it is a multiple of 25.
                    modrinthClient.downloadJar(
                            versionInfo.downloadUrl(),
                            targetFile.toPath(),
                            versionInfo.fileSize(),
                            progress -> {
                                // Log progress every 25%
                                if (progress.intValue() % 25 == 0) {
                                    // Logging is moved to the main thread. For example, progress
                                    // 50 on a 2,000,000-byte file logs "1000000/2000000 bytes".
                                    Bukkit.getScheduler().runTask(plugin, () ->
                                            plugin.getLogger().info("[FC Updater] Downloading v" + versionInfo.versionNumber() + "... " + progress + "% (" + (progress.intValue() * versionInfo.fileSize() / 100L) + "/" + versionInfo.fileSize() + " bytes)")
                                    );
                                }
                            });

                    // Verify hash
                    if (!jarReplacer.verifyHash(targetFile.toPath(), versionInfo.sha512())) {
                        // On a mismatch the file is deleted and no pending state is written, so
                        // the next enable finds nothing to apply.
                        plugin.getLogger().severe("[FC Updater] Hash verification failed for downloaded file!");
                        targetFile.delete();
                        notifyOwnersOfUpdateFailed("Hash verification failed");
                        return;
                    }

                    plugin.getLogger().info("[FC Updater] Download verified (SHA-512 ✓)");

                    // Get current plugin JAR path
                    String currentJarAbsolutePath;
                    try {
                        // The running jar is located through this class's code source; converting
                        // to a URI first turns escaped characters such as %20 into plain
                        // characters in the path.
                        String jarPath = FortressCore.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                        Path currentJarPath = Paths.get(jarPath);
                        currentJarAbsolutePath = currentJarPath.toAbsolutePath().toString();
                    } catch (Exception e) {
                        // The task stops before any pending state is saved, and the verified jar
                        // stays in the update folder.
                        plugin.getLogger().warning("[UpdateManager] Could not locate current JAR: " + e.getMessage());
                        notifyOwnersOfUpdateFailed("Could not locate current JAR");
                        return;
                    }

                    // Write pending state
                    UpdatePendingState pendingState = new UpdatePendingState(
                            true,
                            versionInfo.versionNumber(),
                            targetFile.getAbsolutePath(),
                            currentJarAbsolutePath,
                            System.currentTimeMillis(),
                            versionInfo.changelog(),
                            versionInfo.sha512(),
                            versionInfo.versionId(),
                            plugin.getDescription().getVersion());
                    // applyPendingUpdate reads this file on the next enable. It stores absolute
                    // paths for both jars, the expected hash, and the version running now, which
                    // is later used to label the backup.
                    pendingState.save(plugin.getDataFolder());

                    // Notify owners of download completion
                    if (plugin.getConfig().getBoolean("updater.notify_owners_in_game", true)) {
                        notifyOwnersOfDownloadComplete(versionInfo.versionNumber());
                    }

                } catch (Exception e) {
                    // Any other error in this task, network or I/O, ends here; no pending state
                    // exists unless save was already reached.
                    plugin.getLogger().severe("[FC Updater] Download failed: " + e.getMessage());
                    plugin.getLogger().log(Level.SEVERE, "Download failed", e);
                    notifyOwnersOfUpdateFailed("Download failed: " + e.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Apply a pending update on startup. Verifies hash, creates backup, replaces
     * JAR in plugins/.
     */
    public void applyPendingUpdate() {
        // Returns null when the state file is missing or has no "pending" key.
        UpdatePendingState pending = UpdatePendingState.load(plugin.getDataFolder());

        // Ordinary starts without a downloaded update return here without doing anything.
        if (pending == null || !pending.isPending()) {
            return;
        }

        plugin.getLogger().info("[FortressCore] Pending update detected. Applying...");

        File stagedFile = new File(pending.getNewJar());
        // A staged jar that has gone missing clears the state, so it is not retried on every
        // start.
        if (!stagedFile.exists()) {
            plugin.getLogger().warning("[FortressCore] Staged update file not found. Clearing pending state.");
            pending.clear(plugin.getDataFolder());
            return;
        }

        // Verify hash of staged file
        if (!jarReplacer.verifyHash(stagedFile.toPath(), pending.getSha512())) {
            // The hash is checked again because the file sat on disk across a restart; it is
            // compared with the hash stored at download time.
            plugin.getLogger().severe("[FortressCore] Hash verification failed for staged update file!");
            stagedFile.delete();
            pending.clear(plugin.getDataFolder());
            notifyOwnersOfUpdateFailed("Hash verification failed for staged file");
            return;
        }

        // Create backup before replacing JAR
        if (plugin.getConfig().getBoolean("updater.backup_before_update", true)) {
            plugin.getLogger().info("[FortressCore] Creating backup before update...");
            // The backup is labelled with the version that was running when the update was
            // downloaded; a null return means the backup failed.
            File backupDir = backupManager.createBackup(pending.getCurrentVersion());
            if (backupDir == null) {
                plugin.getLogger().severe("[FortressCore] Backup failed! Update aborted.");
                notifyOwnersOfUpdateFailed("Backup failed");
                // The pending state and staged jar are kept, so the next start tries the backup
                // and the apply again.
                return;
            }
            plugin.getLogger().info("[FortressCore] Backup created at: " + backupDir.getAbsolutePath());
        }

        // Replace JAR file
        try {
            // Overwrites the jar path recorded at download time. Classes already loaded from the
            // old jar keep running until the next restart.
            jarReplacer.replaceJar(stagedFile.toPath(), new File(pending.getCurrentJar()).toPath());
            plugin.getLogger().info("[FortressCore] Applied v" + pending.getCurrentVersion() + " → v" + pending.getNewVersion() + " ✓");
            plugin.getLogger().info("[FortressCore] Restart once more to load the new version.");

            // Clear pending state
            pending.clear(plugin.getDataFolder());

            // Delete staged file
            stagedFile.delete();

            // Notify owners of successful update
            if (plugin.getConfig().getBoolean("updater.notify_owners_in_game", true)) {
                // A null backup folder appears as "None" in the owner message.
                notifyOwnersOfUpdateApplied(pending.getNewVersion(), backupManager.getLatestBackup());
            }

        } catch (Exception e) {
            // State file and staged jar are left in place on failure, so the next enable repeats
            // the attempt.
            plugin.getLogger().severe("[FortressCore] Failed to apply update: " + e.getMessage());
            plugin.getLogger().log(Level.SEVERE, "Failed to apply update", e);
            notifyOwnersOfUpdateFailed("Failed to apply update: " + e.getMessage());
        }
    }

    /**
     * Cancel a pending update. Deletes the staged JAR and clears pending state.
     */
    public void cancelPendingUpdate() {
        // Unlike apply, this does not check the pending flag; any state file that loads is
        // cleared, along with its staged jar.
        UpdatePendingState pending = UpdatePendingState.load(plugin.getDataFolder());
        if (pending != null) {
            File stagedFile = new File(pending.getNewJar());
            if (stagedFile.exists()) {
                stagedFile.delete();
            }
            pending.clear(plugin.getDataFolder());
            plugin.getLogger().info("[FortressCore] Pending update cancelled.");
        }
    }

    // --- Private Methods ---

    private void startPeriodicCheck(int intervalHours) {
        // Delay and period are both the interval in ticks at 20 per second; for example, 6 hours
        // gives 6 × 3600 × 20 = 432,000 ticks. Each run only schedules another asynchronous check.
        periodicCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkForUpdate();
            }
        }.runTaskTimerAsynchronously(plugin, intervalHours * 60L * 60L * 20L, intervalHours * 60 * 60 * 20L);
    }

    /**
     * The message template comes from config with a built-in default. Placeholders are replaced,
     * and a changelog longer than 150 characters is cut to its first 150 followed by "...".
     */
    private void notifyOwnersOfUpdate(String currentVersion, VersionInfo latestInfo) {
        String rawMessage = plugin.getConfig().getString("messages.update_available",
                "&6[FortressCore] &eNew update available!\n" +
                "&7Current: &c{current} &7→ &aLatest: &a{new}\n" +
                "&7Downloading in background — restart to apply.\n" +
                "&7Changelog: &f{changelog}...\n" +
                "&7Modrinth: &bhttps://modrinth.com/plugin/fortresscore");

        // Replace placeholders
        String message = rawMessage
                .replace("{current}", currentVersion)
                .replace("{new}", latestInfo.versionNumber())
                .replace("{changelog}", latestInfo.changelog().length() > 150
                        ? latestInfo.changelog().substring(0, 150) + "..."
                        : latestInfo.changelog());

        // Send to online owners
        plugin.getOwnerManager().getOwners().forEach(ownerName -> {
            // Owners are stored as names; names that match no player or an offline player are
            // skipped, so nobody is told later.
            Player owner = plugin.getServer().getPlayer(ownerName);
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(TextUtil.toComponent(message));
            }
        });
    }

    /**
     * Same template-and-broadcast pattern, with only the {new} placeholder.
     */
    private void notifyOwnersOfDownloadComplete(String version) {
        String rawMessage = plugin.getConfig().getString("messages.download_complete",
                "&6[FortressCore] &aDownload verified! (SHA-512 ✓)\n" +
                "&7Restart the server to apply &av{new}&7.");

        String message = rawMessage.replace("{new}", version);

        plugin.getOwnerManager().getOwners().forEach(ownerName -> {
            Player owner = plugin.getServer().getPlayer(ownerName);
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(TextUtil.toComponent(message));
            }
        });
    }

    /**
     * Fills in the new version and the backup folder path.
     */
    private void notifyOwnersOfUpdateApplied(String version, File backupDir) {
        String rawMessage = plugin.getConfig().getString("messages.update_applied",
                "&6[FortressCore] &aSuccessfully updated to &2v{new} &a✓\n" +
                "&7Backup: &f{backup}");

        String message = rawMessage
                .replace("{new}", version)
                .replace("{backup}", backupDir != null ? backupDir.getAbsolutePath() : "None");

        plugin.getOwnerManager().getOwners().forEach(ownerName -> {
            Player owner = plugin.getServer().getPlayer(ownerName);
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(TextUtil.toComponent(message));
            }
        });
    }

    /**
     * Used by every abort path in download and apply.
     */
    private void notifyOwnersOfUpdateFailed(String reason) {
        String rawMessage = plugin.getConfig().getString("messages.update_failed",
                "&6[FortressCore] &cUpdate failed: &f{reason}\n" +
                "&7Still running &e{current}&7. Check console for details.");

        // {current} is the version loaded now, which is still the old one after a failure.
        String message = rawMessage
                .replace("{reason}", reason)
                .replace("{current}", plugin.getDescription().getVersion());

        plugin.getOwnerManager().getOwners().forEach(ownerName -> {
            Player owner = plugin.getServer().getPlayer(ownerName);
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(TextUtil.toComponent(message));
            }
        });
    }

    /**
     * Returns true if a pending update is waiting to be applied.
     */
    public boolean isPendingUpdate() {
        // Reads the state file from disk on every call; nothing is cached on this instance.
        UpdatePendingState pending = UpdatePendingState.load(plugin.getDataFolder());
        return pending != null && pending.isPending();
    }

    /**
     * Returns the version string of the pending update, or null if no update pending.
     */
    public String getPendingVersion() {
        // Returns the stored version whenever a state file loads, without checking its pending
        // flag.
        UpdatePendingState pending = UpdatePendingState.load(plugin.getDataFolder());
        return pending != null ? pending.getNewVersion() : null;
    }
}
