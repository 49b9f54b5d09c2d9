/*
 * Handles player bug reports in two steps. submitReport checks the text and stores a pending
 * report in pendingReports, with a 30-second deadline in confirmWindows. confirmReport takes that
 * report, gives it the next id, saves the counter and posts a Discord webhook embed on an async
 * thread, while cancelReport throws it away. Both maps are keyed by player UUID and are added to
 * and removed from together. Confirmed reports also set a cooldown in seconds and are kept in a
 * list of the last ten for listReports and showStatus. The async sender writes lastWebhookSuccess,
 * which showStatus reads on the main thread.
 */
package me.fortress.fortresscore.bugreport;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * BugReportManager handles bug report submission, confirmation, and webhook delivery.
 *
 * Flow:
 * 1. /bugreport <description> - preview the report (not sent yet)
 * 2. /bugreport confirm - confirm sends to Discord webhook
 * 3. /bugreport cancel - cancel the pending report
 */
public class BugReportManager {

    /**
     * Supplies the session and owner managers, the config, the logger and the data folder used
     * throughout.
     */
    private final FortressCore plugin;
    /**
     * One client is shared by every send, and its 10-second connect timeout applies to each
     * webhook call.
     */
    private final HttpClient httpClient;

    // Per-player cooldowns: uuid -> lastReportTimestamp
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    // Pending confirm: uuid -> PendingReport
    private final Map<UUID, PendingReport> pendingReports = new ConcurrentHashMap<>();

    // Confirm window: uuid -> expiry timestamp
    private final Map<UUID, Long> confirmWindows = new ConcurrentHashMap<>();

    // Recent reports for owner list
    private final List<RecentReport> recentReports = Collections.synchronizedList(new ArrayList<>());

    // Report counter
    private final AtomicInteger reportCounter;

    // Reports file
    private final File reportsFile;

    // Webhook status
    private volatile boolean lastWebhookSuccess = true;

    /**
     * Kept in step with the 600-tick expiry task in submitReport, since 600 ticks at 20 ticks per
     * second is 30 seconds.
     */
    private static final long CONFIRM_WINDOW_MS = 30_000; // 30 seconds
    /**
     * Renders in UTC for both the embed's Submitted At field and showStatus, so the time shown
     * does not depend on the server's zone.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z").withZone(ZoneId.of("UTC"));

    /**
     * Simple inner class to hold pending report details
     */
    private static class PendingReport {
        /**
         * The expiry task compares PendingReport instances by reference, so each submit makes a
         * fresh object even when the text is the same.
         */
        final String description;
        /**
         * Epoch milliseconds; the deadline is kept separately in confirmWindows.
         */
        final long createdAt;

        PendingReport(String description, long createdAt) {
            this.description = description;
            this.createdAt = createdAt;
        }
    }

    /**
     * Recent report record for display
     */
    public static class RecentReport {
        public final int id;
        public final String playerName;
        public final String description;
        /**
         * Epoch milliseconds, which listReports turns into an age and showStatus formats.
         */
        public final long submittedAt;

        public RecentReport(int id, String playerName, String description, long submittedAt) {
            this.id = id;
            this.playerName = playerName;
            this.description = description;
            this.submittedAt = submittedAt;
        }
    }

    /**
     * reportsFile must be assigned before loadReportCounter runs, because that method reads it to
     * seed the counter.
     */
    public BugReportManager(FortressCore plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build();
        this.reportsFile = new File(plugin.getDataFolder(), "storage/bugreports.yml");
        this.reportCounter = new AtomicInteger(loadReportCounter());
    }

