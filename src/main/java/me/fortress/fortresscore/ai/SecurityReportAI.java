/*
 * Counts security events since the start of a period and turns them into an AI summary report on a
 * repeating async timer, or whenever generateReport is called. The record hooks and resetStats are
 * the only writers of the counters and the distinct-IP set. generateReport adds watchlist and ban
 * totals and sends the stats to the AI manager. A parsed reply becomes a chat display kept for
 * showLastReport, a YAML file in security-reports and an optional owner broadcast, and then the
 * stats reset to start a new period. shutdown cancels the timer.
 */
package me.fortress.fortresscore.ai;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.JsonArray;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class SecurityReportAI {

    private final FortressCore plugin;
    private final GeminiAIManager aiManager;
    private final AIActionExecutor executor;
    private final File reportsDir;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * Uses no colons, so the timestamp is usable in file names.
     */
    private final DateTimeFormatter fileFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneId.systemDefault());

    // In-memory stats tracked since last report
    private final AtomicInteger totalJoins = new AtomicInteger(0);
    private final AtomicInteger vpnDetections = new AtomicInteger(0);
    private final AtomicInteger loginFailures = new AtomicInteger(0);
    private final AtomicInteger tempBansIssued = new AtomicInteger(0);
    private final AtomicInteger chatActions = new AtomicInteger(0);
    /**
     * Holds distinct IP strings; its size is reported as unique_ips, and repeat joins from one IP
     * add nothing.
     */
    private final Set<String> seenIps = ConcurrentHashMap.newKeySet();
    /**
     * Epoch seconds for the start of the current period; resetStats moves it to the report's end
     * time.
     */
    private volatile long periodStart = Instant.now().getEpochSecond();

    /**
     * Written by the reply callback and read by showLastReport, so it is volatile; it stays null
     * until a reply is parsed.
     */
    private volatile String lastReport = null;
    /**
     * Stays null when reports are disabled at construction.
     */
    private BukkitTask scheduledTask = null;

    public SecurityReportAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.executor = executor;
        this.reportsDir = new File(plugin.getDataFolder(), "security-reports");
        if (!reportsDir.exists()) reportsDir.mkdirs();
        // The timer starts here, and its settings are read only once.
        scheduleReport();
    }

    private void scheduleReport() {
        if (!plugin.getConfig().getBoolean("ai.reports.enabled", true)) return;
        int intervalHours = plugin.getConfig().getInt("ai.reports.interval_hours", 6);
        // 20 ticks per second, so the default of 6 hours gives 432,000 ticks. The first run comes
        // after one full interval, not at startup.
        long intervalTicks = 20L * 60 * 60 * intervalHours;
        scheduledTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::generateReport, intervalTicks, intervalTicks);
    }

    public void generateReport() {
        // Checked on every run, so turning either switch off stops reports without cancelling the
        // timer.
        if (!aiManager.isEnabled() || !plugin.getConfig().getBoolean("ai.reports.enabled", true)) return;

        // The same now supplies the period end, the file name timestamp and the next periodStart.
        long now = Instant.now().getEpochSecond();
        String startStr = formatter.format(Instant.ofEpochSecond(periodStart));
        String endStr = formatter.format(Instant.ofEpochSecond(now));

        int watchlisted = plugin.getWatchlistAI().getWatchlistSize();
        // Every value is numeric, so plain concatenation yields valid JSON without escaping.
        String statsJson = "{\"total_joins\":" + totalJoins.get()
                + ",\"unique_ips\":" + seenIps.size()
                + ",\"vpn_detections\":" + vpnDetections.get()
                + ",\"login_failures\":" + loginFailures.get()
                + ",\"temp_bans_issued\":" + tempBansIssued.get()
                + ",\"chat_mod_actions\":" + chatActions.get()
                + ",\"watchlisted_players\":" + watchlisted
                + ",\"active_bans\":" + plugin.getBanManager().getActiveBanCount()
                + "}";

        String prompt = "Generate a concise Minecraft server security summary report. "
                + "Period: " + startStr + " to " + endStr + " "
                + "Stats: " + statsJson + " "
                + "Identify: unusual patterns, spikes, trends, recommendations. "
                + "Respond ONLY with valid JSON: {\"summary\": \"2-3 sentence overview\", "
                + "\"top_threats\": [\"list\"], \"recommendations\": [\"list\"], "
                + "\"threat_trend\": \"improving|stable|worsening\"}";

        // The failure callback is empty, so on error the stats, the period and lastReport stay as
        // they were.
        aiManager.sendPrompt("security_report", prompt, response -> {
            JsonObject json = aiManager.parseJSON(response);
            // An unparseable reply saves nothing and skips resetStats, so the next report covers
            // the longer period.
            if (json == null) return;

            String summary = getStr(json, "summary", "No summary available.");
            String trend = getStr(json, "threat_trend", "stable");

            StringBuilder topThreats = new StringBuilder();
            JsonElement threatsEl = json.get("top_threats");
            if (threatsEl != null && threatsEl.isJsonArray()) {
                JsonArray arr = threatsEl.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    // Each item gets "- ", and items are separated by a newline and two spaces, so
                    // ["a","b"] becomes "- a\n  - b".
                    if (i > 0) topThreats.append("\n  ");
                    topThreats.append("- ").append(arr.get(i).getAsString());
                }
            }

            StringBuilder recs = new StringBuilder();
            JsonElement recsEl = json.get("recommendations");
            if (recsEl != null && recsEl.isJsonArray()) {
                JsonArray arr = recsEl.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    if (i > 0) recs.append("\n  ");
                    recs.append("- ").append(arr.get(i).getAsString());
                }
            }

            // Build report YAML content
            String reportYaml = buildReportYaml(summary, trend, topThreats.toString(), recs.toString(),
                    startStr, endStr, statsJson);

            lastReport = buildReportDisplay(summary, trend, topThreats.toString(), recs.toString(), startStr, endStr);

            // Save file
            String fileName = "report_" + fileFormatter.format(Instant.ofEpochSecond(now)) + ".yml";
            saveReport(fileName, reportYaml);

            // Notify online owners
            if (plugin.getConfig().getBoolean("ai.reports.notify_owners", true)) {
                // The captured strings are passed on because broadcastReport runs later, on
                // whatever thread runOnMain uses.
                executor.runOnMain(() -> broadcastReport(summary, trend, topThreats.toString(), recs.toString(), startStr, endStr));
            }

            // Reset stats after generating report
            resetStats(now);

            plugin.getAuditLogger().log("AI_SECURITY_REPORT", "system",
                    "Generated report. Trend=" + trend + ". Saved to " + fileName);
        }, () -> {});
    }

    private void broadcastReport(String summary, String trend, String threats,
                                  String recs, String start, String end) {
        // Unknown trend values fall back to yellow.
        String trendColor = switch (trend.toLowerCase()) {
            case "improving" -> "&a";
            case "worsening" -> "&c";
            default -> "&e";
        };
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only players the owner manager recognizes receive the report; everyone else gets
            // nothing.
            if (plugin.getOwnerManager().isOwner(p.getUniqueId())) {
                p.sendMessage(TextUtil.toComponent("&6&l===== AI Security Report ====="));
                p.sendMessage(TextUtil.toComponent("&7Period: &e" + start + " &7to &e" + end));
                p.sendMessage(TextUtil.toComponent("&7Trend: " + trendColor + trend.toUpperCase()));
                p.sendMessage(TextUtil.toComponent("&7Summary: &f" + summary));
                if (!threats.isEmpty()) {
                    p.sendMessage(TextUtil.toComponent("&cTop Threats:"));
                    // The multi-line threat list goes in one message, with its color code only on
                    // the first line.
                    p.sendMessage(TextUtil.toComponent("&7" + threats));
                }
                if (!recs.isEmpty()) {
                    p.sendMessage(TextUtil.toComponent("&aRecommendations:"));
                    p.sendMessage(TextUtil.toComponent("&7" + recs));
                }
                p.sendMessage(TextUtil.toComponent("&6&l=============================="));
            }
        }
    }

    public void showLastReport(CommandSender sender) {
        if (lastReport == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7No report generated yet. Use &e/fc report generate"));
            return;
        }
        // Each line becomes its own message, so each threat and recommendation prints separately.
        for (String line : lastReport.split("\n")) {
            sender.sendMessage(TextUtil.toComponent(line));
        }
    }

    private String buildReportDisplay(String summary, String trend, String threats,
                                       String recs, String start, String end) {
        // Unlike broadcastReport, the headings appear even when a list is empty, and the trend is
        // always yellow.
        return "&6&l===== AI Security Report =====\n"
                + "&7Period: &e" + start + " &7to &e" + end + "\n"
                + "&7Trend: &e" + trend.toUpperCase() + "\n"
                + "&7Summary: &f" + summary + "\n"
                + "&cTop Threats:\n&7" + threats + "\n"
                + "&aRecommendations:\n&7" + recs + "\n"
                + "&6&l==============================";
    }

    private String buildReportYaml(String summary, String trend, String threats,
                                    String recs, String start, String end, String stats) {
        // Doubling single quotes escapes them inside single-quoted YAML scalars.
        return "report:\n"
                + "  period_start: '" + start + "'\n"
                + "  period_end: '" + end + "'\n"
                + "  summary: '" + summary.replace("'", "''") + "'\n"
                + "  threat_trend: '" + trend + "'\n"
                + "  top_threats: |\n    " + threats.replace("\n", "\n    ") + "\n"
                + "  recommendations: |\n    " + recs.replace("\n", "\n    ") + "\n"
                + "  raw_stats: |\n    " + stats + "\n";
    }

    private void saveReport(String fileName, String content) {
        File reportFile = new File(reportsDir, fileName);
        try {
            if (!reportFile.exists()) reportFile.createNewFile();
            // writeString encodes in UTF-8 and replaces any existing content.
            Files.writeString(reportFile.toPath(), content);
        } catch (IOException e) {
            plugin.getLogger().warning("[AI] Could not save security report: " + e.getMessage());
        }
    }

    private void resetStats(long now) {
        totalJoins.set(0);
        seenIps.clear();
        vpnDetections.set(0);
        loginFailures.set(0);
        tempBansIssued.set(0);
        chatActions.set(0);
        // now becomes the start of the next period, matching the end shown in the report just
        // made.
        periodStart = now;
    }

    // ── Stat recording hooks ─────────────────

    public void recordJoin(String ip) {
        totalJoins.incrementAndGet();
        // Set semantics keep unique_ips a count of distinct addresses, while totalJoins counts
        // every join.
        seenIps.add(ip);
    }

    public void recordVpnDetection() {
        vpnDetections.incrementAndGet();
    }

    public void recordLoginFailure() {
        loginFailures.incrementAndGet();
    }

    public void recordTempBan() {
        tempBansIssued.incrementAndGet();
    }

    public void recordChatAction() {
        chatActions.incrementAndGet();
    }

    public void shutdown() {
        // Does nothing when reports were disabled at construction.
        if (scheduledTask != null) scheduledTask.cancel();
    }

    private String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        return (el != null && !el.isJsonNull()) ? el.getAsString() : def;
    }
}
