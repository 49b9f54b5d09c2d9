/*
 * Collects each non-owner player's commands with epoch-second timestamps and, when a player's list
 * reaches the configured batch size, sends a copy of it to the AI and clears it. Password commands
 * keep only their name. The reply must report abuse_detected before anything else happens.
 * Detections are audited, then acted on only when the confidence meets the threshold. A warning
 * goes to the player on the main thread, while mute, kick and ban go through the executor, with
 * owners notified in each case.
 */
package me.fortress.fortresscore.ai;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.PlayerEventListener;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * AI-powered command abuse detection. Tracks command usage history per player
 * and sends a batch for AI analysis once enough commands are collected.
 */
public class CommandAbuseAI implements Listener {

    private final FortressCore plugin;
    private final GeminiAIManager aiManager;
    private final AIActionExecutor executor;

    // UUID -> list of "[timestamp] command" strings
    private final Map<UUID, List<String>> commandHistory = new ConcurrentHashMap<>();

    public CommandAbuseAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.executor = executor;
    }

    /**
     * MONITOR priority with ignoreCancelled records only commands that survived every other
     * handler; the event itself is never changed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) return;

        // The raw message includes the leading slash and all arguments.
        String command = event.getMessage();
        // Commands that carry a password are kept by name only, so no password is stored or sent.
        String name = command.split(" ")[0].toLowerCase().replace("fortresscore:", "");
        // For "/FortressCore:Login secret" the name becomes "/login" and substring(1) gives
        // "login"; if that is a password command only "/login" is stored.
        if (PlayerEventListener.PASSWORD_COMMANDS.contains(name.substring(1))) command = name;
        // Produces entries like "[1234] /spawn".
        String timestampedCommand = "[" + Instant.now().getEpochSecond() + "] " + command;

        commandHistory.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(timestampedCommand);

        // Read on every command, so a changed batch size applies from the next command.
        int batchSize = plugin.getConfig().getInt("ai.command_abuse.batch_size", 10);
        List<String> history = commandHistory.get(player.getUniqueId());

        // With the default 10, the tenth command triggers analysis; copying and then clearing
        // gives the AI a snapshot while new commands start a fresh batch. Lowering the size below
        // the stored count flushes on the next command.
        if (history.size() >= batchSize) {
            List<String> batch = new ArrayList<>(history);
            history.clear();
            analyzeBatch(player, batch);
        }
    }

    private void analyzeBatch(Player player, List<String> batch) {
        // One command per line in the prompt.
        String commandList = String.join("\n", batch);

        String promptTemplate = plugin.getConfig().getString("ai.prompts.command_abuse",
                "Analyze this sequence of Minecraft commands for abuse patterns: " +
                "Player: {player} Permission level: {is_op} Commands (last {N}): {command_list_with_timestamps} " +
                "Check for: command spam, permission escalation attempts, exploit probing (e.g., trying many " +
                "unknown commands), admin command fishing, repeated failed commands. Respond ONLY with valid JSON: " +
                "{\"abuse_detected\": true, \"pattern\": \"description of pattern or none\", " +
                "\"action\": \"none|warn|mute|kick|ban\", \"confidence\": 0.0}");

        // {N} shows the configured size, which can differ from the batch length if the size
        // changed after commands were stored.
        int batchSize = plugin.getConfig().getInt("ai.command_abuse.batch_size", 10);
        String prompt = promptTemplate
                .replace("{player}", player.getName())
                .replace("{is_op}", String.valueOf(player.isOp()))
                .replace("{N}", String.valueOf(batchSize))
                .replace("{command_list_with_timestamps}", commandList);

        // API failures are ignored and the flushed batch is not retried.
        aiManager.sendPrompt("command_abuse", prompt, response -> {
            JsonObject json = aiManager.parseJSON(response);
            if (json == null) return;

            // A missing, false or non-boolean flag ends processing with nothing logged.
            boolean abuseDetected = getBool(json, "abuse_detected", false);
            if (!abuseDetected) return;

            String pattern = getStr(json, "pattern", "unknown pattern");
            String action = getStr(json, "action", "none");
            double confidence = getDouble(json, "confidence", 0.0);

            double threshold = plugin.getConfig().getDouble("ai.command_abuse.confidence_threshold", 0.75);
            // Logged before the confidence check, so low-confidence detections are still audited.
            plugin.getAuditLogger().log("AI_CMD_ABUSE", player.getName(),
                    "pattern=" + pattern + " action=" + action + " confidence=" + confidence);

            // With the default 0.75, a confidence of 0.6 is logged but not acted on; a missing
            // confidence counts as 0.0.
            if (confidence < threshold) return;

            // "none" and unrecognised actions match no case.
            switch (action.toLowerCase()) {
                case "warn" -> {
                    // Player messaging is handed to the main thread, and the online check covers a
                    // player who left before the reply arrived.
                    executor.runOnMain(() -> {
                        if (player.isOnline()) {
                            player.sendMessage(TextUtil.toComponent(
                                    "&c[AI Warning] &7Suspicious command behavior detected: " + pattern));
                        }
                    });
                    executor.notifyOwners("&e[AI] Command abuse warning: &f" + player.getName() + " &7- " + pattern);
                }
                case "mute" -> {
                    // Mute and ban lengths both come from the chat moderation ban_duration_minutes
                    // key.
                    int duration = plugin.getConfig().getInt("ai.chat_moderation.ban_duration_minutes", 60);
                    executor.mutePlayer(player.getName(), "[AI] Command abuse: " + pattern, duration);
                    executor.notifyOwners("&e[AI] Muted (cmd abuse): &f" + player.getName() + " &7- " + pattern);
                }
                case "kick" -> {
                    executor.kickPlayer(player.getName(), "Command abuse detected: " + pattern);
                    executor.notifyOwners("&e[AI] Kicked (cmd abuse): &f" + player.getName() + " &7- " + pattern);
                }
                case "ban" -> {
                    int duration = plugin.getConfig().getInt("ai.chat_moderation.ban_duration_minutes", 60);
                    executor.banPlayer(player.getName(), "[AI] Command abuse: " + pattern, duration);
                    executor.notifyOwners("&c[AI] Banned (cmd abuse): &f" + player.getName() + " &7- " + pattern);
                }
            }
        }, () -> {});
    }

    /**
     * Drops any partial batch without analysing it.
     */
    public void clearHistory(UUID uuid) {
        commandHistory.remove(uuid);
    }

    /**
     * Requires both the global AI switch and this feature's setting, which defaults to on.
     */
    private boolean isEnabled() {
        return aiManager.isEnabled() && plugin.getConfig().getBoolean("ai.command_abuse.enabled", true);
    }

    private String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        return el != null && !el.isJsonNull() ? el.getAsString() : def;
    }

    /**
     * A string "true" parses as true; values that cannot be read as a boolean give the default.
     */
    private boolean getBool(JsonObject obj, String key, boolean def) {
        JsonElement el = obj.get(key);
        try { return el != null && !el.isJsonNull() ? el.getAsBoolean() : def; }
        catch (Exception e) { return def; }
    }

    /**
     * Values that cannot be read as a number, such as "high", give the default.
     */
    private double getDouble(JsonObject obj, String key, double def) {
        JsonElement el = obj.get(key);
        try { return el != null && !el.isJsonNull() ? el.getAsDouble() : def; }
        catch (Exception e) { return def; }
    }
}
