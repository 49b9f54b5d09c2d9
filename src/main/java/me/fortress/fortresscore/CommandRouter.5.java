package me.fortress.fortresscore;
import java.util.Arrays;
import java.util.UUID;
import me.fortress.fortresscore.manager.WhitelistManager;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * Routes the plugin's player and staff commands. Every handler that checks access returns right
 * after sending its denial message, before any state changes.
 */
public class CommandRouter implements CommandExecutor, TabCompleter {
    
    private FortressCore plugin;

    /**
     * Stores the sender's current position under "spawn.*" and saves the config to disk, so the
     * value lasts across restarts. Only owners can do this. A non-player is turned away because
     * there is no location to read.
     */
    private void handleSetSpawn(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("console_only")));
            return;
        }

        Player player = (Player) sender;
        
        if (!plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Location loc = player.getLocation();
        plugin.getConfig().set("spawn.x", loc.getX());
        plugin.getConfig().set("spawn.y", loc.getY());
        plugin.getConfig().set("spawn.z", loc.getZ());
        plugin.getConfig().set("spawn.yaw", loc.getYaw());
        plugin.getConfig().set("spawn.pitch", loc.getPitch());
        // The world is stored by name. handleSpawn resolves it again with Bukkit.getWorld and
        // refuses to teleport if no loaded world has that name.
        plugin.getConfig().set("spawn.world", loc.getWorld().getName());
        plugin.saveConfig();

        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            plugin.getConfigManager().getMessage("setspawn_success")));
        plugin.getAuditLogger().log("SPAWN_SET", player.getName(), "Set login spawn");
    }

    /**
     * Reads back the keys written by handleSetSpawn. Yaw and pitch come back as doubles and are
     * cast down to float for the Location.
     */
    private void handleSpawn(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("console_only")));
            return;
        }

        Player player = (Player) sender;
        
        // Checks only the "spawn" section. A partial section still reaches the reads below, where
        // absent numbers come back as 0.
        if (!plugin.getConfig().contains("spawn")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("spawn_not_set")));
            return;
        }

        double x = plugin.getConfig().getDouble("spawn.x");
        double y = plugin.getConfig().getDouble("spawn.y");
        double z = plugin.getConfig().getDouble("spawn.z");
        float yaw = (float) plugin.getConfig().getDouble("spawn.yaw");
        float pitch = (float) plugin.getConfig().getDouble("spawn.pitch");
        String worldName = plugin.getConfig().getString("spawn.world");

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("spawn_not_set")));
            return;
        }

        // The current location must be recorded before teleport() moves the player. Otherwise the
        // recorded point would be the spawn itself.
        plugin.getBackManager().recordTeleport(player, player.getLocation());
        player.teleport(new Location(world, x, y, z, yaw, pitch));
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            plugin.getConfigManager().getMessage("spawn_teleported")));
    }
    
    /**
     * Console always passes. Players pass only as owners. Any other sender type, such as a command
     * block, is refused.
     */
    private boolean hasOwnerPermission(CommandSender sender) {
        if (sender instanceof ConsoleCommandSender) {
            return true;
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return plugin.getOwnerManager().isOwner(player.getUniqueId());
        }
        return false;
    }
    
    /**
     * Console always passes. Players are checked through the role manager rather than Bukkit
     * permissions. Other sender types are refused.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        if (sender instanceof ConsoleCommandSender) {
            return true;
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return plugin.getRoleManager().hasPermission(player, permission);
        }
        return false;
    }
    
    /**
     * Owners bypass the check. Everyone else is checked against Bukkit's own permission system.
     */
    private boolean hasPermissionLegacy(CommandSender sender, String permission) {
        if (sender instanceof ConsoleCommandSender) {
            return true;
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (plugin.getOwnerManager().isOwner(player.getUniqueId())) {
                return true;
            }
            return player.hasPermission(permission);
        }
        return false;
    }
    
    /**
     * Only players can use 2FA. Any other sender returns without a reply.
     */
    private void handle2FA(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            return;
        }
        
        Player player = (Player) sender;
        
        if (args.length < 1) {
            boolean enabled = plugin.getTwoFactorAuthManager().isEnabled(player);
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&72FA is currently: " + (enabled ? "&aEnabled" : "&cDisabled")));
            player.sendMessage(TextUtil.toComponent("&7Usage: /2fa <enable|confirm|verify|disable|status>"));
            return;
        }
        
        switch (args[0].toLowerCase()) {
            case "enable":
                plugin.getTwoFactorAuthManager().enable2FA(player);
                break;
            case "confirm":
                if (args.length < 2) {
                    player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /2fa confirm <code>"));
                    return;
                }
                plugin.getTwoFactorAuthManager().confirm2FA(player, args[1]);
                break;
            case "verify":
                if (args.length < 2) {
                    player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /2fa verify <code>"));
                    return;
                }
                // A failed verify sends nothing from here. On success, the session is created with
                // the player's IP first and the player is unfrozen after that.
                if (plugin.getTwoFactorAuthManager().verifyCode(player, args[1])) {
                    player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&a2FA verification successful!"));
                    String ip = plugin.getIPScannerManager().getPlayerIp(player);
                    plugin.getSessionManager().createSession(player, ip);
                    plugin.getEventListener().unfreezePlayer(player);
                }
                break;
            case "disable":
                // Disabling is refused when 2FA is off. Enabling has no matching check here.
                if (!plugin.getTwoFactorAuthManager().isEnabled(player)) {
                    player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&c2FA is not enabled."));
                    return;
                }
                plugin.getTwoFactorAuthManager().disable2FA(player);
                break;
            case "status":
                boolean enabled = plugin.getTwoFactorAuthManager().isEnabled(player);
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&72FA status: " + (enabled ? "&aEnabled" : "&cDisabled")));
                break;
            default:
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&7Usage: /2fa <enable|confirm|verify|disable|status>"));
        }
    }

    private void handleKick(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.command.kick")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/kick <player> [reason]"));
            return;
        }
        
        // getPlayer matches online players by name prefix, so a partial name can select a
        // different player. /speed uses getPlayerExact instead.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }
        
        // Everything after the name becomes the reason. For example, "/kick Bob spam and ads"
        // gives "spam and ads".
        String reason = args.length > 1 ? 
            String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        String kicker = sender instanceof Player ? ((Player) sender).getName() : "Console";
        
        plugin.getKickManager().kickPlayer(target, reason, kicker);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + target.getName() + " &7has been kicked."));
    }

    private void handleMute(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.mute")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/mute <player> [duration] [reason]"));
            return;
        }
        
        String targetName = args[0];
        // The target is identified by UUID rather than by an online Player. A null result is
        // reported as "never joined".
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cPlayer &e" + targetName + " &chas never joined this server."));
            return;
        }
        if (plugin.getMuteManager().isMuted(targetUuid)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cThat player is already muted."));
            return;
        }
        
        int duration = 0;
        String reason = "No reason specified";
        
        // The second argument is treated as a duration only if it parses as an int. "/mute Bob 30
        // spam" gives duration 30 and reason "spam". "/mute Bob spam here" leaves duration at 0
        // and gives reason "spam here". parseInt runs first, so the reason is only reassigned in
        // the try block when the number parses.
        if (args.length > 1) {
            try {
                duration = Integer.parseInt(args[1]);
                reason = args.length > 2 ? 
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
            } catch (NumberFormatException e) {
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        
        String muter = sender instanceof Player ? ((Player) sender).getName() : "Console";
        plugin.getMuteManager().mutePlayer(targetName, targetUuid, reason, muter, duration);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + targetName + " &7has been muted."));
    }

    private void handleUnmute(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.mute")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/unmute <player>"));
            return;
        }
        
        String targetName = args[0];
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cPlayer &e" + targetName + " &chas never joined this server."));
            return;
        }
        if (!plugin.getMuteManager().isMuted(targetUuid)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cThat player is not muted."));
            return;
        }
        
        String unmuter = sender instanceof Player ? ((Player) sender).getName() : "Console";
        plugin.getMuteManager().unmutePlayer(targetName, targetUuid, unmuter);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + targetName + " &7has been unmuted."));
    }

    private void handleKickAll(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.command.kickall")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        // All arguments form the reason. With none, the reason is "Server restart".
        String reason = args.length > 0 ? String.join(" ", args) : "Server restart";
        String kicker = sender instanceof Player ? ((Player) sender).getName() : "Console";
        
        plugin.getKickManager().kickAll(reason, kicker);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&7Kicked all non-staff players."));
    }

    private void handleWhitelist(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.command.whitelist")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        WhitelistManager whitelist = plugin.getWhitelistManager();
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent("&7Usage: /whitelist <on|off|add|remove|list|addip|removeip>"));
            return;
        }
        
        // Name and IP entries are passed to the whitelist manager exactly as typed. Nothing here
        // checks their format.
        switch (args[0].toLowerCase()) {
            case "on":
                whitelist.setEnabled(true);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&7Whitelist &aenabled&7."));
                break;
            case "off":
                whitelist.setEnabled(false);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&7Whitelist &cdisabled&7."));
                break;
            case "add":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /whitelist add <player>"));
                    return;
                }
                whitelist.addName(args[1]);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&e" + args[1] + " &7added to whitelist."));
                break;
            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /whitelist remove <player>"));
                    return;
                }
                whitelist.removeName(args[1]);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&e" + args[1] + " &7removed from whitelist."));
                break;
            case "addip":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /whitelist addip <ip>"));
                    return;
                }
                whitelist.addIp(args[1]);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&e" + args[1] + " &7added to IP whitelist."));
                break;
            case "removeip":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /whitelist removeip <ip>"));
                    return;
                }
                whitelist.removeIp(args[1]);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&e" + args[1] + " &7removed from IP whitelist."));
                break;
            case "list":
                sender.sendMessage(TextUtil.toComponent("&7Name whitelist: &e" + 
                    String.join(", ", whitelist.getNameWhitelist())));
                sender.sendMessage(TextUtil.toComponent("&7IP whitelist: &e" + 
                    String.join(", ", whitelist.getIpWhitelist())));
                break;
        }
    }

    private void handleSpeed(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.speed")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        // Both type and value are required. The target player is optional for players but required
        // from the console, where there is no sender to fall back on.
        if (args.length < 2) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/speed <walk|fly> <1-10|reset> [player]"));
            return;
        }
        
        String type = args[0].toLowerCase();
        String value = args[1].toLowerCase();
        
        Player target;
        if (args.length > 2) {
            // An exact name is required, so a prefix never selects the wrong player.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&cPlayer &e" + args[2] + " &cis not online."));
                return;
            }
        } else if (sender instanceof Player) {
            target = (Player) sender;
        } else {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/speed <walk|fly> <1-10|reset> <player>"));
            return;
        }
        
        // "f" and "w" are accepted as short forms of fly and walk.
        if (type.equals("fly") || type.equals("f")) {
            if (value.equals("reset")) {
                // The user-facing scale is ten times Bukkit's value. So 0.1 is shown as 1 here,
                // and the walk reset of 0.2 is shown as 2.
                target.setFlySpeed(0.1f);
                target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&7Fly speed reset to default (&e1&7)."));
                if (!target.equals(sender)) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Reset &e" + target.getName() + "&7's fly speed to default (&e1&7)."));
                }
            } else {
                try {
                    // Parsing uses args[1] as typed. Only the "reset" comparison uses the
                    // lowercased form.
                    float speed = Float.parseFloat(args[1]);
                    // The typed speed is clamped to 0.1..10 and then divided by 10, giving
                    // 0.01..1.0. That stays inside Bukkit's accepted -1..1 range. Worked examples:
                    // "5" becomes 0.5, "15" is clamped to 10 and becomes 1.0, and "0" is clamped
                    // to 0.1 and becomes 0.01. The message shows the clamped value, not what was
                    // typed.
                    speed = Math.max(0.1f, Math.min(10f, speed));
                    target.setFlySpeed(speed / 10);
                    target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Fly speed set to &e" + speed + "&7."));
                    if (!target.equals(sender)) {
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                            "&7Set &e" + target.getName() + "&7's fly speed to &e" + speed + "&7."));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&cInvalid speed value."));
                }
            }
        } else if (type.equals("walk") || type.equals("w")) {
            if (value.equals("reset")) {
                target.setWalkSpeed(0.2f);
                target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&7Walk speed reset to default (&e2&7)."));
                if (!target.equals(sender)) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Reset &e" + target.getName() + "&7's walk speed to default (&e2&7)."));
                }
            } else {
                try {
                    float speed = Float.parseFloat(args[1]);
                    // Same clamp and scale as fly speed. Walk speed 2 becomes 0.2, which equals
                    // the reset value.
                    speed = Math.max(0.1f, Math.min(10f, speed));
                    target.setWalkSpeed(speed / 10);
                    target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Walk speed set to &e" + speed + "&7."));
                    if (!target.equals(sender)) {
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                            "&7Set &e" + target.getName() + "&7's walk speed to &e" + speed + "&7."));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&cInvalid speed value."));
                }
            }
        } else {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/speed <walk|fly> <1-10|reset> [player]"));
        }
    }

    private void handleNear(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) return;
        
        Player player = (Player) sender;
        if (!hasPermission(player, "fortresscore.near")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        // The default is 200 blocks. A non-numeric argument is ignored and the radius stays at
        // 200.
        int radius = 200;
        if (args.length > 0) {
            try {
                radius = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
            }
        }
        
        StringBuilder nearby = new StringBuilder();
        // Only players in the sender's own world are scanned. Location.distance throws for
        // locations in different worlds.
        for (Player p : player.getWorld().getPlayers()) {
            if (!p.equals(player) && p.getLocation().distance(player.getLocation()) <= radius) {
                if (nearby.length() > 0) nearby.append(", ");
                // The printed distance is truncated, not rounded. For example, 12.9 blocks shows
                // as "12m".
                nearby.append(p.getName()).append(" (")
                    .append((int) p.getLocation().distance(player.getLocation())).append("m)");
            }
        }
        
        if (nearby.length() == 0) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7No players within &e" + radius + "m"));
        } else {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Nearby players: &e" + nearby));
        }
    }

    private void handleJump(CommandSender sender) {
        if (!(sender instanceof Player)) return;
        
        Player player = (Player) sender;
        if (!hasPermission(player, "fortresscore.jump")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        // The ray is cast from eye height along the look direction for up to 100 blocks. It
        // returns null when nothing is hit in that range.
        RayTraceResult ray = player.getWorld().rayTraceBlocks(
            player.getEyeLocation(), 
            player.getLocation().getDirection(), 
            100.0);
        
        if (ray != null && ray.getHitBlock() != null) {
            // A block's location is its minimum corner. The offsets centre the player on top of
            // the block. For example, a hit at (10, 64, -3) teleports to (10.5, 65, -2.5).
            Location loc = ray.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
            player.teleport(loc);
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Jumped to target block."));
        } else {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cNo block in sight."));
        }
    }
}
