package me.fortress.fortresscore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import me.fortress.fortresscore.manager.BackManager;
import me.fortress.fortresscore.util.ColorUtil;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.scheduler.BukkitTask;

public class CommandRouter implements CommandExecutor, TabCompleter {

    private FortressCore plugin;

    // Remove nickname
    // Clears the nickname from the player's data file off the main thread, then refreshes
    // the display name (if online) and the tab list on the main thread.
    private void removeNickname(CommandSender sender, String targetName, boolean isSelf) {
        // The player data file is read and written off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            FileConfiguration fc =
                    plugin.getLoginManager().getPlayerData(targetName);
            fc.set("nickname", null);
            plugin.getLoginManager().savePlayerData(targetName);

            // Player lookup, display name, tab list and messages go back on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player online = Bukkit.getPlayerExact(targetName);
                if (online != null) plugin.getRoleManager().applyDisplayName(online);
                if (plugin.getTabManager() != null) plugin.getTabManager().refreshNow();
                if (isSelf) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&a[Nick] Your nickname has been removed."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&a[Nick] Removed &f" + targetName + "&a's nickname."));
                }
            });
        });
    }

    //  Nickname validation
    // length, color code permission, character rules, blacklist, uniqueness
    private boolean validateNickname(CommandSender sender, String nickname, String targetName) {
        String raw      = nickname.trim();
        // Length limits count visible characters only, so "&aBob" has length 3 and passes.
        String stripped = ColorUtil.strip(raw); // visible characters only, used for the rest of the checks below

        if (stripped.length() < 3) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cNickname must be at least 3 characters."));
            return false;
        }
        if (stripped.length() > 16) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cNickname cannot exceed 16 characters."));
            return false;
        }
        // Checking if the player typed & color code and if they have permission for it
        if (!hasPermission(sender, "fortresscore.nick.color") && raw.contains("&")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cYou don't have permission to use color codes in nicknames."));
            return false;
        }
        for (char c : stripped.toCharArray()) {
            // Letters and digits from any script are accepted, along with underscore, hyphen and
            // space.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != ' ') {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&cNickname contains invalid characters."));
                return false;
            }
        }
        for (Pattern p : plugin.getConfigManager().getUsernameBlacklistPatterns()) {
            if (p.matcher(stripped).find()) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&cThat nickname is not allowed."));
                return false;
            }
        }
        // A nickname may not match a registered real username, compared on the visible text.
        if (plugin.getLoginManager().isRegistered(stripped)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cThat nickname is another player's real username. Choose a different one."));
            return false;
        }
        // Checks that the nickname isn't already used by another player
        if (plugin.getLoginManager().isNicknameTaken(nickname, targetName)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cThat nickname is already taken by another player."));
            return false;
        }
        return true;
    }

    // Nickname list
    private void handleNickList(CommandSender sender, int page) {
        ArrayList<String> lines = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            FileConfiguration fc =
                    plugin.getLoginManager().getPlayerData(p.getName());
            String nick = fc.getString("nickname");
            // Only online players with a non-empty nickname are listed.
            if (nick != null && !nick.isEmpty()) {
                String rendered = ColorUtil.translate(nick);
                lines.add("&e" + p.getName() + " &7→ &r" + rendered);
            }
        }
        if (lines.isEmpty()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7No players currently have nicknames set."));
            return;
        }
        int pageSize = 10;
        // Ceiling division: 23 lines gives (23 + 9) / 10 = 3 pages.
        int maxPages = Math.max(1, (lines.size() + pageSize - 1) / pageSize);
        // Clamp out-of-range requests: page 0 or -5 becomes 1, and page 99 with 3 pages becomes 3.
        page = Math.max(1, Math.min(page, maxPages));
        int start = (page - 1) * pageSize;
        // The last page may be short: page 3 of 23 lines shows indices 20 to 22.
        int end   = Math.min(start + pageSize, lines.size());

        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + "&6Nicknames (&e" + page + "&6/&e" + maxPages + "&6):"));
        for (int i = start; i < end; i++) {
            sender.sendMessage(TextUtil.toComponent(lines.get(i)));
        }
    }

    // /back
    private void handleBack(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }
        // The login session is checked before permission, so players who are not logged in get the
        // login message, not the permission message.
        if (!plugin.getSessionManager().hasSession(player.getUniqueId())) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("back_not_logged_in")));
            return;
        }
        if (!hasPermission(sender, "fortresscore.back")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        BackManager bm = plugin.getBackManager();
        if (bm.isOnCooldown(player.getUniqueId())) {
            long remaining = bm.getRemainingCooldown(player.getUniqueId());
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("back_cooldown")
                    .replace("{remaining}", String.valueOf(remaining))));
            return;
        }
        if (!bm.hasBackLocation(player.getUniqueId())) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("back_none")));
            return;
        }
        // Read the stored location and reason before the consume call, and use this copy for the
        // teleport and the messages.
        BackManager.BackLocation backLoc = bm.peekBackLocation(player.getUniqueId());
        bm.consumeBackLocation(player);
        player.teleport(backLoc.location);
        // The cooldown starts only after a successful teleport. Every earlier return leaves the
        // player free to retry.
        bm.setCooldown(player.getUniqueId());
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("back_teleported")));
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("back_reason")
                .replace("{reason}", backLoc.reason)));
        plugin.getAuditLogger().log("BACK_USED", player.getName(),
                "Teleported to " + backLoc.reason + " location");
    }

    // Tab completes
    private List<String> tabNick(String[] args, CommandSender sender) {
        boolean canOthers = hasPermission(sender, "fortresscore.nick.others");
        if (args.length == 1) {
            ArrayList<String> list = new ArrayList<>();
            if (canOthers) list.addAll(onlinePlayers());
            // "off" is always offered as a first argument, even without permission to target
            // others.
            list.add("off");
            return match(args[0], list);
        }
        if (args.length == 2 && canOthers) {
            for (String name : onlinePlayers()) {
                // A second suggestion is offered only when the first argument names an online
                // player, ignoring case.
                if (name.equalsIgnoreCase(args[0])) {
                    return match(args[1], "off");
                }
            }
        }
        return Collections.emptyList();
    }

    // Active vein test sessions
    private final Map<UUID, VeinTestSession> activeVeinTests =
            new ConcurrentHashMap<>();

    // One active vein test
    private static class VeinTestSession {
        String                targetName;
        UUID                  targetUUID;
        List<Location>        placedBlocks;
        Map<Location, Material> originalBlocks;
        Material               oreType;
        long                   placedAt;
        String                 placedBy;
        int                    totalPlaced;
        int                    mined;
        BukkitTask             expireTask;
    }


    // Listens for BlockBreakEvent and increments the mined count when the test player breaks a placed vein block.
    // When mined count hits total, trigger the x-ray alert and end the session.
    private class VeinBreakListener implements Listener {
        @EventHandler
        public void onBlockBreak(BlockBreakEvent event) {
            Block broken = event.getBlock();
            Location locKey = broken.getLocation();

            // Search every active session for a matching placed block
            for (Map.Entry<UUID, VeinTestSession> entry : activeVeinTests.entrySet()) {
                VeinTestSession session = entry.getValue();

                // Location equality means the same world and block coordinates must match exactly.
                if (!session.placedBlocks.contains(locKey)) continue;

                // Making sure the breaker is the test player (UUID match)
                if (!event.getPlayer().getUniqueId().equals(session.targetUUID)) continue;

                session.mined++;

                // Both collections drop the location, so breaking the same spot again later is not
                // counted a second time and the block is no longer held as an original to put
                // back.
                session.originalBlocks.remove(locKey);
                session.placedBlocks.remove(locKey);

                // When every placed block is mined, the alert fires once and the session ends.
                if (session.mined >= session.totalPlaced) {
                    triggerXrayAlert(session, broken.getLocation());

                    // Cancel the pending expiry before dropping the session, so the timer does not
                    // run against a finished test.
                    if (session.expireTask != null) session.expireTask.cancel();
                    // Removing during iteration is allowed on a ConcurrentHashMap, and the return
                    // right after ends the loop anyway.
                    activeVeinTests.remove(entry.getKey());
                }
                // Stop after the first matching session, so one broken block counts toward at most
                // one test.
                return;
            }
        }
    }

}
