/*
 * Builds each player's sidebar from the configured title and lines, filling placeholders with the
 * player's effective role, ping, world, time, health and food. The constructor starts a repeating
 * task that redraws every online player's sidebar, and a join triggers an immediate redraw. Each
 * redraw uses the player's TabManager board when a TabManager exists, so tab and sidebar share one
 * scoreboard, and replaces the "fortress" objective rather than adding another.
 */
package me.fortress.fortresscore.manager;

import java.util.List;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.PlaceholderUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager {

    private final FortressCore plugin;

    public ScoreboardManager(FortressCore plugin) {
        this.plugin = plugin;
        startUpdateTask();
    }

    public void onPlayerJoin(Player player) {
        if (!plugin.getConfigManager().isScoreboardEnabled()) return;
        updatePlayerScoreboard(player);
    }

    public void onPlayerQuit(Player player) {
        // Nothing to clean up on quit
    }

    private void startUpdateTask() {
        // Checked once at construction, so the timer exists only if scoreboards were enabled then.
        if (!plugin.getConfigManager().isScoreboardEnabled()) return;
        // The configured interval is multiplied by 20 ticks per second, e.g. 2 gives 40 ticks,
        // used as both first delay and period.
        long interval = plugin.getConfigManager().getScoreboardUpdateInterval() * 20L;
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerScoreboard(player);
                }
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void updatePlayerScoreboard(Player player) {
        if (!plugin.getConfigManager().isScoreboardEnabled()) return;

        // Reuse the player's TabManager scoreboard when available
        Scoreboard board = (plugin.getTabManager() != null)
                ? plugin.getTabManager().getOrCreatePlayerScoreboard(player)
                : Bukkit.getScoreboardManager().getNewScoreboard();

        // Replace any previous sidebar objective
        Objective existing = board.getObjective("fortress");
        // Bukkit refuses to register a second objective with the same name, so the old one must go
        // first.
        if (existing != null) existing.unregister();
        String title = plugin.getConfigManager().getScoreboardTitle();
        Objective obj = board.registerNewObjective("fortress", Criteria.DUMMY, toComponent(title));
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        // Placeholder values
        RoleManager rm = plugin.getRoleManager();
        // Without a RoleManager the sidebar shows rank "Member" in color "f" with no prefix.
        RoleData role = rm != null ? rm.getEffectiveRole(player) : null;
        String rank = role != null ? role.getDisplayName() : "Member";
        String rankColor = role != null ? role.getRoleColorChar() : "f";
        String prefix = role != null ? role.getPrefix() : "";

        int ping = player.getPing();
        String world = player.getWorld().getName();
        String time = formatTime(player.getWorld().getTime());
        int health = (int) player.getHealth();
        int food = player.getFoodLevel();

        List<String> lines = plugin.getConfigManager().getScoreboardLines();
        // Scores count down so the first configured line sits at the top, e.g. three lines get 3,
        // 2 and 1.
        int score = lines.size();
        for (String line : lines) {
            String parsed = line
                    .replace("%player%", player.getName())
                    .replace("%rank%", rank)
                    .replace("%rank_color%", rankColor)
                    .replace("%rank_prefix%", prefix)
                    .replace("%ping%", String.valueOf(ping))
                    .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                    .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                    .replace("%world%", world)
                    .replace("%time%", time)
                    .replace("%health%", String.valueOf(health))
                    .replace("%food%", String.valueOf(food));
                    
            // Resolve remaining placeholders via PlaceholderUtil
            parsed = PlaceholderUtil.resolve(player, parsed);
            // Identical entry text shares one score, so two matching lines show as a single row.
            if (parsed.isEmpty()) parsed = " ";
            // Truncate at 40 chars
            String entry = ChatColor.translateAlternateColorCodes('&', parsed);
            // The 40-character limit counts the translated text, including its color codes.
            if (entry.length() > 40) entry = entry.substring(0, 40);
            obj.getScore(entry).setScore(score--);
        }

        player.setScoreboard(board);
    }

    /** Formats MC world time (0-24000) as HH:MM */
    private String formatTime(long time) {
        // Day starts at 0 = 06:00, e.g. 13500 gives (13 + 6) % 24 = 19 hours and 500 * 60 / 1000 =
        // 30 minutes, so 19:30, while 18000 gives 00:00.
        time = time % 24000;
        int hours = (int) ((time / 1000 + 6) % 24);
        int minutes = (int) ((time % 1000) * 60 / 1000);
        return String.format("%02d:%02d", hours, minutes);
    }

    private Component toComponent(String legacy) {
        return LegacyComponentSerializer.legacy('&').deserialize(legacy);
    }
}
