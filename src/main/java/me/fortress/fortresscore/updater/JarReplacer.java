package me.fortress.fortresscore.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import me.fortress.fortresscore.FortressCore;

/**
 * Replaces the current plugin JAR with a verified staged file.
 * Handles SHA-512 integrity checking and file system operations.
 */
public class JarReplacer {

    private final FortressCore plugin;

    /**
     * Constructor.
     *
     * @param plugin FortressCore plugin instance
     */
    public JarReplacer(FortressCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Verify that a file's SHA-512 hash matches the expected value.
     *
     * @param filePath  path to the JAR file
     * @param expectedSha512 expected SHA-512 hash (hex string)
     * @return {@code true} if hash matches, {@code false} otherwise
     */
    public boolean verifyHash(Path filePath, String expectedSha512) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            try (InputStream is = Files.newInputStream(filePath)) {
                // Hashed in 8 KiB blocks, so the whole JAR is never held in memory.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            byte[] hashBytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking turns the signed byte into 0–255; for example, -1 becomes "ff". Single
                // digits are padded, so 10 becomes "0a", and 64 bytes give 128 hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            // expectedSha512 must not be null, since a NullPointerException here is not among the
            // caught exceptions.
            return expectedSha512.equalsIgnoreCase(hexString.toString());
        } catch (NoSuchAlgorithmException e) {
            plugin.getLogger().severe("[JarReplacer] SHA-512 algorithm not available: " + e.getMessage());
            return false;
        } catch (IOException e) {
            plugin.getLogger().warning("[JarReplacer] Failed to read file for hash verification: " + e.getMessage());
            return false;
        }
    }

    /**
     * Replace the current JAR file with the staged one by copying it over.
     *
     * @param stagedPath  path to the staged JAR file
     * @param targetPath  path to the current JAR file to replace
     * @throws IOException if replacement fails
     */
    public void replaceJar(Path stagedPath, Path targetPath) throws IOException {
        // Ensure parent directory exists
        Files.createDirectories(targetPath.getParent());
        
        // Copy staged file to target location
        Files.copy(stagedPath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Get the path to the current plugin JAR file.
     *
     * @return path to current JAR, or {@code null} if cannot be determined
     */
    public Path locateCurrentJar() {
        try {
            // toURI().getPath() is already percent-decoded, so a '+' or '%' in it is kept as it is.
            String jarPath = FortressCore.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            Path path = Paths.get(jarPath);
            // A directory code source means classes were loaded from a build output folder. Null
            // tells the caller there is no JAR to replace.
            if (Files.isDirectory(path)) {
                // Running from IDE, JAR not yet built
                plugin.getLogger().warning("[JarReplacer] Running from IDE classpath, cannot update JAR automatically.");
                return null;
            }
            return path;
        } catch (Exception e) {
            // Any failure, including a missing code source, yields null with only the message
            // logged.
            plugin.getLogger().warning("[JarReplacer] Could not locate current JAR: " + e.getMessage());
            return null;
        }
    }
}
