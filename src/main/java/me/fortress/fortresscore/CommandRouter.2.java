package me.fortress.fortresscore;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import me.fortress.fortresscore.util.OfflineInventorySession;
import me.fortress.fortresscore.util.OfflineInventoryUtil;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Dispatcher for FortressCore commands.
 */
public class CommandRouter implements CommandExecutor, TabCompleter {

    private FortressCore plugin;

    // ── /invsee ───────────────────────────────────────────────────

    private void handleInvSee(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cThis command can only be run by a player."));
            return;
        }
        if (!hasPermission(player, "fortresscore.invsee")) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&7Usage: &e/invsee <player> [enderchest]"));
            return;
        }

        String targetName = args[0];
        // Any second argument other than "enderchest" (in any case) opens the main inventory.
        boolean openEnderChest = args.length > 1 && args[1].equalsIgnoreCase("enderchest");

        // Resolve UUID first (works for both online and offline)
        final UUID finalTargetUuid = resolveUuid(targetName);
        if (finalTargetUuid == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cPlayer '&e" + targetName + "&c' has never joined this server."));
            return;
        }

        // Try online player first — instant
        Player target = Bukkit.getPlayerExact(targetName);
        // An online target is viewed live. Changes land directly in that player's inventory, with
        // no saved-data round trip.
        if (target != null && target.isOnline()) {
            if (openEnderChest) {
                player.openInventory(target.getEnderChest());
            } else {
                player.openInventory(target.getInventory());
            }
            return;
        }

        // Offline — load saved data async, open on main thread
        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Loading offline inventory for &f" + targetName + "&7..."));

        final UUID targetUuid = finalTargetUuid;
        // Reading saved player data is file I/O, so it runs off the main thread to avoid stalling
        // the server tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                OfflineInventoryUtil.OfflinePlayerData data =
                    OfflineInventoryUtil.loadPlayerData(targetUuid);

                // Inventory views and the Bukkit API must be used on the main thread, so the
                // result is handed back through a sync task.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    OfflineInvseeListener listener = plugin.getOfflineInvseeListener();
                    OfflineInventorySession session =
                        new OfflineInventorySession(targetUuid, targetName, data, false, null);
                    if (openEnderChest) {
                        listener.openEnderChestView(player, session);
                    } else {
                        listener.openMainInventoryView(player, session);
                    }
                });

            } catch (IOException ioe) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix()
                        + "&cNo saved inventory data found for '&e"
                        + targetName + "&c' (uuid=" + targetUuid + ")."));
                    plugin.getAuditLogger().log("INVSEE_OFFLINE_FAIL", player.getName(),
                        "no data file for " + targetName + " uuid=" + targetUuid
                        + ": " + ioe.getMessage());
                });
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix()
                        + "&cFailed to load offline inventory for '&e"
                        + targetName + "&c'."));
                    plugin.getAuditLogger().log("INVSEE_OFFLINE_FAIL", player.getName(),
                        "failed to load offline inv of " + targetName + ": " + e.getMessage());
                });
            }
        });
    }

    // ── /enderchest [player] ──────────────────────────────────────

    private void handleEnderChest(CommandSender sender, String[] args) {
        // Non-player senders are ignored without any message.
        if (!(sender instanceof Player player)) return;

        // With no argument the sender opens their own ender chest. No permission is needed for
        // that. The permission check below applies only to viewing another player's chest.
        if (args.length == 0) {
            player.openInventory(player.getEnderChest());
            return;
        }

        if (!hasPermission(player, "fortresscore.enderchest")) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        String targetName = args[0];

        // Online target — direct access
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null && target.isOnline()) {
            player.openInventory(target.getEnderChest());
            return;
        }

        // Offline — resolve UUID then load async
        final java.util.UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cPlayer '&e" + targetName + "&c' has never joined this server."));
            return;
        }

        // A missing data file is caught here, before any async work is scheduled. The async catch
        // below then only handles failures while reading.
        if (!OfflineInventoryUtil.hasPlayerData(targetUuid)) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cNo saved inventory data found for '&e" + targetName + "&c'."));
            return;
        }

        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Loading offline ender chest for &f" + targetName + "&7..."));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                OfflineInventoryUtil.OfflinePlayerData data =
                    OfflineInventoryUtil.loadPlayerData(targetUuid);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    OfflineInvseeListener listener = plugin.getOfflineInvseeListener();
                    OfflineInventorySession session =
                        new OfflineInventorySession(targetUuid, targetName, data, false, null);
                    listener.openEnderChestView(player, session);
                });

            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix()
                        + "&cFailed to load offline ender chest for '&e" + targetName + "&c'."));
                    plugin.getAuditLogger().log("INVSEE_OFFLINE_FAIL", player.getName(),
                        "failed to load offline ender chest of " + targetName
                        + ": " + e.getMessage());
                });
            }
        });
    }

    // ── /freeze ───────────────────────────────────────────────────

    private void handleFreeze(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.freeze")) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&7Usage: &e/freeze <player>"));
            return;
        }
        // Bukkit.getPlayer matches online players by name prefix, unlike the exact lookups used by
        // the other handlers, so a partial name can select a player here.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }

        if (plugin.getSessionManager().hasSession(target.getUniqueId())) {
            plugin.getSessionManager().removeSession(target.getUniqueId());
            plugin.getEventListener().freezePlayer(target);
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&e" + target.getName() + " &7has been &cfrozen&7."));
            target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cYou have been frozen by a staff member!"));
        } else {
            plugin.getEventListener().unfreezePlayer(target);
            plugin.getSessionManager().createSession(target, "127.0.0.1");
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&e" + target.getName() + " &7has been &aunfrozen&7."));
            target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&aYou have been unfrozen."));
        }
    }

    // ── /gm ───────────────────────────────────────────────────────

    private void handleGamemode(CommandSender sender, String[] args) {
        // Non-player senders are ignored without any message.
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.gamemode")) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&7Usage: &e/gm <0|1|2|3> [player]"));
            return;
        }

        GameMode mode;
        // Matching is exact and case-sensitive, so "Creative" or "C" is rejected as invalid.
        switch (args[0]) {
            case "0", "s", "survival"  -> mode = GameMode.SURVIVAL;
            case "1", "c", "creative"  -> mode = GameMode.CREATIVE;
            case "2", "a", "adventure" -> mode = GameMode.ADVENTURE;
            case "3", "sp", "spectator"-> mode = GameMode.SPECTATOR;
            default -> mode = null;
        }
        if (mode == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&cInvalid gamemode."));
            return;
        }

        // The optional second argument selects an online player by exact name. Without it the
        // sender changes their own mode. Unlike the shortcut commands, the target is not told.
        Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : player;
        if (target == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }
        target.setGameMode(mode);
        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Gamemode for &e" + target.getName()
            + " &7set to &e" + mode.name() + "&7."));
    }

    // ── gamemode shortcuts ────────────────────────────────────────

    private void handleGamemodeShortcut(CommandSender sender, String[] args,
                                         GameMode mode) {
        if (!hasPermission(sender, "fortresscore.gamemode")) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix()
                    + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else {
            // A console sender has to name a target, because there is no sender player to fall
            // back on.
            if (!(sender instanceof Player)) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/gm" + mode.name().toLowerCase().charAt(0)
                    + " [player]"));
                return;
            }
            target = (Player) sender;
        }

        target.setGameMode(mode);
        target.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Gamemode set to &e" + mode.name() + "&7."));
        // This check keeps a self-targeted sender from getting the confirmation twice.
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&7Gamemode for &e" + target.getName()
                + " &7set to &e" + mode.name() + "&7."));
        }
    }

    // ── /time ─────────────────────────────────────────────────────

    private void handleTime(CommandSender sender, long time) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.time")) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        // This only changes the sender's current world. Other worlds keep their time.
        player.getWorld().setTime(time);
        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Time set to &e" + time + "&7."));
    }

    // ── /weather ──────────────────────────────────────────────────

    private void handleWeather(CommandSender sender, boolean storm) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.weather")) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        // This only changes the sender's current world. Other worlds keep their weather.
        player.getWorld().setStorm(storm);
        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Weather set to &e" + (storm ? "storm" : "clear") + "&7."));
    }

    // ── /help ─────────────────────────────────────────────────────

    private void handleHelp(CommandSender sender) {
        Map<String, Map<String, String>> categorized = new LinkedHashMap<>();

        // This map is the commands section of plugin.yml, keyed by command name.
        for (var cmd : plugin.getDescription().getCommands().entrySet()) {
            // A command without a description gets "", which matches no keyword and ends up in
            // "Other".
            String desc = cmd.getValue().containsKey("description")
                ? cmd.getValue().get("description").toString() : "";
            // The first matching keyword wins, top to bottom, and the match is a case-sensitive
            // substring test. A description containing both "Ban" and "Admin" lands in Moderation.
            // "teleport" in lower case matches nothing here.
            String category = desc.contains("Authentication") || desc.contains("Register") || desc.contains("Login") ? "Authentication"
                : desc.contains("Teleport") || desc.contains("Home") || desc.contains("Warp") || desc.contains("Spawn") ? "Teleportation"
                : desc.contains("Ban") || desc.contains("Kick") || desc.contains("Mute") || desc.contains("Freeze") ? "Moderation"
                : desc.contains("Message") || desc.contains("Chat") || desc.contains("Staff") ? "Communication"
                : desc.contains("Vanish") || desc.contains("Fly") || desc.contains("Speed") || desc.contains("God") || desc.contains("Heal") || desc.contains("Feed") || desc.contains("Repair") || desc.contains("Trash") || desc.contains("Hat") || desc.contains("More") || desc.contains("Suicide") || desc.contains("Nick") || desc.contains("Seed") || desc.contains("Enchant") ? "Utility"
                : desc.contains("Owner") || desc.contains("Admin") || desc.contains("Role") || desc.contains("Restart") || desc.contains("Security") || desc.contains("Whitelist") || desc.contains("IP whitelist") || desc.contains("IP blacklist") ? "Admin"
                : desc.contains("Invsee") || desc.contains("Ender") ? "Inventory"
                : desc.contains("Ping") || desc.contains("Info") || desc.contains("Motd") || desc.contains("Near") || desc.contains("Bug") ? "Information"
                : desc.contains("Appeal") || desc.contains("Report") ? "Reports"
                : "Other";
            categorized.computeIfAbsent(category, k -> new LinkedHashMap<>())
                       .put(cmd.getKey(), desc);
        }

        sender.sendMessage(TextUtil.toComponent("&6\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"));
        sender.sendMessage(TextUtil.toComponent("&6\u2551         &lFortressCore Help             &6\u2551"));
        sender.sendMessage(TextUtil.toComponent("&6\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"));

        // This array fixes the printed order of categories. Only the categories listed here are
        // printed. Within a category, commands keep plugin.yml order because both maps are
        // LinkedHashMaps.
        String[] categoryOrder = {"Authentication", "Communication", "Teleportation",
                                   "Moderation", "Utility", "Admin", "Inventory",
                                   "Information", "Reports"};

        for (String cat : categoryOrder) {
            Map<String, String> cmds = categorized.get(cat);
            // Categories with no commands are skipped, so no empty headers are printed.
            if (cmds == null || cmds.isEmpty()) continue;
            sendHelpSection(sender, cat, cmds);
        }

        sender.sendMessage(TextUtil.toComponent("&7Use &e/help <command> &7for detailed usage."));
        sender.sendMessage(TextUtil.toComponent("&7Commands shown depend on your permissions."));
    }

    private void sendHelpSection(CommandSender sender, String title, Map<String, String> commands) {
        ArrayList<String> visible = new ArrayList<>();
        for (Map.Entry<String, String> entry : commands.entrySet()) {
            String cmd = entry.getKey();
            if (!canSeeInHelp(sender, cmd)) continue;
            visible.add("&e/" + cmd + " &7- " + entry.getValue());
        }
        // A category whose commands are all hidden prints no header at all.
        if (visible.isEmpty()) return;

        sender.sendMessage(TextUtil.toComponent("&6&l» &e" + title));
        for (String line : visible) {
            sender.sendMessage(TextUtil.toComponent("  " + line));
        }
        // A blank line separates one section from the next.
        sender.sendMessage(TextUtil.toComponent("  "));
    }

    private boolean canSeeInHelp(CommandSender sender, String cmd) {
        // Non-player senders such as the console see every command.
        if (!(sender instanceof Player)) return true;
        // Three node forms are tried per command, e.g. for "fly": fortresscore.fly,
        // fortresscore.command.fly and fortresscore.command.fly.admin. Any one of them is enough.
        for (String node : new String[]{
                "fortresscore." + cmd,
                "fortresscore.command." + cmd,
                "fortresscore.command." + cmd + ".admin"}) {
            if (hasPermission(sender, node)) return true;
            if (sender.hasPermission(node)) return true;
        }
        if (hasPermission(sender, "fortresscore.admin")) return true;
        if (hasPermission(sender, "fortresscore.owner")) return true;
        // A command that declares no permission is visible to everyone. A name with no registered
        // command gives null and stays hidden.
        PluginCommand pc = plugin.getServer().getPluginCommand(cmd);
        return pc != null && pc.getPermission() == null;
    }

    // ── /vanish ───────────────────────────────────────────────────

    private void handleVanish(CommandSender sender) {
        // No arguments means the sender toggles their own vanish.
        handleVanish(sender, new String[0]);
    }

    private void handleVanish(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.vanish")) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix()
                    + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/vanish [player]"));
                return;
            }
            target = (Player) sender;
        }
        // The state is read back after the toggle, so both messages report the actual result
        // rather than an assumed one.
        plugin.getVanishManager().toggleVanish(target);
        boolean nowVanished = plugin.getVanishManager().isVanished(target.getUniqueId());
        String stateMsg = nowVanished ? "&7You are now &avanished&7." : "&7You are no longer vanished.";
        target.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix() + stateMsg));
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&f" + target.getName()
                + (nowVanished ? " &ais now vanished." : " &cis no longer vanished.")));
        }
    }

    // ── /fly ──────────────────────────────────────────────────────

    private void handleFly(CommandSender sender) {
        // No arguments means the sender toggles their own flight.
        handleFly(sender, new String[0]);
    }

    private void handleFly(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.fly")) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix()
                    + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/fly [player]"));
                return;
            }
            target = (Player) sender;
        }
        // Allow-flight and flying are set to the same value. Disabling flight also stops a player
        // who is mid-air from flying.
        boolean flying = !target.getAllowFlight();
        target.setAllowFlight(flying);
        target.setFlying(flying);
        String state = flying ? "&aenabled" : "&cdisabled";
        target.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Flight " + state + "&7."));
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&7Flight " + state + " &7for &e" + target.getName() + "&7."));
        }
    }

    // ── /socialspy ────────────────────────────────────────────────

    private void handleSocialSpy(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtil.toComponent(
                "&cThis command can only be run by a player."));
            return;
        }
        if (!hasPermission(player, "fortresscore.socialspy")) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        plugin.getMessagingManager().toggleSocialSpy(player);
    }

}
