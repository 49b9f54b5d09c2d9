/*
 * Stores ban appeals in a YAML file and carries each one from submission to an owner's decision. A
 * banned player who joins sees the ban details and is added to pendingKick. A scheduled task kicks
 * them when the window closes, unless /appeal came first; that removes the flag and kicks with a
 * confirmation instead. Each appeal is written under appeals.<id> with status pending. Owners list
 * pending appeals, ask the AI manager for a recommendation, then accept, deny or reduce, which
 * changes the ban through BanManager and rewrites the status. Submissions and status changes are
 * saved to disk at once and written to the audit logger.
 */
package me.fortress.fortresscore.ai;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;
import me.fortress.fortresscore.manager.BanManager;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Handles AI-assisted ban appeal review.
 * Appeals are stored in the plugin data folder under ai/appeals.yml.
 */
public class AppealReviewAI {

    /**
     * Supplies the config, ban manager, audit logger, owner messaging prefix and the scheduler
     * owner for every method here.
     */
    private final FortressCore    plugin;
    private final GeminiAIManager aiManager;
    private final AIActionExecutor executor;

    private final File              appealsFile;
    /**
     * In-memory copy of appeals.yml; every read and write goes through it and save() writes it
     * back, and it is loaded only once, in the constructor.
     */
    private FileConfiguration       appealsConfig;
    /**
     * Renders epoch seconds in the server's default time zone, for appeal submission times and ban
     * dates.
     */
    private final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /** How many seconds a banned player has to submit an appeal before being kicked. */
    private static final int BAN_PENDING_SECONDS = 10;

    /** Banned players who are awaiting a kick and haven't submitted an appeal yet. */
    private final Set<String> pendingKick = ConcurrentHashMap.newKeySet();

    public AppealReviewAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin     = plugin;
        this.aiManager  = aiManager;
        this.executor   = executor;
        // The path sits under an ai subfolder of the plugin data folder.
        this.appealsFile = new File(plugin.getDataFolder(), "ai/appeals.yml");

