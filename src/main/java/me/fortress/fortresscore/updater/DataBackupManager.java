package me.fortress.fortresscore.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;

import me.fortress.fortresscore.FortressCore;

/**
 * Copies the plugin's data folder into backups/<version>_<timestamp>/ before an update is
 * applied. Each backup is one subdirectory of backups/, which is what /fc update status counts.
 */
public class DataBackupManager {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final FortressCore plugin;

    public DataBackupManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies every file and folder of the data folder except backups/ itself. Returns the new
     * backup folder, or null if the copy failed.
     */
    public File createBackup(String version) {
        Path dataDir = plugin.getDataFolder().getAbsoluteFile().toPath();
        Path backupsDir = dataDir.resolve("backups");
        Path backupDir = backupsDir.resolve(version + "_" + LocalDateTime.now().format(TIMESTAMP));
        try {
            Files.walkFileTree(dataDir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (dir.equals(backupsDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    Files.createDirectories(backupDir.resolve(dataDir.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, backupDir.resolve(dataDir.relativize(file)));
                    return FileVisitResult.CONTINUE;
                }
            });
            return backupDir.toFile();
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[FC Updater] Backup failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The most recently modified subdirectory of backups/, or null when there is none.
     */
    public File getLatestBackup() {
        File[] backups = new File(plugin.getDataFolder(), "backups").listFiles(File::isDirectory);
        if (backups == null || backups.length == 0) {
            return null;
        }
        return Arrays.stream(backups).max(Comparator.comparingLong(File::lastModified)).orElse(null);
    }
}
