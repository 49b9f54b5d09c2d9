package me.fortress.fortresscore.updater;

import java.util.List;

/**
 * Record holding version information fetched from Modrinth API.
 *
 * @param versionNumber the version string
 * @param downloadUrl the download URL for the JAR
 * @param sha512 the SHA-512 hash of the JAR
 * @param filename the filename of the JAR
 * @param fileSize the size of the JAR in bytes
 * @param changelog the version changelog / release notes
 * @param versionId the Modrinth version ID
 * @param gameVersions list of compatible game versions
 * @param loaders list of compatible loaders
 */
public record VersionInfo(
    String versionNumber,
    String downloadUrl,
    String sha512,
    String filename,
    long fileSize,
    String changelog,
    String versionId,
    List<String> gameVersions,
    List<String> loaders
) {}
