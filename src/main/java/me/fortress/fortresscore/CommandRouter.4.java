package me.fortress.fortresscore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import me.fortress.fortresscore.manager.RestartManager;
import me.fortress.fortresscore.updater.UpdatePendingState;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /fc command and its subcommands; each subcommand checks its own permission again
 * after the shared gate in handleFc.
 */
public class CommandRouter implements CommandExecutor, TabCompleter {

    private FortressCore plugin;

    /**
     * args holds only what follows the command label, so args[0] is the subcommand. Holding any
     * one of the listed nodes gets past the first gate, and each case then checks its own node.
     * fortresscore.admin passes every check, while fortresscore.update only opens the update
     * branch.
     */
    private void handleFc(CommandSender sender, String[] args) {
        // Per-subcommand permission: user needs at least one subcommand permission
        if (!hasPermission(sender, "fortresscore.command.fc.reload") &&
            !hasPermission(sender, "fortresscore.command.fc.status") &&
            !hasPermission(sender, "fortresscore.command.fc.lockdown") &&
            !hasPermission(sender, "fortresscore.command.fc.auditlog") &&
            !hasPermission(sender, "fortresscore.command.fc.ipinfo") &&
            !hasPermission(sender, "fortresscore.admin") &&
            !hasPermission(sender, "fortresscore.update")) {
            // This message goes to senders who hold none of the nodes, and nothing else is shown
            // to them, not even the help list.
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        // With no subcommand, the help lists only what this sender may run. It is built the same
        // way as the list in the default case, and both must match the permission checks in the
        // cases below, or help will offer commands that are then refused.
        if (args.length < 1) {
            // Show only permitted subcommands in help
            ArrayList<String> allowed = new ArrayList<>();
            if (hasPermission(sender, "fortresscore.command.fc.reload") || hasPermission(sender, "fortresscore.admin")) allowed.add("reload");
            if (hasPermission(sender, "fortresscore.command.fc.status") || hasPermission(sender, "fortresscore.admin")) allowed.add("status");
            if (hasPermission(sender, "fortresscore.command.fc.lockdown") || hasPermission(sender, "fortresscore.admin")) allowed.add("lockdown");
            if (hasPermission(sender, "fortresscore.command.fc.auditlog") || hasPermission(sender, "fortresscore.admin")) allowed.add("auditlog");
            if (hasPermission(sender, "fortresscore.command.fc.ipinfo") || hasPermission(sender, "fortresscore.admin")) allowed.add("ipinfo");
            // appeal, watchlist, report and ai have no per-subcommand node; only
            // fortresscore.admin unlocks them.
            if (hasPermission(sender, "fortresscore.admin")) {
                allowed.add("appeal");
                allowed.add("watchlist");
                allowed.add("report");
                allowed.add("ai");
            }
            if (hasPermission(sender, "fortresscore.update") || hasPermission(sender, "fortresscore.admin")) allowed.add("update");
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Available: &e/fc <" + String.join("|", allowed) + ">"));
            return;
        }

        // Subcommand names match regardless of case, so "/fc RELOAD" runs reload.
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!hasPermission(sender, "fortresscore.command.fc.reload") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                // The reloads run one after another with nothing catching errors. If one throws,
                // the later ones are skipped and no success message or audit entry is sent.
                plugin.getConfigManager().reloadAll();
                plugin.getOwnerManager().reload();
                plugin.getBanManager().reload();
                plugin.getIPScannerManager().reload();
                plugin.getAntiHackManager().reload();
                plugin.getRoleManager().reloadRoles();
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("reload_success")));
                // Any sender that is not a player, such as the console, is recorded in the audit
                // log as "Console".
                String logName = sender instanceof Player ? ((Player) sender).getName() : "Console";
                plugin.getAuditLogger().log("RELOAD", logName, "Reloaded all configs");
                break;

