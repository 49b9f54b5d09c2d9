package me.fortress.fortresscore.updater;

/**
 * A version number of the form MAJOR.MINOR.PATCH with an optional "-pre-release" part, as
 * plugin.yml and Modrinth's version_number give it. Precedence follows Semantic Versioning 2.0.0:
 * a pre-release ranks below its release, so 1.2.0-beta.2 is older than 1.2.0.
 */
public final class SemVer {

    private final int major;
    private final int minor;
    private final int patch;
    /** Dot-separated pre-release identifiers; empty for a release. */
    private final String[] preRelease;

    private SemVer(int major, int minor, int patch, String[] preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
    }

    /**
     * Throws on anything that is not MAJOR.MINOR.PATCH[-pre-release]; UpdateManager reports that
     * as a failed check.
     */
    public static SemVer parse(String version) {
        String trimmed = version.trim();
        int dash = trimmed.indexOf('-');
        String core = dash >= 0 ? trimmed.substring(0, dash) : trimmed;
        String[] parts = core.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a MAJOR.MINOR.PATCH version: " + version);
        }
        String[] preRelease = dash >= 0 ? trimmed.substring(dash + 1).split("\\.") : new String[0];
        return new SemVer(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), preRelease);
    }

    /**
     * True only if this version is strictly newer; an equal version gives false.
     */
    public boolean isNewerThan(SemVer other) {
        if (major != other.major) return major > other.major;
        if (minor != other.minor) return minor > other.minor;
        if (patch != other.patch) return patch > other.patch;
        // Same core: a release outranks any of its pre-releases.
        if (preRelease.length == 0 || other.preRelease.length == 0) {
            return preRelease.length == 0 && other.preRelease.length > 0;
        }
        for (int i = 0; i < Math.min(preRelease.length, other.preRelease.length); i++) {
            int cmp = compareIdentifiers(preRelease[i], other.preRelease[i]);
            if (cmp != 0) return cmp > 0;
        }
        // All shared identifiers equal: the longer list is newer, so beta.1 is newer than beta.
        return preRelease.length > other.preRelease.length;
    }

    /**
     * Numeric identifiers compare as numbers and rank below alphanumeric ones, which compare in
     * ASCII order.
     */
    private static int compareIdentifiers(String a, String b) {
        boolean aNumeric = a.matches("\\d+");
        boolean bNumeric = b.matches("\\d+");
        if (aNumeric && bNumeric) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (aNumeric != bNumeric) return aNumeric ? -1 : 1;
        return a.compareTo(b);
    }
}
