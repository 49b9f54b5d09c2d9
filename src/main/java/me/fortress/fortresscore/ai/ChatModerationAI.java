/*
 * Sends each chat message from a non-owner player to the AI and applies the returned verdict after
 * the message has already gone through. The message is first added to a per-player history of the
 * last five messages. That history, the player name and the message fill a configurable prompt
 * template. The parsed JSON reply is checked against a severity threshold, written to the audit
 * log, counted for the security report, and turned into a mute, kick or ban through the executor.
 */
package me.fortress.fortresscore.ai;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * AI-powered chat moderation. Analyzes chat messages for toxicity, spam,
 * hate speech, etc.
 */
public class ChatModerationAI implements Listener {

    private final FortressCore plugin;
    private final GeminiAIManager aiManager;
    private final AIActionExecutor executor;
    /**
     * Keyed by player UUID and trimmed to five entries by addToHistory; a concurrent map because
     * chat events arrive off the main thread.
     */
    private final Map<UUID, Deque<String>> messageHistory = new ConcurrentHashMap<>();

    public ChatModerationAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.executor = executor;
    }

    /**
     * Skips messages already cancelled by earlier handlers; this handler never cancels the event,
     * so the AI verdict can only act on the player afterwards.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        String message = event.getMessage();

        // Don't monitor owners
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) return;

        // Record message history
        addToHistory(player.getUniqueId(), message);
        // History is recorded before this read, so the current message is always its last entry.
        String history = getHistoryString(player.getUniqueId());

        // Each placeholder is replaced by String.replace, so every occurrence is filled and any
        // placeholder missing from a custom template is simply left out.
        String promptTemplate = plugin.getConfig().getString("ai.prompts.chat_moderation",
                "You are a Minecraft server chat moderator. Analyze this message for: toxicity, hate speech, " +
                "advertising (server IPs/URLs), sexual content, excessive caps/spam, scam attempts, social " +
                "engineering. Player name: {player} Message: {message} Recent messages by this player (last 5): " +
                "{history} Respond ONLY with valid JSON: {\"action\": \"allow|mute|kick|ban\", " +
                "\"reason\": \"short reason\", \"severity\": 1-10, " +
                "\"category\": \"spam|toxic|advertising|scam|clean\"}");

        String prompt = promptTemplate
                .replace("{player}", player.getName())
                .replace("{message}", message)
                .replace("{history}", history);

        // The empty failure callback means API errors leave the player untouched.
        aiManager.sendPrompt("chat_moderation", prompt, response -> {
            JsonObject json = aiManager.parseJSON(response);
            // Replies that fail to parse are dropped without logging.
            if (json == null) return;

            // Missing fields default to a harmless verdict: action allow, severity 0, category
            // clean.
            String action = getStr(json, "action", "allow");
            String reason = getStr(json, "reason", "AI moderation");
            int severity = getInt(json, "severity", 0);
            String category = getStr(json, "category", "clean");

            int minSeverity = plugin.getConfig().getInt("ai.chat_moderation.min_severity_to_act", 6);
            // Only an exact lowercase "ban" bypasses the threshold; with the default 6, a
            // severity-4 "mute" stops here but a severity-4 "ban" goes on.
            if (severity < minSeverity && !action.equals("ban")) return;

            // Log the decision
            plugin.getAuditLogger().log("AI_CHAT_MOD", player.getName(),
                    "action=" + action + " severity=" + severity + " category=" + category + " reason=" + reason);

            boolean notifyOwners = plugin.getConfig().getBoolean("ai.chat_moderation.notify_owners", true);
            // Counted before the switch and case-insensitively, so "Kick" is counted and also
            // executed.
            if (List.of("mute", "kick", "ban").contains(action.toLowerCase()) && plugin.getSecurityReportAI() != null) {
                plugin.getSecurityReportAI().recordChatAction();
            }

            // Any action other than mute, kick or ban, including "allow", matches no case and does
            // nothing beyond the audit entry.
            switch (action.toLowerCase()) {
                case "mute" -> {
                    // The mute length is read from the ban_duration_minutes key.
                    int duration = plugin.getConfig().getInt("ai.chat_moderation.ban_duration_minutes", 60);
                    executor.mutePlayer(player.getName(), "[AI] " + reason, duration);
                    if (notifyOwners) executor.notifyOwners("&eMuted &f" + player.getName() + " &7[" + category + " sev:" + severity + "] " + reason);
                }
                case "kick" -> {
                    executor.kickPlayer(player.getName(), reason);
                    if (notifyOwners) executor.notifyOwners("&eKicked &f" + player.getName() + " &7[" + category + "] " + reason);
                }
                case "ban" -> {
                    int duration = plugin.getConfig().getInt("ai.chat_moderation.ban_duration_minutes", 60);
                    executor.banPlayer(player.getName(), "[AI] " + reason, duration);
                    if (notifyOwners) executor.notifyOwners("&cBanned &f" + player.getName() + " &7[" + category + " sev:" + severity + "] " + reason);
                }
                // "allow" does nothing — message already sent
            }
        }, () -> {});
    }

    /**
     * Appends the newest message and drops the oldest until five remain; a sixth message pushes
     * out the first.
     */
    private void addToHistory(UUID uuid, String message) {
        messageHistory.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        Deque<String> hist = messageHistory.get(uuid);
        hist.addLast(message);
        while (hist.size() > 5) hist.pollFirst();
    }

    /**
     * Two messages "hi" and "buy now" give "hi | buy now"; an absent or empty history gives
     * "none".
     */
    private String getHistoryString(UUID uuid) {
        Deque<String> hist = messageHistory.get(uuid);
        if (hist == null || hist.isEmpty()) return "none";
        return String.join(" | ", hist);
    }

    /**
     * Removing the entry makes the player's next message start a new history.
     */
    public void clearHistory(UUID uuid) {
        messageHistory.remove(uuid);
    }

    /**
     * Requires both the global AI switch and this feature's setting, which defaults to on.
     */
    private boolean isEnabled() {
        return aiManager.isEnabled() && plugin.getConfig().getBoolean("ai.chat_moderation.enabled", true);
    }

    /**
     * A missing key or JSON null gives the default.
     */
    private String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        return el != null && !el.isJsonNull() ? el.getAsString() : def;
    }

    /**
     * Non-numeric values such as "high" throw and fall back to the default; a numeric string such
     * as "7" parses to 7.
     */
    private int getInt(JsonObject obj, String key, int def) {
        JsonElement el = obj.get(key);
        try { return el != null && !el.isJsonNull() ? el.getAsInt() : def; }
        catch (Exception e) { return def; }
    }
}