            case "status":
                if (!hasPermission(sender, "fortresscore.command.fc.status") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                boolean lockdown = plugin.getAntiHackManager().isLockdown();
                int bans = plugin.getBanManager().getActiveBanCount();
                int online = Bukkit.getOnlinePlayers().size();
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("status_header")));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("status_players").replace("{players}", String.valueOf(online))));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("status_lockdown").replace("{lockdown}", (lockdown ? "&cActive" : "&aOff"))));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("status_bans").replace("{bans}", String.valueOf(bans))));
                // The restart manager can be null. In that case the two restart lines are left out
                // and the rest of the status is still shown.
                RestartManager rm = plugin.getRestartManager();
                if (rm != null) {
                    sender.sendMessage(TextUtil.toComponent("&7- Next Restart: &e" + rm.getNextRestartTime()));
                    sender.sendMessage(TextUtil.toComponent("&7- Countdown: " + (rm.isCountdownActive() ? "&cActive (&e" + rm.formatTime(rm.getCountdownSeconds()) + " &cremaining)" : "&aInactive")));
                }
                break;

            case "lockdown":
                if (!hasPermission(sender, "fortresscore.command.fc.lockdown") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                // Only "on" and "off" set the state outright. No argument, or any other word,
                // toggles the current state.
                if (args.length > 1) {
                    if (args[1].equalsIgnoreCase("on")) {
                        plugin.getAntiHackManager().enableLockdownManual();
                    } else if (args[1].equalsIgnoreCase("off")) {
                        plugin.getAntiHackManager().disableLockdown();
                    } else {
                        plugin.getAntiHackManager().toggleLockdown();
                    }
                } else {
                    plugin.getAntiHackManager().toggleLockdown();
                }
                // The reply reads the state after the call, so it shows what actually holds. For
                // example, "on" while lockdown is already active still reports enabled.
                if (plugin.getAntiHackManager().isLockdown()) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("lockdown_enabled")));
                } else {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("lockdown_disabled")));
                }
                break;

            case "auditlog":
                if (!hasPermission(sender, "fortresscore.command.fc.auditlog") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                // With no name, targetName is null, which asks for entries across all players and
                // shows "all" in the header. At most 20 entries are requested.
                String targetName = args.length > 1 ? args[1] : null;
                List<Map<String, String>> logs = plugin.getAuditLogger().getRecentLogs(targetName, 20);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("auditlog_header").replace("{player}", targetName != null ? targetName : "all")));
                if (logs.isEmpty()) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("auditlog_empty")));
                } else {
                    for (Map<String, String> log : logs) {
                        // Each entry needs time, event and detail keys, because String.replace
                        // throws on a null replacement.
                        sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("auditlog_entry").replace("{time}", log.get("time")).replace("{event}", log.get("event")).replace("{detail}", log.get("detail"))));
                    }
                }
                break;

            case "ipinfo":
                if (!hasPermission(sender, "fortresscore.command.fc.ipinfo") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc ipinfo <player>"));
                    break;
                }
                // Only online players are found, so an offline name gets player_not_found even if
                // an IP history exists for it.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
                    break;
                }
                String ip = plugin.getIPScannerManager().getPlayerIp(target);
                String proxyStatus = plugin.getIPScannerManager().getPlayerProxyStatus(target);
                String ipHistory = plugin.getLoginManager().getPlayerIpHistory(target.getName());
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("ipinfo_header").replace("{player}", target.getName())));
                // ip, proxyStatus and ipHistory go into String.replace, so each of them must be
                // non-null.
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("ipinfo_ip").replace("{ip}", ip)));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("ipinfo_proxy").replace("{proxy}", proxyStatus)));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("ipinfo_history").replace("{ips}", ipHistory)));
                break;

            case "appeal":
                if (!hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                // The permission check runs before the module check, so non-admins never learn
                // whether the AI modules are loaded.
                if (plugin.getAppealReviewAI() == null) { sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAI module not initialized.")); break; }
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc appeal <list|review|accept|deny|reduce> [id] [%]"));
                    break;
                }
                switch (args[1].toLowerCase()) {
                    case "list":
                        plugin.getAppealReviewAI().listAppeals(sender);
                        break;
                    case "review":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc appeal review <id>")); break; }
                        plugin.getAppealReviewAI().reviewAppeal(sender, args[2]);
                        break;
                    case "accept":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc appeal accept <id>")); break; }
                        plugin.getAppealReviewAI().acceptAppeal(sender, args[2]);
                        break;
                    case "deny":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc appeal deny <id>")); break; }
                        plugin.getAppealReviewAI().denyAppeal(sender, args[2]);
                        break;
                    case "reduce":
                        if (args.length < 4) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc appeal reduce <id> <percent>")); break; }
                        int pct;
                        // Only the number format is checked here. Negative values and values above
                        // 100 are passed on unchanged.
                        try { pct = Integer.parseInt(args[3]); } catch (NumberFormatException e) { sender.sendMessage(TextUtil.toComponent("&cInvalid percent.")); break; }
                        plugin.getAppealReviewAI().reduceAppeal(sender, args[2], pct);
                        break;
                    default:
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc appeal <list|review|accept|deny|reduce> [id] [%]"));
                }
                break;

            case "watchlist":
                if (!hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                if (plugin.getAIWatchlistManager() == null) { sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAI module not initialized.")); break; }
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc watchlist <add|remove|list> [player]"));
                    break;
                }
                switch (args[1].toLowerCase()) {
                    case "add":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc watchlist add <player>")); break; }
                        // Every word from index 3 onward is joined with single spaces into the
                        // reason. For example, "/fc watchlist add Steve spam bot" gives reason
                        // "spam bot"; with no words after the name, the reason is "Manual".
                        String r = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "Manual";
                        plugin.getAIWatchlistManager().addToWatchlist(args[2], r);
                        // The confirmation echoes the name as typed and is sent whatever
                        // addToWatchlist did with it.
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&e" + args[2] + " &7added to watchlist."));
                        break;
                    case "remove":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc watchlist remove <player>")); break; }
                        plugin.getAIWatchlistManager().removeFromWatchlist(args[2]);
                        // This confirmation is also sent unconditionally, even if the name was not
                        // on the watchlist.
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&e" + args[2] + " &7removed from watchlist."));
                        break;
                    case "list":
                        plugin.getAIWatchlistManager().listWatchlist(sender);
                        break;
                    default:
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc watchlist <add|remove|list> [player]"));
                }
                break;

            case "report":
                if (!hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                if (plugin.getSecurityReportAI() == null) { sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAI module not initialized.")); break; }
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc report <latest|generate>"));
                    break;
                }
                switch (args[1].toLowerCase()) {
                    case "latest":
                        plugin.getSecurityReportAI().showLastReport(sender);
                        break;
                    case "generate":
                        // The notice is sent before the task starts. The finished report is not
                        // sent to this sender here; "report latest" shows it.
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Generating AI security report..."));
                        // generateReport runs off the main server thread, so anything it calls
                        // must not need the main thread, as most Bukkit world and player API does.
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getSecurityReportAI().generateReport());
                        break;
                    default:
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc report <latest|generate>"));
                }
                break;

            case "ai":
                if (!hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                if (plugin.getGeminiAIManager() == null) { sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAI module not initialized.")); break; }
                boolean aiEnabled = plugin.getGeminiAIManager().isEnabled();
                sender.sendMessage(TextUtil.toComponent("&6&l--- FortressCore AI Status ---"));
                sender.sendMessage(TextUtil.toComponent("&7Enabled: " + (aiEnabled ? "&aYes" : "&cNo (set ai.enabled: true in config)")));
                if (aiEnabled) {
                    sender.sendMessage(TextUtil.toComponent("&7Calls this minute: &e" + plugin.getGeminiAIManager().getRateLimitCallsThisMinute() + "&7/&e" + plugin.getGeminiAIManager().getRateLimitMax()));
                    sender.sendMessage(TextUtil.toComponent("&7Queued: &e" + plugin.getGeminiAIManager().getQueuedCalls()));
                    sender.sendMessage(TextUtil.toComponent("&7Watchlisted: &e" + plugin.getAIWatchlistManager().getWatchlistSize()));
                    for (Map.Entry<String, Long> e : plugin.getGeminiAIManager().getUsageStats().entrySet()) {
                        sender.sendMessage(TextUtil.toComponent("  &8- &7" + e.getKey() + ": &e" + e.getValue()));
                    }
                }
                break;

            case "update":
                if (!hasPermission(sender, "fortresscore.update") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc update <check|download|apply|cancel|status|changelog>"));
                    break;
                }
                switch (args[1].toLowerCase()) {
                    case "check":
                        plugin.getUpdateManager().checkForUpdate();
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eChecking for updates..."));
                        break;
                    case "download":
                        // A staged update blocks a new download. Without one, download makes the
                        // same call as check.
                        if (plugin.getUpdateManager().isPendingUpdate()) {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eAn update is already staged. Use /fc update apply to install it."));
                        } else {
                            plugin.getUpdateManager().checkForUpdate();
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eChecking for updates and downloading if available..."));
                        }
                        break;
                    case "apply":
                        // apply is only passed on when an update is pending; otherwise the sender
                        // gets an error and nothing is called.
                        if (plugin.getUpdateManager().isPendingUpdate()) {
                            plugin.getUpdateManager().applyPendingUpdate();
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eApplying pending update..."));
                        } else {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo pending update to apply."));
                        }
                        break;
                    case "cancel":
                        // The reply says cancelled even when nothing was pending.
                        plugin.getUpdateManager().cancelPendingUpdate();
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&ePending update cancelled."));
                        break;
                    case "status":
                        String current = plugin.getDescription().getVersion();
                        String pending = plugin.getUpdateManager().getPendingVersion();
                        boolean isPending = plugin.getUpdateManager().isPendingUpdate();
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eCurrent version: &f" + current));
                        // A pending flag without a version still shows "None", the same as having
                        // no update.
                        if (isPending && pending != null) {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&ePending update: &f" + pending + " &a(AVAILABLE)"));
                        } else {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&ePending update: &cNone"));
                        }
                        // List staged JARs
                        File updateDir = new File(plugin.getDataFolder().getParentFile(), "update");
                        // The folder is a sibling of the plugin's data folder, so with the usual
                        // layout this is <plugins>/update.
                        if (updateDir.exists()) {
                            // Only files named FortressCore-*.jar are counted. listFiles returns
                            // null if the directory cannot be read, which shows as None.
                            File[] files = updateDir.listFiles((dir, name) -> name.startsWith("FortressCore-") && name.endsWith(".jar"));
                            if (files != null && files.length > 0) {
                                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eStaged JARs: &f" + files.length));
                                for (File file : files) {
                                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "  &f- " + file.getName()));
                                }
                            } else {
                                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eStaged JARs: &cNone"));
                            }
                        } else {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eStaged JARs: &cNone (directory not found)"));
                        }
                        // Backup count
                        File backupsDir = new File(plugin.getDataFolder(), "backups");
                        int backupCount = 0;
                        if (backupsDir.exists() && backupsDir.isDirectory()) {
                            // Only subdirectories count as backups; plain files in backups are
                            // ignored.
                            File[] backupDirs = backupsDir.listFiles(File::isDirectory);
                            backupCount = backupDirs != null ? backupDirs.length : 0;
                        }
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eBackup count: &f" + backupCount));
                        // Changelog
                        UpdatePendingState state;
                        // The assignment inside the condition relies on short-circuiting, so the
                        // state file is only loaded when an update is pending with a known
                        // version. load may return null, and an empty changelog prints nothing.
                        if (isPending && pending != null && (state = UpdatePendingState.load(plugin.getDataFolder())) != null && state.getChangelog() != null && !state.getChangelog().isEmpty()) {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eChangelog: &f" + state.getChangelog()));
                        }
                        break;
                    case "changelog":
                        if (plugin.getUpdateManager().isPendingUpdate()) {
                            // The state is reloaded from disk on every call, so this shows what is
                            // saved, not a cached copy.
                            UpdatePendingState changelogState = UpdatePendingState.load(plugin.getDataFolder());
                            if (changelogState != null && changelogState.getChangelog() != null && !changelogState.getChangelog().isEmpty()) {
                                // The version in this header comes from the saved state, which can
                                // differ from getPendingVersion() used by status.
                                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&e--- Changelog for v" + changelogState.getNewVersion() + " ---"));
                                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + changelogState.getChangelog()));
                            } else {
                                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo changelog available for pending update."));
                            }
                        } else {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo pending update to show changelog for."));
                        }
                        break;
                    default:
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc update <check|download|apply|cancel|status|changelog>"));
                }
                break;

            default:
                // An unknown subcommand gets the same filtered list as the no-argument help. Keep
                // the two blocks and the case permission checks in step.
                ArrayList<String> allowedDefault = new ArrayList<>();
                if (hasPermission(sender, "fortresscore.command.fc.reload") || hasPermission(sender, "fortresscore.admin")) allowedDefault.add("reload");
                if (hasPermission(sender, "fortresscore.command.fc.status") || hasPermission(sender, "fortresscore.admin")) allowedDefault.add("status");
                if (hasPermission(sender, "fortresscore.command.fc.lockdown") || hasPermission(sender, "fortresscore.admin")) allowedDefault.add("lockdown");
                if (hasPermission(sender, "fortresscore.command.fc.auditlog") || hasPermission(sender, "fortresscore.admin")) allowedDefault.add("auditlog");
                if (hasPermission(sender, "fortresscore.command.fc.ipinfo") || hasPermission(sender, "fortresscore.admin")) allowedDefault.add("ipinfo");
                if (hasPermission(sender, "fortresscore.admin")) { allowedDefault.add("appeal"); allowedDefault.add("watchlist"); allowedDefault.add("report"); allowedDefault.add("ai"); }
                if (hasPermission(sender, "fortresscore.update") || hasPermission(sender, "fortresscore.admin")) allowedDefault.add("update");
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc <" + String.join("|", allowedDefault) + ">"));
                break;
        }
    }
}
