package me.fortress.fortresscore.bugreport;

/**
 * All configurable constants for BugReport system.
 * WEBHOOK_URL is the default of the bugreport.webhook_url setting.
 */
public final class BugReportConstants {

    // ─── WEBHOOK ───────────────────────────────────────────────────────────────
    // Default of the bugreport.webhook_url setting in config.yml
    public static final String WEBHOOK_URL =
        "https://discord.com/api/webhooks/YOUR_WEBHOOK_ID/YOUR_WEBHOOK_TOKEN";

    // ─── PLUGIN INFO ───────────────────────────────────────────────────────────
    public static final String PLUGIN_NAME = "FortressCore";
    public static final String PLUGIN_AUTHOR = "example-dev";
    public static final String MODRINTH_URL = "https://modrinth.com/plugin/fortresscore";

    // ─── LIMITS ────────────────────────────────────────────────────────────────
    public static final int MAX_DESCRIPTION_LENGTH = 1000;
    /**
     * Compared against whole epoch seconds, not milliseconds; 300 means a player waits five
     * minutes after a confirm.
     */
    public static final int COOLDOWN_SECONDS = 300; // 5 minutes

    private BugReportConstants() {}
}
