package me.fortress.fortresscore;
import java.util.ArrayList;
import java.util.Arrays;

import me.fortress.fortresscore.bugreport.BugReportManager;
import me.fortress.fortresscore.manager.ConfigManager;
import me.fortress.fortresscore.manager.IpWhitelistManager;
import me.fortress.fortresscore.manager.RestartManager;
import me.fortress.fortresscore.manager.RoleData;
import me.fortress.fortresscore.manager.RoleManager;
import me.fortress.fortresscore.util.ColorUtil;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * This class routes plugin commands to per-command handlers. Each handler checks its own
 * permission and argument count before calling a manager. Subcommands are matched on the
 * lowercased first argument.
 */
public class CommandRouter implements CommandExecutor, TabCompleter 
{
    /**
     * All managers, config messages and the message prefix are reached through this plugin
     * instance.
     */
    private FortressCore plugin;

    private void handleExt(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ext")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
        // An explicit player name takes precedence. Without one, a player sender targets
        // themselves, and the console gets usage because it has no default target.
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/ext [player]"));
            return;
        }

        // Setting fire ticks to zero puts out any current burning at once.
        target.setFireTicks(0);
        target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + "&aThe flames have been extinguished!"));
        // This is skipped when the sender is the target, so a self-use produces only the single
        // message above.
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&e" + target.getName() + " &7has been extinguished."));
        }
    }

    private void handleRestart(CommandSender sender, String[] args) {
        RestartManager rm = plugin.getRestartManager();
        // The restart manager can be null. Every branch below dereferences it, so this check must
        // stay first.
        if (rm == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cRestart manager is not available."));
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent("&6&l--- Restart ---"));
            sender.sendMessage(TextUtil.toComponent("&7Usage: &e/restart <now|in|cancel|status|settime|removetime|reload>"));
            sender.sendMessage(TextUtil.toComponent("&7Next restart: &e" + rm.getNextRestartTime()));
            return;
        }

        // Subcommands are matched after lowercasing, so "NOW" and "now" behave the same. An
        // unknown subcommand falls through to the same help as no arguments.
        switch (args[0].toLowerCase()) {
            case "now" -> {
                // The reason is every argument after "now", joined with spaces, or null when none
                // is given. For example, "/restart now map update" gives reason "map update".
                String reason = args.length > 1
                        ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                        : null;
                rm.handleNow(sender, reason);
            }
            case "in" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&7Usage: &e/restart in <seconds|minutes> [reason]"));
                    return;
                }
                // For "in", args[1] is the delay and the reason starts at index 2. For example,
                // "/restart in 5m patch" gives delay "5m" and reason "patch".
                String reason = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : null;
                rm.handleIn(sender, args[1], reason);
            }
            case "cancel" -> rm.handleCancel(sender);
            case "status" -> rm.handleStatus(sender);
            case "settime" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&7Usage: &e/restart settime <HH:mm>"));
                    return;
                }
                rm.handleSetTime(sender, args[1]);
            }
            case "removetime" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&7Usage: &e/restart removetime <HH:mm>"));
                    return;
                }
                rm.handleRemoveTime(sender, args[1]);
            }
            case "reload" -> rm.handleReload(sender);
            default -> {
                sender.sendMessage(TextUtil.toComponent("&6&l--- Restart ---"));
                sender.sendMessage(TextUtil.toComponent("&7Usage: &e/restart <now|in|cancel|status|settime|removetime|reload>"));
                sender.sendMessage(TextUtil.toComponent("&7Next restart: &e" + rm.getNextRestartTime()));
            }
        }
    }

    /**
     * This command has no permission check and no arguments, so any sender can view it.
     */
    private void handleMotd(CommandSender sender) {
        sender.sendMessage(TextUtil.toComponent("&6&lWelcome to the server!"));
        sender.sendMessage(TextUtil.toComponent("&7Running &eFortressCore v" + plugin.getDescription().getVersion()));
        sender.sendMessage(TextUtil.toComponent("&7Players online: &e" + Bukkit.getOnlinePlayers().size()));
        // This is the only dynamic security line. It reports lockdown from the anti-hack manager
        // at the moment the command runs.
        sender.sendMessage(TextUtil.toComponent("&7Security status: " + (plugin.getAntiHackManager().isLockdown()
                ? "&cLOCKDOWN" : "&aSecure")));
    }

    private void handleIpWhitelist(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.command.ipwhitelist")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent("&7Usage: /ipwhitelist <add|remove|list|toggle> [ip]"));
            return;
        }
        IpWhitelistManager manager = plugin.getIpWhitelistManager();
        switch (args[0].toLowerCase()) {
            case "add" -> {
                if (args.length < 2) { sender.sendMessage(TextUtil.toComponent("&7Usage: /ipwhitelist add <ip>")); return; }
                // The sender's name is passed along with the IP on both add and remove.
                manager.addIp(args[1], sender.getName());
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&e" + args[1] + " &7added to IP whitelist."));
            }
            case "remove" -> {
                if (args.length < 2) { sender.sendMessage(TextUtil.toComponent("&7Usage: /ipwhitelist remove <ip>")); return; }
                manager.removeIp(args[1], sender.getName());
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&e" + args[1] + " &7removed from IP whitelist."));
            }
            case "list" -> {
                sender.sendMessage(TextUtil.toComponent("&6&l--- IP Whitelist ---"));
                sender.sendMessage(TextUtil.toComponent("&7Enabled: " + (manager.isEnabled() ? "&aYes" : "&cNo")));
                sender.sendMessage(TextUtil.toComponent("&7IPs: &e" + String.join(", ", manager.getWhitelistedIps())));
                sender.sendMessage(TextUtil.toComponent("&7Ranges: &e" + String.join(", ", manager.getWhitelistedRanges())));
            }
            case "toggle" -> {
                // The confirmation reads isEnabled after the flip, so it reports the new state.
                manager.setEnabled(!manager.isEnabled());
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&7IP whitelist " + (manager.isEnabled() ? "&aenabled" : "&cdisabled") + "&7."));
            }
            default -> sender.sendMessage(TextUtil.toComponent("&7Usage: /ipwhitelist <add|remove|list|toggle> [ip]"));
        }
    }

    private void handleAppeal(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }
        // Appeals are off when the reviewer is absent or the config flag is false. A missing
        // "ai.appeals.enabled" key counts as enabled.
        if (plugin.getAppealReviewAI() == null || !plugin.getConfig().getBoolean("ai.appeals.enabled", true)) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cThe appeals system is not enabled."));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/appeal <your appeal message>"));
            return;
        }
        // There are no subcommands, so all arguments, including the first, form the appeal text.
        String message = String.join(" ", args);
        plugin.getAppealReviewAI().submitAppeal(player, message);
    }

    private void handleIpBlacklist(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.command.ipblacklist")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent("&7Usage: /ipblacklist <add|remove|list> [ip]"));
            return;
        }

        ConfigManager configManager = plugin.getConfigManager();
        // This works on a copy of the configured blacklist, so the stored list changes only
        // through saveIpBlacklist. The "list" branch prints this same snapshot.
        ArrayList<String> list = new ArrayList<>(configManager.getIpBlacklist());

        switch (args[0].toLowerCase()) {
            case "add" -> {
                if (args.length < 2) { sender.sendMessage(TextUtil.toComponent("&7Usage: /ipblacklist add <ip>")); return; }
                // Matching is by exact string, so duplicates are refused only when spelled
                // identically.
                if (list.contains(args[1])) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&cThat IP is already blacklisted."));
                    return;
                }
                list.add(args[1]);
                configManager.saveIpBlacklist(list);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&e" + args[1] + " &7added to IP blacklist."));
            }
            case "remove" -> {
                if (args.length < 2) { sender.sendMessage(TextUtil.toComponent("&7Usage: /ipblacklist remove <ip>")); return; }
                // The list is saved only when an entry was actually removed, so an unknown IP
                // leaves the config untouched.
                if (list.remove(args[1])) {
                    configManager.saveIpBlacklist(list);
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&e" + args[1] + " &7removed from IP blacklist."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&cThat IP was not blacklisted."));
                }
            }
            case "list" -> {
                sender.sendMessage(TextUtil.toComponent("&6&l--- IP Blacklist ---"));
                sender.sendMessage(TextUtil.toComponent("&7IPs: &e" + String.join(", ", list)));
            }
            default -> sender.sendMessage(TextUtil.toComponent("&7Usage: /ipblacklist <add|remove|list> [ip]"));
        }
    }

    private void handleRole(CommandSender sender, String[] args) {
        // Either the admin permission or the owner check is enough to use any /role subcommand.
        if (!hasPermission(sender, "fortresscore.admin") && !hasOwnerPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("role_no_permission")));
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/role <give|take|info|list|create|delete|edit|addperm|delperm|setdefault>"));
            return;
        }

        RoleManager rm = plugin.getRoleManager();
        String prefix = plugin.getConfigManager().getPrefix();

        switch (args[0].toLowerCase()) {
            case "give" -> {
                if (args.length < 3) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role give <player> <role>"));
                    return;
                }
                String targetName = args[1];
                String roleId = args[2].toUpperCase();

                // A role must both resolve through getRole and appear as a key in getRoles. The id
                // is uppercased first, so "vip" and "VIP" name the same role, while the error
                // message echoes the name as typed.
                if (rm.getRole(roleId) == null || !rm.getRoles().containsKey(roleId)) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + plugin.getConfigManager().getMessage("role_not_found")
                                    .replace("{role}", args[2])));
                    return;
                }

                // Non-player senders are recorded as "Console" in the role metadata and the audit
                // log.
                String assignedBy = sender instanceof Player p ? p.getName() : "Console";
                rm.setPlayerRole(targetName, roleId, assignedBy);
                plugin.getAuditLogger().log("ROLE_ASSIGN", targetName,
                        "role=" + roleId + " by=" + assignedBy);

                String msg = plugin.getConfigManager().getMessage("role_given")
                        .replace("{role}", roleId)
                        .replace("{player}", targetName);
                sender.sendMessage(TextUtil.toComponent(prefix + msg));

                // The role is stored by name whether or not the player is online. Only an online
                // target gets the notice and a tab list and scoreboard refresh; the lookup returns
                // null otherwise.
                Player online = Bukkit.getPlayerExact(targetName);
                if (online != null) {
                    String playerMsg = plugin.getConfigManager().getMessage("role_assigned")
                            .replace("{role}", roleId);
                    online.sendMessage(TextUtil.toComponent(prefix + playerMsg));
                    plugin.getTabManager().updateTabList();
                    plugin.getScoreboardManager().updatePlayerScoreboard(online);
                }
            }

            case "take" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role take <player>"));
                    return;
                }
                String targetName = args[1];
                String assignedBy = sender instanceof Player p ? p.getName() : "Console";
                rm.setPlayerRole(targetName, rm.getPlayerRoleId("__default__"), assignedBy);

                // The default role is the first role flagged as default in priority order. If no
                // role carries the flag, "MEMBER" is used. This assignment runs last, so it is the
                // role the player keeps.
                String defId = rm.getRolesSortedByPriority().stream()
                        .filter(RoleData::isDefault)
                        .findFirst()
                        .map(RoleData::getId)
                        .orElse("MEMBER");
                rm.setPlayerRole(targetName, defId, assignedBy);
                plugin.getAuditLogger().log("ROLE_RESET", targetName, "reset by=" + assignedBy);

                sender.sendMessage(TextUtil.toComponent(prefix
                        + plugin.getConfigManager().getMessage("role_taken")
                                .replace("{player}", targetName)));

                Player online = Bukkit.getPlayerExact(targetName);
                if (online != null) {
                    plugin.getTabManager().updateTabList();
                    plugin.getScoreboardManager().updatePlayerScoreboard(online);
                }
            }

            case "info" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role info <player>"));
                    return;
                }
                String targetName = args[1];
                RoleData role = rm.getPlayerRole(targetName);
                // This code reads meta[0] as the assigner and meta[1] as the assignment time. The
                // returned array must hold at least two entries.
                String[] meta = rm.getPlayerMeta(targetName);
                sender.sendMessage(TextUtil.toComponent("&6&l--- Role Info: " + targetName + " ---"));
                sender.sendMessage(TextUtil.toComponent("&7Role: &e" + role.getId()
                        + " &7(" + role.getDisplayName() + ")"));
                sender.sendMessage(TextUtil.toComponent("&7Prefix: " + role.getPrefix()));
                sender.sendMessage(TextUtil.toComponent("&7Chat color: " + role.getChatColor() + "example"));
                sender.sendMessage(TextUtil.toComponent("&7Priority: &e" + role.getPriority()));
                sender.sendMessage(TextUtil.toComponent("&7Assigned by: &e" + meta[0]));
                sender.sendMessage(TextUtil.toComponent("&7Assigned at: &e" + meta[1]));
                sender.sendMessage(TextUtil.toComponent("&7Permissions: &e"
                        + String.join(", ", role.getPermissions())));
            }

            case "list" -> {
                sender.sendMessage(TextUtil.toComponent("&6&l--- Roles ---"));
                for (RoleData role : rm.getRolesSortedByPriority()) {
                    long count = rm.countPlayersWithRole(role.getId());
                    sender.sendMessage(TextUtil.toComponent(
                            role.getPrefix()
                            + " &7| priority: &e" + role.getPriority()
                            + " &7| players: &e" + count
                            + (role.isProtected() ? " &8[protected]" : "")
                            + (role.isDefault() ? " &a[default]" : "")));
                }
            }

            case "create" -> {
                // All four values are required. The prefix and chat color are single arguments, so
                // neither may contain spaces.
                if (args.length < 5) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&7Usage: &e/role create <id> <priority> <prefix> <chat_color>"));
                    return;
                }
                String id = args[1];
                int priority;
                try {
                    // Only the number format is checked here. The 1-99 range is left to
                    // createRole, whose false result covers both an out-of-range priority and an
                    // existing id.
                    priority = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&cPriority must be a number 1-99."));
                    return;
                }
                String rPrefix = args[3];
                String chatColor = args[4];

                // The chat color must pass ColorUtil before any role is created. The error message
                // describes the form as an ampersand followed by 0-9 or a-f.
                if (!ColorUtil.isValidColorCode(chatColor)) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&cInvalid color code. Use format &e&X &cwhere X is 0-9 or a-f."));
                    return;
                }

                if (rm.createRole(id, priority, rPrefix, chatColor)) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&aRole &e" + id.toUpperCase()
                            + " &acreated. Use &e/fc reload &ato activate fully."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&cFailed to create role. ID may already exist or priority is out of range."));
                }
            }

            case "delete" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role delete <id>"));
                    return;
                }
                String id = args[1].toUpperCase();
                RoleData role = rm.getRole(id);
                if (role == null || !rm.getRoles().containsKey(id)) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + plugin.getConfigManager().getMessage("role_not_found")
                                    .replace("{role}", args[1])));
                    return;
                }
                // Protected roles are refused before deleteRole is called, even when the id
                // exists.
                if (role.isProtected()) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + plugin.getConfigManager().getMessage("role_protected")));
                    return;
                }
                // A false result from deleteRole is reported as a generic failure. The success
                // text says affected players were reset to the default role.
                if (rm.deleteRole(id)) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&aRole &e" + id
                            + " &adeleted. Affected players reset to default."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&cCould not delete role."));
                }
            }

            case "edit" -> {
                if (args.length < 4) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&7Usage: &e/role edit <id> <field> <value>"));
                    sender.sendMessage(TextUtil.toComponent("&7Fields: prefix, suffix, chat_color, name_color, role_color, priority, display_name"));
                    return;
                }
                String id = args[1];
                String field = args[2];
                // Everything after the field name is joined with single spaces, so values may
                // contain spaces. For example, "/role edit VIP display_name Very Important" gives
                // value "Very Important".
                String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

                // A false result covers an unknown field, a bad value format or an unknown role
                // id, and the reply names all three.
                if (rm.editRoleField(id, field, value)) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&aUpdated &e" + field
                            + " &afor role &e" + id.toUpperCase() + "&a. Use &e/fc reload &ato apply."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&cFailed. Check field name, value format, or role ID."));
                }
            }

            case "addperm" -> {
                if (args.length < 3) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role addperm <id> <permission>"));
                    return;
                }
                // The role id is passed as typed. The reply shows it uppercased.
                if (rm.addPermission(args[1], args[2])) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&aAdded &e" + args[2]
                            + " &ato role &e" + args[1].toUpperCase() + "&a."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&cFailed. Role not found or permission already present."));
                }
            }

            case "delperm" -> {
                if (args.length < 3) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role delperm <id> <permission>"));
                    return;
                }
                if (rm.removePermission(args[1], args[2])) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&aRemoved &e" + args[2]
                            + " &afrom role &e" + args[1].toUpperCase() + "&a."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&cFailed. Role not found or permission not present."));
                }
            }

            case "setdefault" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&7Usage: &e/role setdefault <id>"));
                    return;
                }
                // A false result is reported as an unknown role. The reply tells the sender that a
                // reload is needed to apply the change.
                if (rm.setDefaultRole(args[1])) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&aDefault role set to &e"
                            + args[1].toUpperCase() + "&a. Use &e/fc reload &ato apply."));
                } else {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&cRole not found."));
                }
            }

            default ->
                sender.sendMessage(TextUtil.toComponent(prefix
                        + "&7Usage: &e/role <give|take|info|list|create|delete|edit|addperm|delperm|setdefault>"));
        }
    }

    private void handleBugReport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }
        BugReportManager brm = plugin.getBugReportManager();
        // The manager can be null. The player is told the system is unavailable instead of the
        // call failing.
        if (brm == null) {
            player.sendMessage(TextUtil.toComponent("&c[BugReport] System is not available. Please contact staff."));
            return;
        }

        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent("&7Usage: &e/bugreport <description>"));
            player.sendMessage(TextUtil.toComponent("&7       &e/bugreport confirm"));
            player.sendMessage(TextUtil.toComponent("&7       &e/bugreport cancel"));
            return;
        }

        // These keywords win over free text. Any other first word starts a description, and that
        // word is kept in the description. A description beginning with "confirm", "cancel",
        // "list" or "status" therefore runs that action instead.
        switch (args[0].toLowerCase()) {
            case "confirm" -> brm.confirmReport(player);
            case "cancel" -> brm.cancelReport(player);
            case "list" -> brm.listReports(player);
            case "status" -> brm.showStatus(player);
            default -> {
                String description = String.join(" ", args);
                brm.submitReport(player, description);
            }
        }
    }

}
