/*
 * Tests the updater against a local web server that serves a version listing and jars from the
 * test folder. A check or download finds a newer jar, verifies its SHA-512 hash and stages it
 * under plugins/update with a state file. The next start backs up the data and replaces the
 * running jar. Tampering at download time or before the restart must leave nothing staged, and
 * cancel must drop a staged update.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class UpdaterTest extends PluginTest {

    @Override
    protected void configure(YamlConfiguration config) {
        // Runs before the first start, so the updater reads its listing from the local server's
        // /v2 path; asking for the address also starts that server.
        config.set("updater.api_url", webUrl("/v2"));
    }

    /** A small jar in the stand-in registry under the given version. */
    private File registryJar(String version, String content) throws Exception {
        // The file name carries the version the updater compares against the running one.
        File jar = new File(folder, "web/registry/FortressCore-" + version + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The single entry's content makes jars of different versions differ in bytes.
            out.putNextEntry(new ZipEntry("version.txt"));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private void waitForOutput(String text) throws InterruptedException {
        // Polls every 100 ms up to 100 times, about ten seconds, because the check finishes after
        // run has returned.
        for (int i = 0; i < 100 && !server.output().contains(text); i++) Thread.sleep(100);
        assertTrue(server.output().contains(text), server.output());
    }

    private File staged(String version) {
        return new File(folder, "plugins/update/FortressCore-" + version + ".jar");
    }

    private void ownerAlice() {
        player("Alice");
        run("console owner add Alice");
    }

    @Test
    void checkDownloadsVerifiedJarAndNextStartBacksUpAndReplacesTheRunningJar() throws Exception {
        File newJar = registryJar("1.1.0", "new");
        ownerAlice();

        assertTrue(run("Alice /fc update check").contains("Checking for updates..."));
        waitForOutput("Restart the server to apply v1.1.0.");
        String out = server.output();
        // The running version is 1.0.0, so the 1.1.0 jar counts as newer.
        assertTrue(out.contains("Update found: v1.0.0 → v1.1.0"), out);
        assertTrue(out.contains("[Alice] [FortressCore] New update available!"), out);
        assertTrue(out.contains("Download verified (SHA-512 ✓)"), out);
        // The staged file must equal the registry jar byte for byte.
        assertArrayEquals(Files.readAllBytes(newJar.toPath()), Files.readAllBytes(staged("1.1.0").toPath()));
        String status = run("Alice /fc update status", "Alice /fc update download");
        // Status lists the pending version and its file, and a second download is refused while
        // one is staged.
        assertTrue(status.contains("Pending update: 1.1.0 (AVAILABLE)"), status);
        assertTrue(status.contains("- FortressCore-1.1.0.jar"), status);
        assertTrue(status.contains("An update is already staged."), status);

        // The updater records as the running jar where FortressCore.class was loaded from. Inside
        // this test JVM that is the build's classes folder, not a jar: the next start backs up the
        // data, fails to copy over the folder and keeps the update pending for another try.
        File pendingFile = dataFile("update-pending.yml");
        YamlConfiguration pending = YamlConfiguration.loadConfiguration(pendingFile);
        // current_jar holds a path, which here names a folder.
        File classes = new File(pending.getString("current_jar"));
        assertTrue(classes.isDirectory(), classes.getPath());
        restart();
        assertTrue(server.output().contains("Failed to apply update"), server.output());
        // A failed apply keeps the state file, the staged jar and the folder, so the next start
        // tries again.
        assertTrue(pendingFile.exists() && staged("1.1.0").exists() && classes.isDirectory());

        // On a real server it is the plug-in jar in plugins/: point the state there and restart.
        File runningJar = new File(folder, "plugins/FortressCore-1.0.0.jar");
        Files.writeString(runningJar.toPath(), "old jar");
        pending.set("current_jar", runningJar.getAbsolutePath());
        pending.save(pendingFile);
        restart();
        assertTrue(server.output().contains("Applied v1.0.0 → v1.1.0"), server.output());
        // The running jar now holds the new jar's bytes.
        assertArrayEquals(Files.readAllBytes(newJar.toPath()), Files.readAllBytes(runningJar.toPath()));
        // A successful apply clears the state file and the staged jar.
        assertFalse(pendingFile.exists() || staged("1.1.0").exists());
        File[] backups = dataFile("backups").listFiles(File::isDirectory);
        // Two backups, one from the failed start and one from this start; each is named after the
        // old version and holds config.yml.
        assertEquals(2, backups.length);
        for (File backup : backups) {
            assertTrue(backup.getName().startsWith("1.0.0_"), backup.getName());
            assertTrue(new File(backup, "config.yml").isFile(), backup.getPath());
        }
        status = run("console fc update status");
        assertTrue(status.contains("Pending update: None") && status.contains("Backup count: 2"), status);
    }

    @Test
    void noNewerVersionInTheRegistryMeansUpToDate() throws Exception {
        // Only an equal and an older version are listed.
        registryJar("1.0.0", "same");
        registryJar("0.9.0", "older");
        run("console fc update check");
        waitForOutput("Running latest version (v1.0.0)");
        assertFalse(server.output().contains("Update found"), server.output());
        assertFalse(dataFile("update-pending.yml").exists());
        // Nothing is staged, not even the update folder.
        assertFalse(new File(folder, "plugins/update").exists());
    }

    @Test
    void wrongHashIsRefusedAtDownloadAndAtTheNextStart() throws Exception {
        File newJar = registryJar("1.1.0", "new");
        ownerAlice();

        // The listing gave the hash of the jar as it was; its bytes change (same size) just before
        // the download starts, so the downloaded file no longer matches that hash.
        Handler tamper = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // java.util.logging calls handlers on the thread that logs, so the jar is changed
                // before the updater goes on to fetch it.
                if (r.getMessage().equals("[FC Updater] Downloading v1.1.0...")) {
                    try {
                        byte[] bytes = Files.readAllBytes(newJar.toPath());
                        // Flipping the lowest bit of the middle byte keeps the size but changes
                        // the content; for a 400-byte jar that is byte 200.
                        bytes[bytes.length / 2] ^= 1;
                        Files.write(newJar.toPath(), bytes);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        FortressCore.getInstance().getLogger().addHandler(tamper);
        run("Alice /fc update download");
        waitForOutput("[Alice] [FortressCore] Update failed: Hash verification failed");
        // Removed so that the second download below is left untouched.
        FortressCore.getInstance().getLogger().removeHandler(tamper);
        assertTrue(server.output().contains("Hash verification failed for downloaded file!"));
        // A hash failure at download leaves neither the state file nor a staged jar.
        assertFalse(dataFile("update-pending.yml").exists() || staged("1.1.0").exists());

        // A good download whose staged file is altered before the restart is not applied.
        run("Alice /fc update download");
        waitForOutput("Restart the server to apply v1.1.0.");
        byte[] bytes = Files.readAllBytes(staged("1.1.0").toPath());
        // The staged copy is altered after it passed its download check.
        bytes[0] ^= 1;
        Files.write(staged("1.1.0").toPath(), bytes);
        restart();
        assertTrue(server.output().contains("Hash verification failed for staged update file!"), server.output());
        assertFalse(dataFile("update-pending.yml").exists() || staged("1.1.0").exists());
        // No backups exist, so the staged file's hash is checked before any backup is made.
        assertEquals(0, dataFile("backups").listFiles(File::isDirectory).length);
    }

    @Test
    void cancelDropsTheStagedUpdate() throws Exception {
        registryJar("1.1.0", "new");
        run("console fc update download");
        waitForOutput("Download verified");
        // Cancel drops the staged update, so status shows none and apply has nothing to apply.
        String out = run("console fc update cancel", "console fc update status", "console fc update apply");
        assertTrue(out.contains("Pending update: None"), out);
        assertTrue(out.contains("No pending update to apply."), out);
        assertFalse(dataFile("update-pending.yml").exists() || staged("1.1.0").exists());
    }
}
