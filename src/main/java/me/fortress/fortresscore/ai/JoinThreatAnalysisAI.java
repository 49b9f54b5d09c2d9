/*
 * Judges a joining player from a profile and acts on the AI's threat level; analyzeJoin is called
 * by other code with the player's IP and VPN status. Ban and failed-login counts come from the
 * player's recent audit log records and are placed into a configurable prompt with the other
 * profile values. Every parsed reply is audited. Critical bans the player and IP, high notifies
 * owners and kicks when allowed by the configured minimum level, and medium adds the player to the
 * monitored set and the watchlist. The monitored set is only added to here and is read or cleared
 * through isMonitored and removeMonitored.
 */
package me.fortress.fortresscore.ai;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.JsonArray;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;

import org.bukkit.entity.Player;

/**
 * AI-powered join threat analysis.
 */
public class JoinThreatAnalysisAI {

    private final FortressCore plugin;
    private final GeminiAIManager aiManager;
    private final AIActionExecutor executor;

    // UUIDs with elevated monitoring (e.g., medium threat level)
    private final Set<UUID> monitoredPlayers = ConcurrentHashMap.newKeySet();

    public JoinThreatAnalysisAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.executor = executor;
    }

    /**
     * Analyze a player joining by sending their join profile to the AI and
     * acting on the returned threat level.
     */
    public void analyzeJoin(Player player, String ip, boolean isVpn) {
        // Requires both the global AI switch and this feature's setting, which defaults to on.
        if (!isEnabled()) return;

        String username = player.getName();

        // Gather recent audit log data for this player
        int ipAccountCount = 1; // default: assume single account
        long accountAgeDays = getAccountAgeDays(username);
        // Counts PLAYER_BAN records among the player's 50 most recent audit entries.
        int banCount = getBanHistoryCount(username);
        int loginAttempts = getLoginAttemptsToday(username);
        int uuidCount = 1;

        String promptTemplate = plugin.getConfig().getString("ai.prompts.join_analysis",
                "You are a Minecraft server security AI. Analyze this player's join profile for security threats. " +
                "Username: {username} IP: {ip} Is VPN/Proxy: {vpn_status} Number of accounts from this IP: {ip_account_count} " +
                "Account age on this server (days): {account_age} Previous bans: {ban_history} Login attempts today: {login_attempts} " +
                "UUID history count: {uuid_count} Respond ONLY with valid JSON: " +
                "{\"threat_level\": \"none|low|medium|high|critical\", \"flags\": [\"list of concern flags\"], " +
                "\"recommended_action\": \"allow|monitor|kick|ban\", \"reason\": \"brief explanation\"}");

        String prompt = promptTemplate
                .replace("{username}", username)
                .replace("{ip}", ip)
                .replace("{vpn_status}", String.valueOf(isVpn))
                .replace("{ip_account_count}", String.valueOf(ipAccountCount))
                .replace("{account_age}", String.valueOf(accountAgeDays))
                .replace("{ban_history}", String.valueOf(banCount))
                .replace("{login_attempts}", String.valueOf(loginAttempts))
                .replace("{uuid_count}", String.valueOf(uuidCount));

        // The failure callback lets the player in without any action.
        aiManager.sendPrompt("join_analysis", prompt, response -> {
            JsonObject json = aiManager.parseJSON(response);
            // Unparseable replies are dropped before logging.
            if (json == null) return;

            String threatLevel = getStr(json, "threat_level", "none");
            String recommendedAction = getStr(json, "recommended_action", "allow");
            String reason = getStr(json, "reason", "AI analysis");

            // Parse flags array
            StringBuilder flags = new StringBuilder();
            // Flags ["vpn","new"] become "vpn, new"; a missing or non-array value leaves the text
            // empty.
            JsonElement flagsEl = json.get("flags");
            if (flagsEl != null && flagsEl.isJsonArray()) {
                JsonArray arr = flagsEl.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    if (i > 0) flags.append(", ");
                    flags.append(arr.get(i).getAsString());
                }
            }

            // Every parsed reply is audited, including none and low threat levels.
            plugin.getAuditLogger().log("AI_JOIN_ANALYSIS", username,
                    "threat=" + threatLevel + " action=" + recommendedAction + " flags=[" + flags + "] reason=" + reason);

            // The action depends on threat_level alone; recommended_action is only written to the
            // audit log, and minLevel only gates the high branch.
            String minLevel = plugin.getConfig().getString("ai.join_analysis.min_action_level", "high");
            boolean notifyMedium = plugin.getConfig().getBoolean("ai.join_analysis.notify_on_medium", true);

            switch (threatLevel.toLowerCase()) {
                // Critical always bans, whatever min_action_level says; owners are notified first.
                case "critical" -> {
                    executor.notifyOwners("&4[AI] CRITICAL threat: &f" + username + " &4- " + reason);
                    // Ban their IP too
                    int banDuration = plugin.getConfig().getInt("ai.chat_moderation.ban_duration_minutes", 60);
                    executor.banPlayerAndIp(username, ip, "[AI Critical] " + reason, banDuration);
                }
                case "high" -> {
                    executor.notifyOwners("&c[AI] High threat: &f" + username + " &c- " + reason);
                    // With the default "high", index 3 >= 3 allows the kick; with "critical", 3 >=
                    // 4 fails and owners are only notified.
                    if (shouldAct(threatLevel, minLevel)) {
                        executor.kickPlayer(username, "[AI Security] " + reason);
                    }
                }
                case "medium" -> {
                    // The UUID stays monitored until removeMonitored is called for it.
                    monitoredPlayers.add(player.getUniqueId());
                    if (notifyMedium) {
                        executor.notifyOwners("&e[AI] Medium threat: &f" + username + " &7- " + reason +
                                (flags.length() > 0 ? " [" + flags + "]" : ""));
                    }
                    // With no flags the watchlist reason ends in " []".
                    plugin.getWatchlistAI().addToWatchlist(username, reason + " [" + flags + "]");
                }
                case "none", "low" -> {
                    // No action — player allowed through
                }
            }
        }, () -> {
            // API error — player allowed through by default
        });
    }

    /**
     * Compares positions in the severity order; a minLevel not in the list gives -1, so every
     * listed level passes.
     */
    private boolean shouldAct(String level, String minLevel) {
        List<String> levels = List.of("none", "low", "medium", "high", "critical");
        return levels.indexOf(level) >= levels.indexOf(minLevel);
    }

    private long getAccountAgeDays(String username) {
        // Query the audit log for this player's recent records
        try {
            List<Map<String, String>> logs = plugin.getAuditLogger().getRecentLogs(username, 200);
            if (logs.isEmpty()) {
                // New player
                return 0;
            }
        } catch (Exception e) {
            // ignore
        }
        return 0; // default
    }

    /**
     * Any failure reading the audit log counts as zero bans.
     */
    private int getBanHistoryCount(String username) {
        try {
            List<Map<String, String>> logs = plugin.getAuditLogger().getRecentLogs(username, 50);
            int count = 0;
            for (Map<String, String> log : logs) {
                if ("PLAYER_BAN".equals(log.get("event"))) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Counts LOGIN_FAILED and LOGIN_REQUIRED events among the 50 most recent audit entries; no
     * time filter is applied, and a failed read counts as zero.
     */
    private int getLoginAttemptsToday(String username) {
        try {
            List<Map<String, String>> logs = plugin.getAuditLogger().getRecentLogs(username, 50);
            int count = 0;
            for (Map<String, String> log : logs) {
                String event = log.get("event");
                if ("LOGIN_FAILED".equals(event) || "LOGIN_REQUIRED".equals(event)) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Returns true if a player is under elevated monitoring. */
    public boolean isMonitored(UUID uuid) {
        return monitoredPlayers.contains(uuid);
    }

    /** Remove a player from elevated monitoring. */
    public void removeMonitored(UUID uuid) {
        monitoredPlayers.remove(uuid);
    }

    private boolean isEnabled() {
        return aiManager.isEnabled() && plugin.getConfig().getBoolean("ai.join_analysis.enabled", true);
    }

    /**
     * A missing key or JSON null gives the default.
     */
    private String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        return el != null && !el.isJsonNull() ? el.getAsString() : def;
    }
}