    /**
     * Submit a bug report - shows preview and waits for confirm
     */
    public void submitReport(Player player, String description) {
        // Clean expired pending reports
        cleanExpiredPending();

        // Check if logged in (has a valid session)
        if (!plugin.getSessionManager().hasSession(player.getUniqueId())) {
            // The session check comes first, so a player who is not logged in gets this message
            // even if the text or cooldown would also fail.
            player.sendMessage(TextUtil.toComponent("&cYou must be logged in to submit a bug report."));
            return;
        }

        // Check description length
        if (description.length() < 10) {
            // A nine-character text is rejected here. String length counts UTF-16 units, so some
            // emoji count as two.
            player.sendMessage(TextUtil.toComponent("&cDescription too short. Please describe the bug in more detail."));
            return;
        }

        if (description.length() > BugReportConstants.MAX_DESCRIPTION_LENGTH) {
            player.sendMessage(TextUtil.toComponent("&cDescription too long. Maximum " +
                BugReportConstants.MAX_DESCRIPTION_LENGTH + " characters."));
            return;
        }

        // Check cooldown
        if (isOnCooldown(player.getUniqueId())) {
            // For example, 120 seconds after a confirm this shows 180s.
            long remaining = getRemainingCooldown(player.getUniqueId());
            player.sendMessage(TextUtil.toComponent("&cYou can submit another report in &e" +
                remaining + "s&c."));
            return;
        }

        // Store pending report
        PendingReport pending = new PendingReport(description, System.currentTimeMillis());
        // A second submit replaces the first pending report. The first report's task then finds a
        // different instance and leaves the new one alone.
        pendingReports.put(player.getUniqueId(), pending);
        // Overwriting the deadline as well gives a resubmitted report a full new 30 seconds.
        confirmWindows.put(player.getUniqueId(), System.currentTimeMillis() + CONFIRM_WINDOW_MS);

        // Show preview
        player.sendMessage(TextUtil.toComponent("&6[BugReport] &eYou are about to submit:"));
        player.sendMessage(TextUtil.toComponent("&7" + description));
        player.sendMessage(TextUtil.toComponent("&eType &a/bugreport confirm &eor &c/bugreport cancel&e."));

        // Schedule auto-expiry; a later submit's report is left to its own task.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The identity check stops an older task from removing a newer report. If the clock
            // already shows the deadline passed, hasPendingReport removes both entries itself and
            // returns false, so the entries are gone and no expiry message is sent.
            if (pendingReports.get(player.getUniqueId()) == pending && hasPendingReport(player.getUniqueId())) {
                pendingReports.remove(player.getUniqueId());
                confirmWindows.remove(player.getUniqueId());
                // The player may have left during the 30 seconds, so the message is sent only
                // while they are online.
                if (player.isOnline()) {
                    player.sendMessage(TextUtil.toComponent("&7[BugReport] Confirmation window expired."));
                }
            }
        }, 600L); // 30 seconds
    }

    /**
     * Confirm a pending bug report and send to Discord
     */
    public void confirmReport(Player player) {
        // Clearing expired entries first means a report past its deadline is gone from
        // pendingReports, so the player sees the "No pending" message, not the expiry message
        // below.
        cleanExpiredPending();

        UUID uuid = player.getUniqueId();
        if (!pendingReports.containsKey(uuid)) {
            player.sendMessage(TextUtil.toComponent("&cNo pending bug report to confirm."));
            return;
        }

        Long expiry = confirmWindows.get(uuid);
        // This also covers a pending report that has no deadline entry, which is treated as
        // expired.
        if (expiry == null || System.currentTimeMillis() > expiry) {
            pendingReports.remove(uuid);
            confirmWindows.remove(uuid);
            player.sendMessage(TextUtil.toComponent("&cConfirmation window expired. Please /bugreport again."));
            return;
        }

        // Get pending report
        PendingReport report = pendingReports.remove(uuid);
        // The deadline is removed together with the report so that cleanExpiredPending and the
        // expiry task find nothing left to act on.
        confirmWindows.remove(uuid);

        // The report can be null if another thread removed it between the containsKey check and
        // the remove.
        if (report == null) {
            player.sendMessage(TextUtil.toComponent("&cNo pending bug report to confirm."));
            return;
        }

        // Generate report ID
        int reportId = reportCounter.incrementAndGet();
        // The counter is saved before the send starts, so a failed delivery still uses up its id
        // and ids are not reused after a restart.
        saveReportCounter();

        // Send asynchronously
        // The HTTP call can block for up to 10 s to connect plus 10 s for the response, so it runs
        // off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The Player reference is captured for the async call, and sendWebhook reads its
            // address and name on that thread.
            sendWebhook(player, report.description, reportId);
        });

        // Set cooldown
        cooldowns.put(uuid, System.currentTimeMillis() / 1000);

        // This message does not wait for delivery. If the webhook fails, a separate failure
        // message comes later from sendWebhook.
        player.sendMessage(TextUtil.toComponent("&a[BugReport] Report submitted! Thank you."));

        // Track for owner list
        synchronized (recentReports) {
            // Adding and trimming happen in one synchronized block so that readers never see more
            // than ten entries.
            recentReports.add(new RecentReport(reportId, player.getName(),
                report.description, System.currentTimeMillis()));
            // Keep only last 10
            while (recentReports.size() > 10) {
                // The oldest report is at index 0. With eleven entries, one removal brings the
                // list back to ten.
                recentReports.remove(0);
            }
        }
    }

    /**
     * Cancel a pending bug report
     */
    public void cancelReport(Player player) {
        cleanExpiredPending();

        UUID uuid = player.getUniqueId();
        // Both removals always run, and an entry in either map counts as something to cancel.
        boolean hadPending = pendingReports.remove(uuid) != null;
        boolean hadWindow = confirmWindows.remove(uuid) != null;
        if (!hadPending && !hadWindow) {
            player.sendMessage(TextUtil.toComponent("&7No pending report."));
            return;
        }

        player.sendMessage(TextUtil.toComponent("&7[BugReport] Report cancelled."));
    }

    /**
     * Send the bug report to Discord webhook
     */
    public void sendWebhook(Player player, String description, int reportId) {
        // Any exception, including a bad URL or a network failure, leads to the catch block: the
        // status is marked failed and the player is told.
        try {
            String payload = buildJsonPayload(player, description, reportId);
            String userAgent = "FortressCore/" + plugin.getDescription().getVersion() + " (BugReporter)";

            // The URL is read from config on every send, so a changed bugreport.webhook_url takes
            // effect once the config object holds the new value. URI.create throws on a malformed
            // value, and the catch block handles it.
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfig().getString("bugreport.webhook_url", BugReportConstants.WEBHOOK_URL)))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .timeout(java.time.Duration.ofSeconds(10))
                .build();

            // This blocks the async thread. The request timeout of 10 seconds applies to the
            // response, on top of the client's connect timeout.
            HttpResponse<String> response = httpClient.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            int statusCode = response.statusCode();
            // Discord replies 204 No Content to a webhook post made without wait=true. Only 204
            // counts as success here, so any other code, even a 2xx, takes the error branch.
            if (statusCode == 204) {
                // Success
                lastWebhookSuccess = true;
                plugin.getLogger().info("[BugReport] Report #" + reportId + " sent successfully.");
            } else if (statusCode == 429) {
                // Rate limited
                lastWebhookSuccess = false;
                plugin.getLogger().warning("[BugReport] Webhook failed: Rate limited (429).");
                // The player message is scheduled back onto the main server thread instead of
                // being sent from the HTTP thread.
                Bukkit.getScheduler().runTask(plugin, () ->
                    player.sendMessage(TextUtil.toComponent(
                        "&c[BugReport] Failed to send report (rate limited). " +
                        "Please retry in 1 minute or contact server staff directly.")));
            } else {
                // Other error
                lastWebhookSuccess = false;
                String body = response.body();
                // Only the first 200 characters are logged; a 500-character body appears as its
                // first 200.
                String bodyPreview = body != null ? body.substring(0, Math.min(200, body.length())) : "(no body)";
                plugin.getLogger().warning("[BugReport] Webhook failed: HTTP " +
                    statusCode + " - " + bodyPreview);

                Bukkit.getScheduler().runTask(plugin, () ->
                    player.sendMessage(TextUtil.toComponent(
                        "&c[BugReport] Failed to send report (webhook error). " +
                        "Please contact server staff directly.")));
            }
        } catch (Exception e) {
            // Set before logging so showStatus reports Failed even when the message itself fails.
            lastWebhookSuccess = false;
            plugin.getLogger().log(Level.WARNING,
                "[BugReport] Webhook exception: " + e.getMessage(), e);

            Bukkit.getScheduler().runTask(plugin, () ->
                player.sendMessage(TextUtil.toComponent(
                    "&c[BugReport] Failed to send report (webhook error). " +
                    "Please contact server staff directly.")));
        }
    }

    /**
     * Build the JSON payload for Discord webhook
     */
    private String buildJsonPayload(Player player, String description, int reportId) {
        // Sanitize description for Discord (strip markdown characters)
        String sanitizedDesc = sanitizeForDiscord(description);

        // Escape for JSON
        String jsonDesc = escapeJson(sanitizedDesc);

        // The address can be null, so it is replaced with "unknown", which maskIp passes through
        // unchanged.
        String playerIp = maskIp(player.getAddress() != null ?
            player.getAddress().getAddress().getHostAddress() : "unknown");

        String pluginVersion = plugin.getDescription().getVersion();
        String serverVersion = Bukkit.getServer().getVersion();
        int onlineCount = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        String timestamp = TIMESTAMP_FORMATTER.format(Instant.now());
        // Instant.toString gives the ISO-8601 form that Discord's embed timestamp field takes.
        String isoTimestamp = Instant.now().toString();

        // The JSON is built by hand. Every outside string passes through escapeJson, and the
        // description also goes through sanitizeForDiscord, while the id and player counts are
        // plain numbers.
        return "{" +
            "\"username\":\"FortressCore Bug Reporter\"," +
            "\"embeds\":[{" +
                "\"title\":\"\uD83D\uDC1B New Bug Report\"," +
                "\"color\":16711680," +
                "\"fields\":[" +
                    "{\"name\":\"\uD83D\uDCCB Description\",\"value\":\"" + jsonDesc + "\",\"inline\":false}," +
                    "{\"name\":\"\uD83D\uDC64 Reported By\",\"value\":\"" + escapeJson(player.getName()) + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83C\uDF0D Server IP\",\"value\":\"" + escapeJson(playerIp) + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83D\uDD22 Report ID\",\"value\":\"#" + reportId + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83D\uDCE6 Plugin Version\",\"value\":\"" + escapeJson(pluginVersion) + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83D\uDDA5\uFE0F Server Version\",\"value\":\"" + escapeJson(serverVersion) + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83D\uDC65 Players Online\",\"value\":\"" + onlineCount + "/" + maxPlayers + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83D\uDD50 Submitted At\",\"value\":\"" + timestamp + "\",\"inline\":true}," +
                    "{\"name\":\"\uD83C\uDF10 Modrinth\",\"value\":\"[FortressCore](" + BugReportConstants.MODRINTH_URL + ")\",\"inline\":true}" +
                "],\"footer\":{\"text\":\"FortressCore v" + escapeJson(pluginVersion) + " by _example-dev\"}" +
                ",\"timestamp\":\"" + isoTimestamp + "\"" +
            "}]}";
    }

    /**
     * Check if player is on cooldown
     */
    public boolean isOnCooldown(UUID uuid) {
        Long lastReport = cooldowns.get(uuid);
        if (lastReport == null) return false;

        // Cooldowns are stored in whole seconds. A confirm at second t still blocks at t+299 and
        // allows a new report at t+300.
        long elapsed = (System.currentTimeMillis() / 1000) - lastReport;
        return elapsed < BugReportConstants.COOLDOWN_SECONDS;
    }

    /**
     * Get remaining cooldown in seconds
     */
    public long getRemainingCooldown(UUID uuid) {
        // Checking first means a player with no cooldown gets 0 and the map lookup below is never
        // null.
        if (!isOnCooldown(uuid)) return 0;

        Long lastReport = cooldowns.get(uuid);
        long elapsed = (System.currentTimeMillis() / 1000) - lastReport;
        // For example, an elapsed time of 250 gives 50. The max guard keeps the result from going
        // negative.
        return Math.max(0, BugReportConstants.COOLDOWN_SECONDS - elapsed);
    }

    /**
     * Clean expired pending reports
     */
    public void cleanExpiredPending() {
        long now = System.currentTimeMillis();
        // A deadline exactly equal to now survives, because the check is strictly less than. For
        // each expired deadline, the matching pending report is removed inside the same pass.
        confirmWindows.entrySet().removeIf(entry -> {
            if (entry.getValue() < now) {
                pendingReports.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Load report counter from file
     */
    public int loadReportCounter() {
        // With no file the counter starts at 0, so the first confirmed report gets id 1.
        if (!reportsFile.exists()) return 0;

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(reportsFile);
            // A missing key also gives 0.
            return config.getInt("bugreports.last_report_id", 0);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[BugReport] Failed to load report counter: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Save report counter to file
     */
    public void saveReportCounter() {
        try {
            // The existing file is loaded first so that keys this method does not set are kept
            // when it saves.
            YamlConfiguration config = reportsFile.exists() ?
                YamlConfiguration.loadConfiguration(reportsFile) : new YamlConfiguration();

            config.set("bugreports.last_report_id", reportCounter.get());
            // This mirrors the counter, so it counts confirmations and not successful deliveries.
            config.set("bugreports.total_sent", reportCounter.get());
            // Date.toString uses the JVM's default time zone, unlike the UTC formatter.
            config.set("bugreports.last_sent_at", new java.util.Date().toString());

            config.save(reportsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[BugReport] Failed to save report counter: " + e.getMessage());
        }
    }

    /**
     * List recent reports (owner only)
     */
    public void listReports(Player player) {
        // Listing is limited to players that the owner manager recognises by UUID.
        if (!isOwner(player)) {
            player.sendMessage(TextUtil.toComponent("&cYou do not have permission to do that."));
            return;
        }

        // Holding the list's own lock during the loop stops confirmReport from changing it
        // mid-iteration.
        synchronized (recentReports) {
            if (recentReports.isEmpty()) {
                player.sendMessage(TextUtil.toComponent("&7[BugReport] No reports submitted this session."));
                return;
            }

            player.sendMessage(TextUtil.toComponent("&6&l--- Recent Bug Reports ---"));
            for (RecentReport r : recentReports) {
                // A 50-character text shows as its first 40 characters followed by "...".
                String shortDesc = r.description.length() > 40 ?
                    r.description.substring(0, 40) + "..." : r.description;
                long ago = (System.currentTimeMillis() - r.submittedAt) / 1000;
                // For example, 59 seconds shows as "59s ago", 125 as "2m ago" and 7300 as "2h
                // ago", all rounded down.
                String timeAgo = ago < 60 ? ago + "s ago" : ago < 3600 ? (ago / 60) + "m ago" : (ago / 3600) + "h ago";

                player.sendMessage(TextUtil.toComponent("&7#" + r.id + " | &e" + r.playerName +
                    " &7| &f" + shortDesc + " &7| &e" + timeAgo));
            }
        }
    }

    /**
     * Show bug report status (owner only)
     */
    public void showStatus(Player player) {
        if (!isOwner(player)) {
            player.sendMessage(TextUtil.toComponent("&cYou do not have permission to do that."));
            return;
        }

        // size, isEmpty and get each take the wrapper's lock separately, without one block around
        // them.
        int totalSession = recentReports.size();
        String lastTime = "Never";
        if (!recentReports.isEmpty()) {
            // The last element is the newest, because confirmReport appends and trims from the
            // front.
            long last = recentReports.get(recentReports.size() - 1).submittedAt;
            lastTime = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(last));
        }

        player.sendMessage(TextUtil.toComponent("&6&l--- Bug Report Status ---"));
        player.sendMessage(TextUtil.toComponent("&7Total reports this session: &e" + totalSession));
        player.sendMessage(TextUtil.toComponent("&7Last report: &e" + lastTime));
        player.sendMessage(TextUtil.toComponent("&7Webhook status: &e" + (lastWebhookSuccess ? "&aOK" : "&cFailed")));
        // This counts every entry in the map, including ones whose 300 seconds have passed, since
        // entries are only ever added.
        player.sendMessage(TextUtil.toComponent("&7Cooldowns active: &e" + cooldowns.size()));
    }

    // ─── HELPER METHODS ───────────────────────────────────────────────────────

    private boolean isOwner(Player player) {
        return plugin.getOwnerManager().isOwner(player.getUniqueId());
    }

    /**
     * Besides answering, this removes an expired report from both maps.
     */
    private boolean hasPendingReport(UUID uuid) {
        Long expiry = confirmWindows.get(uuid);
        if (expiry == null) return false;

        if (System.currentTimeMillis() > expiry) {
            pendingReports.remove(uuid);
            confirmWindows.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Each listed character is removed wherever it appears, so a*b_c becomes abc.
     */
    private String sanitizeForDiscord(String input) {
        // Remove Discord markdown that could break embeds
        return input
            .replace("*", "")
            .replace("_", "")
            .replace("`", "")
            .replace("~", "")
            .replace("|", "")
            .replace(">", "");
    }

    /**
     * Only the quote, the backslash, newline, carriage return and tab are escaped. Every other
     * character is copied as it is.
     */
    private String escapeJson(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private String maskIp(String ip) {
        if (ip == null || ip.isEmpty() || ip.equals("unknown")) return "unknown";
        // The dot is escaped because split takes a regex. An IPv4 address a.b.c.d becomes a.b.x.x.
        String[] parts = ip.split("\\.");
        if (parts.length == 4) {
            return parts[0] + "." + parts[1] + ".x.x";
        }
        // IPv6 keeps its first two groups the same way.
        parts = ip.split(":");
        // An address with at least two colons keeps its first two groups. An empty group from "::"
        // can be one of them, and the rest is always written as six x groups.
        if (parts.length > 2) {
            return parts[0] + ":" + parts[1] + ":x:x:x:x:x:x";
        }
        // Anything that is neither is returned unchanged.
        return ip;
    }
}
