/*
 * Flags unusual logins by comparing each successful login's geolocated IP region and
 * connect-to-login time against a per-player history kept in a YAML file in the plugin data
 * folder. recordJoinAttempt stamps the connection time, and onSuccessfulLogin turns it into
 * seconds. On a scheduler async task, onSuccessfulLogin resolves the region and then either only
 * records history, while the per-UUID cooldown runs, or calls analyzeLogin. analyzeLogin asks the
 * AI manager only when region or speed departs from history, and maps the reply's action to an
 * owner notice, a forced re-authentication or a kick. The normal, cooldown, reply and failure
 * paths all end in updateLoginHistory.
 */
package me.fortress.fortresscore.ai;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.JsonArray;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;
import me.fortress.fortresscore.lib.gson.JsonParser;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LoginAnomalyAI {

    private final FortressCore plugin;
    private final GeminiAIManager aiManager;
    private final AIActionExecutor executor;
    private final HttpClient geoClient;
    private final File loginDataFile;
    /**
     * In-memory YAML tree keyed "players.<name>" with regions, login_times, login_speeds, last_ip
     * and last_login. analyzeLogin reads it and updateLoginHistory changes it before saving it to
     * loginDataFile.
     */
    private FileConfiguration loginData;
    /**
     * Hour and minute in the server's default zone; stored login times carry no date.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    // Tracks when each UUID first connected so we can measure login speed
    private final Map<UUID, Long> loginJoinTime = new ConcurrentHashMap<>();
    // Prevents calling AI more than once per player per cooldown window
    private final Map<UUID, Long> lastAnalysisTime = new ConcurrentHashMap<>();

    public LoginAnomalyAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.executor = executor;
        // The 4 second connect timeout, with the per-request timeout in resolveRegion, bounds how
        // long a geolocation lookup can hold an async task.
        this.geoClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4))
                .build();
        // Resolved against the plugin data folder, so the file sits in its ai subfolder.
        this.loginDataFile = new File(plugin.getDataFolder(), "ai/ai-login-data.yml");
        if (!this.loginDataFile.exists()) {
            try {
                this.loginDataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create ai-login-data.yml: " + e.getMessage());
            }
        }
        this.loginData = YamlConfiguration.loadConfiguration(this.loginDataFile);
    }

    /** Records the moment the connection started. */
    public void recordJoinAttempt(Player player) {
        // A later join attempt overwrites the earlier stamp, so speed is measured from the most
        // recent connection.
        loginJoinTime.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Called after a successful Fortress login. Runs async, collects history, and may call AI.
     */
    public void onSuccessfulLogin(Player player, String ip) {
        if (!isEnabled()) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // With no recorded join the fallback is now, which makes the speed 0.
        long joinTime = loginJoinTime.getOrDefault(uuid, now);
        // Integer division truncates. A join at 1,000 ms and a login at 46,500 ms gives 45
        // seconds.
        long loginSpeed = (now - joinTime) / 1000; // seconds

        // Fixed per-player cooldown between AI analyses
        int cooldownMinutes = plugin.getConfig().getInt("ai.login_anomaly.cooldown_minutes", 60);
        // The 60L keeps the product in long arithmetic; the default of 60 minutes gives 3,600,000
        // ms.
        long cooldownMs = cooldownMinutes * 60L * 1000L;
        Long lastAnalysis = lastAnalysisTime.get(uuid);
        // Only analyzeLogin writes lastAnalysisTime, so the window counts from the last analysis,
        // and logins inside it do not extend it.
        if (lastAnalysis != null && (now - lastAnalysis) < cooldownMs) {
            // Still record baseline data even in cooldown so AI has full history
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                String currentTime = timeFormatter.format(Instant.now());
                String region = resolveRegion(ip);
                updateLoginHistory(player.getName(), ip, region, currentTime, loginSpeed);
            });
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String region = resolveRegion(ip);
            analyzeLogin(player, ip, region, loginSpeed);
        });
    }

    /**
     * Runs on the async task from onSuccessfulLogin and compares this login with history read
     * before the login is appended.
     */
    private void analyzeLogin(Player player, String ip, String region, long loginSpeedSeconds) {
        String username = player.getName();
        String path = "players." + username;

        // Load existing history
        List<String> prevRegions = loginData.getStringList(path + ".regions");
        List<String> prevTimes = loginData.getStringList(path + ".login_times");
        List<Long> prevSpeeds = new ArrayList<>();
        for (String s : loginData.getStringList(path + ".login_speeds")) {
            // Stored speeds that do not parse as long are dropped from the average.
            try { prevSpeeds.add(Long.parseLong(s)); } catch (Exception ignored) {}
        }

        String currentTime = timeFormatter.format(Instant.now());
        // The weekday goes only into the prompt; it is never stored.
        String currentDay = DayOfWeek.from(LocalDate.now()).name();

        // Metric checks
        boolean regionDeviation = !prevRegions.isEmpty() && !prevRegions.contains(region) && !"unknown".equals(region) && !"local".equals(region);
        // Example: stored speeds 10, 20 and 33 sum to 63, and 63 / 3 gives an average of 21. A
        // current speed of 55 differs by 34, which is over 30, so speedDeviation is true.
        long avgSpeed = prevSpeeds.isEmpty() ? loginSpeedSeconds : prevSpeeds.stream().mapToLong(Long::longValue).sum() / prevSpeeds.size();
        // Empty history makes both checks false, so a player's first recorded login never reaches
        // the AI. Regions "unknown" and "local" never count as new.
        boolean speedDeviation = !prevSpeeds.isEmpty() && Math.abs(loginSpeedSeconds - avgSpeed) > 30;

        // Only query AI when something looks off
        if (!regionDeviation && !speedDeviation) {
            // Normal login — just update history silently
            lastAnalysisTime.put(player.getUniqueId(), System.currentTimeMillis());
            updateLoginHistory(username, ip, region, currentTime, loginSpeedSeconds);
            return;
        }

        // updateLoginHistory appends at the end, so these first five entries are the oldest ones
        // still kept.
        String prevRegionsStr = prevRegions.isEmpty() ? "none" : String.join(", ", prevRegions.subList(0, Math.min(5, prevRegions.size())));
        String prevTimesStr = prevTimes.isEmpty() ? "none" : String.join(", ", prevTimes.subList(0, Math.min(5, prevTimes.size())));
        String avgSpeedStr = prevSpeeds.isEmpty() ? "unknown" : String.valueOf(avgSpeed);

        String prompt = "Analyze this Minecraft login for account takeover risk. "
                + "Username: " + username + " "
                + "Current IP region: " + region + " "
                + "Previous IP regions: " + prevRegionsStr + " "
                + "Current login time: " + currentTime + " (" + currentDay + ") "
                + "Usual login times: " + prevTimesStr + " "
                + "Login speed (seconds): " + loginSpeedSeconds + " "
                + "Usual login speed: " + avgSpeedStr + " "
                + "Respond ONLY with valid JSON: {\"anomaly_detected\": true, \"risk\": \"low|medium|high\", \"flags\": [\"list\"], \"action\": \"none|notify_owner|force_reauth|kick\"}";

        // Stamped before the request, so a slow or failed reply still blocks further analyses for
        // the whole window.
        lastAnalysisTime.put(player.getUniqueId(), System.currentTimeMillis());

        // The second lambda is the failure callback; both callbacks record the login in history.
        aiManager.sendPrompt("login_anomaly", prompt, response -> {
            JsonObject json = aiManager.parseJSON(response);
            // An unparseable reply records history and takes no action.
            if (json == null) {
                updateLoginHistory(username, ip, region, currentTime, loginSpeedSeconds);
                return;
            }

            // The defaults make a reply with missing fields behave as no anomaly, low risk and no
            // action.
            boolean anomaly = getBool(json, "anomaly_detected", false);
            String risk = getStr(json, "risk", "low");
            String action = getStr(json, "action", "none");
            StringBuilder flags = new StringBuilder();
            JsonElement flagsEl = json.get("flags");
            if (flagsEl != null && flagsEl.isJsonArray()) {
                JsonArray arr = flagsEl.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    if (i > 0) flags.append(", ");
                    // Flags are joined with ", ", so ["new_region","slow"] becomes "new_region,
                    // slow".
                    flags.append(arr.get(i).getAsString());
                }
            }

            // The audit entry depends only on anomaly_detected; the action below runs whatever
            // that flag says.
            if (anomaly) {
                plugin.getAuditLogger().log("AI_LOGIN_ANOMALY", username,
                        "risk=" + risk + " action=" + action + " flags=[" + flags + "] region=" + region);
            }

            boolean notifyMedium = plugin.getConfig().getBoolean("ai.login_anomaly.notify_owner_on_medium", true);

            // Only action is lowercased; risk must match "high" exactly. "none" and unknown
            // actions match no case and do nothing.
            switch (action.toLowerCase()) {
                case "notify_owner" -> {
                    // With notify_owner_on_medium set to false, only an exact "high" risk sends
                    // the notice.
                    if (notifyMedium || "high".equals(risk)) {
                        executor.notifyOwners("&e[AI] Login anomaly: &f" + username + " &7[" + risk + "] flags: " + flags + " region: " + region);
                    }
                }
                case "force_reauth" -> {
                    executor.notifyOwners("&c[AI] Suspicious login: &f" + username + " &7[" + risk + "] forcing re-auth. flags: " + flags);
                    executor.runOnMain(() -> {
                        // The player is looked up again by exact name because the reply may arrive
                        // after they leave; null means offline, and nothing is done.
                        Player p = Bukkit.getPlayerExact(username);
                        if (p != null) {
                            plugin.getSessionManager().removeSession(p.getUniqueId());
                            plugin.getEventListener().freezePlayer(p);
                            p.sendMessage(TextUtil.toComponent("&c[Security] Unusual login detected. Please re-authenticate."));
                        }
                    });
                }
                case "kick" -> {
                    // The kick happens whatever the risk level is.
                    executor.kickPlayer(username, "Suspicious login detected [" + flags + "]");
                    executor.notifyOwners("&c[AI] Kicked suspicious login: &f" + username + " flags: " + flags);
                }
            }

            // History is updated after the action, so this login joins the baseline for the next
            // comparison.
            updateLoginHistory(username, ip, region, currentTime, loginSpeedSeconds);
        }, () -> {
            // On AI failure, still update history
            updateLoginHistory(username, ip, region, currentTime, loginSpeedSeconds);
        });
    }

    /**
     * Regions are kept as distinct values, at most 10. Times and speeds are appended even when
     * repeated, at most 20 each. The in-memory configuration changes immediately, and only the
     * file write is async. Async login tasks and AI replies call this at once, so the changes and
     * the write hold this object's lock.
     */
    private synchronized void updateLoginHistory(String username, String ip, String region,
                                    String time, long speed) {
        String path = "players." + username;
        // Add region if not already stored
        List<String> regions = new ArrayList<>(loginData.getStringList(path + ".regions"));
        // A region already stored is not moved or re-added, so its position in the list reflects
        // its first appearance.
        if (!regions.contains(region)) {
            regions.add(region);
            // When an 11th distinct region arrives, index 0, the oldest, is evicted.
            if (regions.size() > 10) regions.remove(0);
            loginData.set(path + ".regions", regions);
        }
        // Append login time (cap at 20)
        List<String> times = new ArrayList<>(loginData.getStringList(path + ".login_times"));
        times.add(time);
        if (times.size() > 20) times.remove(0);
        loginData.set(path + ".login_times", times);
        // Append login speed (cap at 20)
        List<String> speeds = new ArrayList<>(loginData.getStringList(path + ".login_speeds"));
        speeds.add(String.valueOf(speed));
        if (speeds.size() > 20) speeds.remove(0);
        loginData.set(path + ".login_speeds", speeds);
        // Store last IP and epoch
        loginData.set(path + ".last_ip", ip);
        // Stored in epoch seconds, unlike the formatted login_times.
        loginData.set(path + ".last_login", Instant.now().getEpochSecond());

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (this) { loginData.save(loginDataFile); }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save ai-login-data.yml: " + e.getMessage());
            }
        });
    }

    private String resolveRegion(String ip) {
        // Loopback and these private prefixes, or the "unknown" IP marker, skip the network call
        // and return "local".
        if ("unknown".equals(ip) || ip.startsWith("127.") || ip.startsWith("192.168.") || ip.startsWith("10.")) {
            return "local";
        }
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("http://ip-api.com/json/" + ip + "?fields=regionName,country,status"))
                    .timeout(Duration.ofSeconds(4))
                    .GET()
                    .build();
            // Blocks the calling thread until reply or timeout, so this is called only from async
            // tasks.
            HttpResponse<String> response = geoClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return "unknown";
            JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonElement statusEl = obj.get("status");
            // The geolocation service reports lookup failure in its status field even when HTTP
            // returns 200.
            if (statusEl == null || !"success".equals(statusEl.getAsString())) return "unknown";
            // Result has the form "Country/Region", such as "Germany/Berlin", with "Unknown"
            // filling either missing part.
            return getStr(obj, "country", "Unknown") + "/" + getStr(obj, "regionName", "Unknown");
        } catch (Exception e) {
            plugin.getLogger().fine("[AI] Geolocation failed for " + ip + ": " + e.getMessage());
            // Timeouts, I/O and parse errors all give "unknown", which analyzeLogin never treats
            // as a new region.
            return "unknown";
        }
    }

    /** Cleans up the in-memory join timer for a player. */
    public void clearJoinTime(UUID uuid) {
        loginJoinTime.remove(uuid);
    }

    /** Resets the analysis cooldown and join timer for a player. */
    public void clearCooldown(UUID uuid) {
        // The next successful login is analyzed at once instead of waiting out the cooldown.
        lastAnalysisTime.remove(uuid);
        loginJoinTime.remove(uuid);
    }

    private boolean isEnabled() {
        // Both the AI manager and this feature's config switch must be on; the switch defaults to
        // true.
        return aiManager.isEnabled()
                && plugin.getConfig().getBoolean("ai.login_anomaly.enabled", true);
    }

    private String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        return (el != null && !el.isJsonNull()) ? el.getAsString() : def;
    }

    private boolean getBool(JsonObject obj, String key, boolean def) {
        JsonElement el = obj.get(key);
        // A value that cannot be read as a boolean gives the default instead of throwing.
        try { return (el != null && !el.isJsonNull()) ? el.getAsBoolean() : def; } catch (Exception ignored) { return def; }
    }
}