        if (!appealsFile.exists()) {
            try { appealsFile.createNewFile(); }
            catch (IOException e) {
                // A failure to create the file is only logged; construction carries on and loads
                // whatever configuration can be read.
                plugin.getLogger().warning("Could not create appeals.yml: " + e.getMessage());
            }
        }
        appealsConfig = YamlConfiguration.loadConfiguration(appealsFile);
    }

    // ─── Join interception ────────────────────────────────────────────────────

    /**
     * Called when a banned player joins.
     * Shows the ban reason + instructions and kicks them after BAN_PENDING_SECONDS.
     */
    public void onBannedPlayerJoin(Player player) {
        // Missing config key counts as enabled; when disabled the player is neither messaged nor
        // flagged.
        if (!plugin.getConfig().getBoolean("ai.appeals.enabled", true)) return;

        BanManager.BanEntry entry = plugin.getBanManager().getBanEntry(player.getName());
        // Without a ban entry nothing happens, so the player is not flagged for a kick.
        if (entry == null) return;

        // Names are lowercased so isPendingKick and submitAppeal find the same key whatever the
        // casing.
        pendingKick.add(player.getName().toLowerCase());

        String reason  = entry.reason;
        String expiry  = entry.getExpiryFormatted();

        player.sendMessage(TextUtil.toComponent("&c&lYou are banned from this server."));
        player.sendMessage(TextUtil.toComponent("&7Reason: &e" + reason));
        player.sendMessage(TextUtil.toComponent("&7Expires: &e" + expiry));
        player.sendMessage(TextUtil.toComponent("&7To appeal, type: &e/appeal <your message>"));
        player.sendMessage(TextUtil.toComponent("&7You have &e" + BAN_PENDING_SECONDS + " seconds &7to submit."));

        // Delay is BAN_PENDING_SECONDS times 20 ticks, so 10 seconds becomes 200 ticks at the
        // server's 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // remove returns true only while the flag is still set; if submitAppeal already
            // cleared it, this task does nothing and only the confirmation kick happens. isOnline
            // skips players who already left.
            if (pendingKick.remove(player.getName().toLowerCase()) && player.isOnline()) {
                player.kick(TextUtil.toComponent("&cYou are banned!\n&7Reason: &e" + reason +
                        "\n&7Expires: &e" + expiry + "\n&7To appeal: rejoin and type /appeal <message> quickly"));
            }
        }, BAN_PENDING_SECONDS * 20L);
    }

    /** Returns true if the player is currently flagged for a pending ban kick. */
    public boolean isPendingKick(String playerName) {
        return pendingKick.contains(playerName.toLowerCase());
    }

    // ─── Appeal submission ────────────────────────────────────────────────────

    /**
     * Called when a player types /appeal <message>.
     * The player must be currently banned.
     */
    public void submitAppeal(Player player, String message) {
        // Same enabled check as on join, with the same default of enabled.
        if (!plugin.getConfig().getBoolean("ai.appeals.enabled", true)) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cAppeals are not enabled on this server."));
            return;
        }

        // Only a currently banned player may appeal; others get an error and nothing is stored.
        if (!plugin.getBanManager().isPlayerBanned(player.getName())) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cYou are not currently banned."));
            return;
        }

        // The appeal id is the first 8 characters of a random UUID and becomes the YAML key under
        // appeals.
        String id  = UUID.randomUUID().toString().substring(0, 8);
        long   now = Instant.now().getEpochSecond();

        // Capture ban info
        BanManager.BanEntry entry = plugin.getBanManager().getBanEntry(player.getName());
        // Fallbacks apply when no entry is found; a stored expiry of 0 is later read by
        // reviewAppeal as a permanent ban.
        String banReason  = entry != null ? entry.reason : "Unknown";
        long   banExpiry  = entry != null ? entry.expiry  : 0;
        long   banTs      = entry != null ? entry.timestamp : 0;
        String expiryFmt  = entry != null ? entry.getExpiryFormatted() : "Unknown";

        // Ban details are copied into the appeal so a review still has them after the ban itself
        // changes or ends.
        appealsConfig.set("appeals." + id + ".player",        player.getName());
        appealsConfig.set("appeals." + id + ".message",       message);
        appealsConfig.set("appeals." + id + ".timestamp",     now);
        appealsConfig.set("appeals." + id + ".status",        "pending");
        appealsConfig.set("appeals." + id + ".ban_reason",    banReason);
        appealsConfig.set("appeals." + id + ".ban_expiry",    banExpiry);
        appealsConfig.set("appeals." + id + ".ban_timestamp", banTs);
        // Written to disk before the player is told the appeal was submitted.
        save();

        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&aAppeal submitted! ID: &e" + id + "&a. You will be reviewed soon."));

        plugin.getAuditLogger().log("AI_APPEAL_SUBMIT", player.getName(),
                "Appeal ID: " + id + " | " + message);

        // Owner notification defaults to on when the key is absent.
        if (plugin.getConfig().getBoolean("ai.appeals.auto_notify_owners", true)) {
            executor.notifyOwners("&e[Appeal] &f" + player.getName() +
                    " &7submitted appeal #" + id + ". Review with: &e/fc appeal review " + id);
        }

        // Cancel the pending kick and kick with confirmation
        pendingKick.remove(player.getName().toLowerCase());
        // 40 ticks is about 2 seconds, long enough for the confirmation message to show before the
        // kick.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.kick(TextUtil.toComponent(
                        "&aAppeal submitted!\n&7Your appeal is under review.\n&7Ban expires: &e" + expiryFmt));
            }
        }, 40L);
    }

    // ─── Owner commands ────────────────────────────────────────────────────────

    /** List all pending appeals. */
    public void listAppeals(CommandSender sender) {
        ConfigurationSection section = appealsConfig.getConfigurationSection("appeals");
        // A missing or empty appeals section means nothing was ever submitted.
        if (section == null || section.getKeys(false).isEmpty()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7No pending appeals."));
            return;
        }

        sender.sendMessage(TextUtil.toComponent("&6&l--- Pending Appeals ---"));
        for (String id : section.getKeys(false)) {
            String status = appealsConfig.getString("appeals." + id + ".status", "pending");
            // Entries without a status count as pending; accepted, denied and reduced ones are
            // skipped.
            if (!"pending".equals(status)) continue;
            String name = appealsConfig.getString("appeals." + id + ".player", "unknown");
            String msg  = appealsConfig.getString("appeals." + id + ".message", "");
            long   ts   = appealsConfig.getLong("appeals." + id + ".timestamp", 0);
            String time = ts > 0 ? formatter.format(Instant.ofEpochSecond(ts)) : "unknown";
            sender.sendMessage(TextUtil.toComponent("&e#" + id + " &7| &f" + name + " &7| " + time));
            // Messages longer than 80 characters are cut to 80 and given an ellipsis.
            sender.sendMessage(TextUtil.toComponent("  &7\"" + (msg.length() > 80 ? msg.substring(0, 80) + "..." : msg) + "\""));
        }
    }

    /** AI-review an appeal and give a recommendation. */
    public void reviewAppeal(CommandSender sender, String id) {
        // Unknown ids stop here, before any AI call is made.
        if (!appealsConfig.contains("appeals." + id)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAppeal ID not found: " + id));
            return;
        }

        String playerName    = appealsConfig.getString("appeals." + id + ".player", "unknown");
        String appealMessage = appealsConfig.getString("appeals." + id + ".message", "");
        String banReason     = appealsConfig.getString("appeals." + id + ".ban_reason", "Unknown");
        long   banExpiry     = appealsConfig.getLong("appeals." + id + ".ban_expiry", 0);
        long   banTs         = appealsConfig.getLong("appeals." + id + ".ban_timestamp", 0);

        // Count previous bans from audit log
        int prevBans = getBanCount(playerName);

        // -1 marks a permanent ban (expiry 0 or less); otherwise it is seconds left, clamped at 0.
        // Example: expiry 3600 seconds ahead gives 3600 and "60 minutes remaining"; an expiry
        // already passed gives "0 minutes remaining".
        long durationSecs = banExpiry > 0 ? Math.max(0, banExpiry - Instant.now().getEpochSecond()) : -1;
        String durationStr = durationSecs < 0 ? "permanent" : (durationSecs / 60) + " minutes remaining";
        String banDate = banTs > 0 ? formatter.format(Instant.ofEpochSecond(banTs)) : "unknown";

        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&7Sending appeal #" + id + " to AI for review..."));

        // The prompt asks for JSON with exactly the four keys read back below via getStr and
        // getInt.
        String prompt =
                "You are a Minecraft server ban appeal reviewer. " +
                "Banned player: " + playerName + " " +
                "Ban reason: " + banReason + " " +
                "Ban duration: " + durationStr + " " +
                "Ban date: " + banDate + " " +
                "Player history: " + prevBans + " previous bans " +
                "Player's appeal: " + appealMessage + " " +
                "Analyze the appeal for sincerity and legitimacy. " +
                "Respond ONLY with valid JSON: " +
                "{\"recommendation\": \"deny|reduce|pardon\", \"suggested_reduction_percent\": 0, \"reasoning\": \"explanation\", \"sincerity_score\": 0}";

        // The first callback handles a response and the second runs when the AI is unavailable;
        // sender messages are wrapped in runOnMain so they are delivered on the server thread
        // whichever thread the callback uses.
        aiManager.sendPrompt("appeal_review", prompt, response -> {
            JsonObject json = aiManager.parseJSON(response);
            // When parsing fails the owner is told and nothing is written to the audit log.
            if (json == null) {
                executor.runOnMain(() -> sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cAI failed to parse appeal response.")));
                return;
            }

            // Absent or null fields fall back to defaults, so a bare {} shows as a deny with
            // sincerity 0.
            String recommendation = getStr(json, "recommendation", "deny");
            int    reductionPct   = getInt(json, "suggested_reduction_percent", 0);
            String reasoning      = getStr(json, "reasoning", "No reasoning provided");
            int    sincerity      = getInt(json, "sincerity_score", 0);

            executor.runOnMain(() -> {
                sender.sendMessage(TextUtil.toComponent("&6&l--- AI Appeal Review: #" + id + " ---"));
                sender.sendMessage(TextUtil.toComponent("&7Player: &e" + playerName));
                sender.sendMessage(TextUtil.toComponent("&7Ban reason: &e" + banReason));
                sender.sendMessage(TextUtil.toComponent("&7Appeal: &f" + (appealMessage.length() > 100 ? appealMessage.substring(0, 100) + "..." : appealMessage)));
                sender.sendMessage(TextUtil.toComponent("&7AI Recommendation: " + formatRecommendation(recommendation)));
                sender.sendMessage(TextUtil.toComponent("&7Sincerity score: &e" + sincerity + "/10"));
                // The reduction line appears only for a reduce recommendation, matched
                // case-insensitively.
                if ("reduce".equalsIgnoreCase(recommendation)) {
                    sender.sendMessage(TextUtil.toComponent("&7Suggested reduction: &e" + reductionPct + "%"));
                }
                sender.sendMessage(TextUtil.toComponent("&7Reasoning: &f" + reasoning));
                // A review changes neither the ban nor the appeal status; the owner must run one
                // of these commands to act.
                sender.sendMessage(TextUtil.toComponent("&7Actions: &e/fc appeal accept " + id +
                        " &7| &e/fc appeal deny " + id + " &7| &e/fc appeal reduce " + id + " <percent>"));
            });

            // Logged directly from the callback, not through runOnMain.
            plugin.getAuditLogger().log("AI_APPEAL_REVIEW", playerName,
                    "id=" + id + " rec=" + recommendation + " sincerity=" + sincerity + " reasoning=" + reasoning);

        }, () -> executor.runOnMain(() -> sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&cAI is unavailable. Review manually."))));
    }

    /** Accept an appeal — unban the player. */
    public void acceptAppeal(CommandSender sender, String id) {
        // Null covers both an unknown id and an appeal with no player stored.
        String playerName = resolvePlayer(id);
        if (playerName == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAppeal not found."));
            return;
        }
        // Unban comes before the status change, so the appeal is marked accepted even when the
        // player was no longer banned.
        plugin.getBanManager().unbanPlayer(playerName);
        setStatus(id, "accepted");
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&aAppeal #" + id + " accepted. &e" + playerName + " &7has been unbanned."));
        plugin.getAuditLogger().log("AI_APPEAL_ACCEPT", playerName, "Appeal #" + id + " accepted by " + sender.getName());
        executor.notifyOwners("&a[Appeal] &f" + playerName + " &7unbanned via appeal #" + id + " by " + sender.getName());
    }

    /** Deny an appeal — keeps the ban. */
    public void denyAppeal(CommandSender sender, String id) {
        String playerName = resolvePlayer(id);
        if (playerName == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAppeal not found."));
            return;
        }
        // Denial only records the status; the ban is left as it is.
        setStatus(id, "denied");
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&cAppeal #" + id + " denied for &e" + playerName));
        plugin.getAuditLogger().log("AI_APPEAL_DENY", playerName, "Appeal #" + id + " denied by " + sender.getName());
    }

    /** Reduce a ban by a percentage. */
    public void reduceAppeal(CommandSender sender, String id, int percent) {
        String playerName = resolvePlayer(id);
        if (playerName == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAppeal not found."));
            return;
        }
        // Uses the live ban entry, not the snapshot stored with the appeal.
        BanManager.BanEntry entry = plugin.getBanManager().getBanEntry(playerName);
        if (entry == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cNo active ban found for &e" + playerName));
            return;
        }
        // An expiry of 0 or less is a permanent ban, which has no remaining time to shrink.
        if (entry.expiry <= 0) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cCannot reduce a permanent ban. Use accept to unban."));
            return;
        }
        // The percentage applies to time left, not the original length. Example: 7200 seconds left
        // at 25 percent gives a reduction of 1800 and a new expiry 5400 seconds from now.
        long remaining  = entry.expiry - Instant.now().getEpochSecond();
        long reduction  = (long)(remaining * percent / 100.0);
        long newExpiry  = Instant.now().getEpochSecond() + (remaining - reduction);

        String reason = entry.reason;
        String banner = entry.banner;
        // The ban is replaced rather than edited: unbanned, then banned again with the original
        // banner, the tagged reason and the new expiry.
        plugin.getBanManager().unbanPlayer(playerName);
        plugin.getBanManager().banPlayer(playerName, reason + " [Reduced " + percent + "%]", banner, newExpiry);

        setStatus(id, "reduced");
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&aBan for &e" + playerName + " &areduced by &e" + percent + "%&a via appeal #" + id));
        plugin.getAuditLogger().log("AI_APPEAL_REDUCE", playerName,
                "Appeal #" + id + " ban reduced " + percent + "% by " + sender.getName());
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private String resolvePlayer(String id) {
        // contains guards unknown ids so callers get null instead of a default name.
        if (!appealsConfig.contains("appeals." + id)) return null;
        return appealsConfig.getString("appeals." + id + ".player");
    }

    private void setStatus(String id, String status) {
        appealsConfig.set("appeals." + id + ".status", status);
        // Every status change is saved at once.
        save();
    }

    private int getBanCount(String playerName) {
        // Only the latest 100 audit entries for the player are scanned, so older bans are not
        // counted.
        List<Map<String, String>> logs = plugin.getAuditLogger().getRecentLogs(playerName, 100);
        int count = 0;
        for (Map<String, String> log : logs) {
            // Only PLAYER_BAN events count; AI ban events such as AI_BAN are not included.
            if ("PLAYER_BAN".equals(log.get("event"))) count++;
        }
        return count;
    }

    private void save() {
        // A failed save is only logged; the in-memory change stays and is written by the next
        // successful save.
        try { appealsConfig.save(appealsFile); }
        catch (IOException e) {
            plugin.getLogger().warning("Could not save appeals.yml: " + e.getMessage());
        }
    }

    private String formatRecommendation(String rec) {
        // Lowercasing lets any casing of the three known values match; anything else is shown grey
        // exactly as the AI sent it.
        return switch (rec.toLowerCase()) {
            case "pardon"  -> "&aPardon (unban)";
            case "reduce"  -> "&eReduce ban duration";
            case "deny"    -> "&cDeny appeal";
            default        -> "&7" + rec;
        };
    }

    private String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        // A missing key or JSON null gives the default.
        return el != null && !el.isJsonNull() ? el.getAsString() : def;
    }

    private int getInt(JsonObject obj, String key, int def) {
        JsonElement el = obj.get(key);
        // Any conversion failure, such as a non-numeric value like "high", also returns the
        // default instead of throwing.
        try { return el != null && !el.isJsonNull() ? el.getAsInt() : def; }
        catch (Exception e) { return def; }
    }
}
