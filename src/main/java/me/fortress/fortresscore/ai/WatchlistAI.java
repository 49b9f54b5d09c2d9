/*
 * Keeps a YAML-backed set of players under players.<lowercased name>, each with the name as last
 * given, a reason and the epoch second it was added, and alerts owners through the action executor
 * when a listed player joins while AI is enabled. Adds and removals rewrite the whole file at once
 * and write an audit entry. Listing and the join check read the same in-memory configuration under
 * the object's lock, then send their messages after releasing it.
 */
package me.fortress.fortresscore.ai;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Players to keep an eye on, added by join analysis or by hand. Owners are told when one joins.
 * Stored in ai/ai-watchlist.yml, keyed by lowercased name.
 */
public class WatchlistAI implements Listener {

    private final FortressCore plugin;
    private final GeminiAIManager aiManager;
    /**
     * Used here only to broadcast join alerts to owners.
     */
    private final AIActionExecutor executor;

    private final File watchlistFile;
    private final FileConfiguration watchlist;
    /**
     * Formats the stored epoch seconds in the server's local time zone for the list.
     */
    private final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public WatchlistAI(FortressCore plugin, GeminiAIManager aiManager, AIActionExecutor executor) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.executor = executor;
        this.watchlistFile = new File(plugin.getDataFolder(), "ai/ai-watchlist.yml");

        // createNewFile does not create the ai folder; any failure here is only logged and loading
        // continues.
        if (!watchlistFile.exists()) {
            try { watchlistFile.createNewFile(); }
            catch (IOException e) {
                plugin.getLogger().warning("Could not create ai-watchlist.yml: " + e.getMessage());
            }
        }
        watchlist = YamlConfiguration.loadConfiguration(watchlistFile);
    }

    // Callers run on the main thread and on async AI threads, so every access is synchronized.

    /** Adds a player, or replaces the reason if already listed. */
    public synchronized void addToWatchlist(String playerName, String reason) {
        // Keys are lowercased so Steve and steve share one entry, while .name keeps the casing
        // last given for display.
        String path = "players." + playerName.toLowerCase();
        watchlist.set(path + ".name", playerName);
        watchlist.set(path + ".reason", reason);
        // Epoch seconds; listWatchlist shows 0 or a missing value as unknown.
        watchlist.set(path + ".added", Instant.now().getEpochSecond());
        // Written to disk on each change while the lock is still held.
        save();
        plugin.getAuditLogger().log("AI_WATCHLIST_ADD", playerName, reason);
    }

    public synchronized void removeFromWatchlist(String playerName) {
        String path = "players." + playerName.toLowerCase();
        // Unknown names return early, so they cause no save and no audit entry.
        if (!watchlist.contains(path)) return;
        // Setting the section to null drops its name, reason and added keys together.
        watchlist.set(path, null);
        save();
        plugin.getAuditLogger().log("AI_WATCHLIST_REMOVE", playerName, "Removed from watchlist");
    }

    public void listWatchlist(CommandSender sender) {
        List<String> lines = new ArrayList<>();
        // Only the reads are locked; lines go into a local list so the messages are sent after the
        // lock is released.
        synchronized (this) {
            ConfigurationSection section = watchlist.getConfigurationSection("players");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    // Falls back to the lowercased key when .name is missing.
                    String name = section.getString(key + ".name", key);
                    String reason = section.getString(key + ".reason", "");
                    long added = section.getLong(key + ".added", 0);
                    String time = added > 0 ? formatter.format(Instant.ofEpochSecond(added)) : "unknown";
                    lines.add("&e" + name + " &7| " + time + " &7| &f" + reason);
                }
            }
        }

        if (lines.isEmpty()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7The watchlist is empty."));
            return;
        }
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&6Watchlist &7(" + lines.size() + "):"));
        for (String line : lines) {
            sender.sendMessage(TextUtil.toComponent(line));
        }
    }

    public synchronized int getWatchlistSize() {
        ConfigurationSection section = watchlist.getConfigurationSection("players");
        return section == null ? 0 : section.getKeys(false).size();
    }

    /**
     * MONITOR runs after the other handlers; this one only reads and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Quiet when AI is off, like the other AI modules.
        if (!aiManager.isEnabled()) return;

        Player player = event.getPlayer();
        String reason;
        // The lock covers only the lookup; the broadcast below runs outside it.
        synchronized (this) {
            String path = "players." + player.getName().toLowerCase();
            if (!watchlist.contains(path)) return;
            reason = watchlist.getString(path + ".reason", "");
        }
        // An empty reason still alerts, and the message then ends in " - ".
        executor.broadcastToOwners("&eWatchlisted player joined: &f" + player.getName() + " &7- " + reason);
    }

    private void save() {
        try { watchlist.save(watchlistFile); }
        catch (IOException e) {
            plugin.getLogger().warning("Could not save ai-watchlist.yml: " + e.getMessage());
        }
    }
}
