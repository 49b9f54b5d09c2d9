package me.fortress.fortresscore.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.PlaceholderUtil;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Sends customizable tab-list headers, footers, player names,
 * and sorts the player list so higher-rank roles appear at the top.
 *
 * Sorting is implemented with one scoreboard Team per priority bucket.
 * Team names are built so that higher priorities sort first by name,
 * which pushes high-priority players to the top of the tab list.
 */
public class TabManager {

    private final FortressCore plugin;
    private final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacyAmpersand();

    /** Per-viewer tab scoreboards so each player gets their own sorting via teams. */
    private final Map<UUID, Scoreboard> playerScoreboards = new HashMap<>();

    public TabManager(FortressCore plugin) {
        this.plugin = plugin;
        startUpdateTask();
    }

    public Scoreboard getOrCreatePlayerScoreboard(Player viewer) {
        return playerScoreboards.computeIfAbsent(viewer.getUniqueId(), uuid ->
                Bukkit.getScoreboardManager().getNewScoreboard());
    }

    public void onPlayerQuit(Player player) {
        playerScoreboards.remove(player.getUniqueId());
    }

    private void startUpdateTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                updateTabList();
            }
        }.runTaskTimer(plugin, 20L, 40L); // Update every 2 seconds
    }

    public void updateTabList() {
        String headerStr = plugin.getConfigManager().getTabHeader();
        String footerStr = plugin.getConfigManager().getTabFooter();

        VanishManager vm = plugin.getVanishManager();
        RoleManager rm = plugin.getRoleManager();

        // Vanished players are left out of the %online% count for every viewer.
        int visibleCount = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (vm != null && vm.isVanished(p.getUniqueId())) continue;
            visibleCount++;
        }
        final String onlineStr = String.valueOf(visibleCount);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Apply per-player scoreboard sorting (teams)
            applyTeamSort(player, vm, rm);

            // Vanished players get no header/footer or tab name update
            if (vm != null && vm.isVanished(player.getUniqueId())) continue;

            RoleData role = rm != null ? rm.getEffectiveRole(player) : null;
            String rank = role != null ? role.getDisplayName() : "Member";
            String rankColor = role != null ? role.getRoleColorChar() : "f";
            int ping = player.getPing();

            // Plain text replacement. %ping% and %rank% are filled in for each viewer.
            String header = headerStr
                    .replace("%player%", player.getName())
                    .replace("%online%", onlineStr)
                    .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                    .replace("%rank%", rank)
                    .replace("%rank_color%", rankColor)
                    .replace("%ping%", String.valueOf(ping));
            String footer = footerStr
                    .replace("%player%", player.getName())
                    .replace("%online%", onlineStr)
                    .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                    .replace("%ping%", String.valueOf(ping))
                    .replace("%rank%", rank)
                    .replace("%rank_color%", rankColor);

            // Also resolve any PlaceholderAPI placeholders if available
            header = PlaceholderUtil.resolve(player, header);
            footer = PlaceholderUtil.resolve(player, footer);

            player.sendPlayerListHeaderAndFooter(
                    serializer.deserialize(header),
                    serializer.deserialize(footer)
            );

            // Update individual player name in tab list
            updatePlayerNameInTab(player, role, ping);
        }
    }

    private void updatePlayerNameInTab(Player player, RoleData role, int ping) {
        // Build display name - ranks only shown when tab-show-rank is enabled
        StringBuilder displayName = new StringBuilder();
        if (plugin.getConfigManager().isTabShowRank() && role != null) {
            displayName.append(role.getPrefix()).append(" ");
        }
        // Without a role the name is white and no prefix is added.
        String nameColor = role != null ? role.getNameColor() : "&f";
        // Use the (possibly nicknamed) display name instead of the raw username
        String visibleName = player.getName();
        if (plugin.getRoleManager() != null) {
            String nick = plugin.getRoleManager().getNickname(player.getName());
            if (nick != null && !nick.isEmpty()) visibleName = nick;
        }
        displayName.append(nameColor).append(visibleName);

        // Ping-in-name (optional)
        if (plugin.getConfigManager().isTabPingInName()) {
            String pingColor;
            // Ping colours: 99 ms is green, 150 is yellow, 350 is gold, and 500 or more is red.
            if (ping < 100) pingColor = "&a";
            else if (ping < 200) pingColor = "&e";
            else if (ping < 500) pingColor = "&6";
            else pingColor = "&c";
            displayName.append(" ").append(pingColor).append("[").append(ping).append("ms]");
        }

        player.setPlayerListName(toColor(displayName.toString()));
    }

    // ======================== Tab Sorting via Teams ========================

    /**
     * Assigns every visible player on the viewer's scoreboard to a team
     * named by priority, so the player list shows the most-powerful
     * players at the top, and unregisters unused empty teams.
     */
    private void applyTeamSort(Player viewer, VanishManager vm, RoleManager rm) {
        Scoreboard sb = getOrCreatePlayerScoreboard(viewer);
        // Checked on every update, so the viewer is switched back to this board every two seconds
        // if anything else replaced it.
        if (viewer.getScoreboard() != sb) viewer.setScoreboard(sb);

        // Team names still in use on this scoreboard
        Set<String> wantedTeams = new HashSet<>();

        for (Player target : Bukkit.getOnlinePlayers()) {
            boolean hiddenFromViewer = vm != null &&
                    vm.isVanished(target.getUniqueId()) && !viewer.getUniqueId().equals(target.getUniqueId());

            if (hiddenFromViewer) {
                // remove from per-viewer scoreboard
                Team existing = sb.getEntryTeam(target.getName());
                // Only teams this class created are touched. Other teams on the board keep their
                // entries.
                if (existing != null && existing.getName().startsWith("fc_")) {
                    existing.removeEntry(target.getName());
                }
                continue;
            }

            RoleData role = rm != null ? rm.getEffectiveRole(target) : null;
            int prio = role != null ? role.getPriority() : 0;
            // Build team name so lexicographic order = priority DESC: reversed index
            int bucket = Math.max(0, Math.min(999, 999 - prio));
            // Zero padding keeps name order equal to numeric order. For example, fc_099 sorts
            // before fc_899.
            String teamName = String.format("fc_%03d", bucket);
            wantedTeams.add(teamName);

            Team team = sb.getTeam(teamName);
            if (team == null) {
                team = sb.registerNewTeam(teamName);
                team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
                team.setAllowFriendlyFire(true);
                team.setCanSeeFriendlyInvisibles(false);
            }

            Team current = sb.getEntryTeam(target.getName());
            if (current != team) {
                // addEntry handles moving between teams automatically
                team.addEntry(target.getName());
            }
        }

        // Remove empty fc_ teams no longer needed
        for (Team t : new ArrayList<>(sb.getTeams())) {
            if (!t.getName().startsWith("fc_")) continue;
            if (wantedTeams.contains(t.getName())) continue;
            // A team that still holds entries, such as names of players who have left, is kept.
            if (t.getEntries().isEmpty()) {
                t.unregister();
            }
        }
    }

    /** Force an immediate tab update. */
    public void refreshNow() {
        try {
            updateTabList();
        } catch (Throwable t) {
            plugin.getLogger().warning("[TabManager] refreshNow failed: " + t.getMessage());
        }
    }

    private String toColor(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
