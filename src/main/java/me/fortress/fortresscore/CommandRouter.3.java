package me.fortress.fortresscore;

import java.util.UUID;
import me.fortress.fortresscore.lib.jbcrypt.BCrypt;
import me.fortress.fortresscore.util.TextUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandRouter implements CommandExecutor, TabCompleter {
    private FortressCore plugin;

    private void handleMsg(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }
        Player player = (Player) sender;
        if (args.length < 2) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Usage: &e/msg <player> <message>"));
            return;
        }

        Player target = org.bukkit.Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }

        String message = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        plugin.getMessagingManager().sendMessage(player, target, message);
    }

    private void handleReply(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }
        Player player = (Player) sender;
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Usage: &e/r <message>"));
            return;
        }

        String message = String.join(" ", args);
        plugin.getMessagingManager().reply(player, message);
    }

    private void handleClearChat(CommandSender sender) {
        // Permission check
        if (!hasPermission(sender, "fortresscore.clearchat")) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        // Clear chat by sending blank lines to all players
        for (int i = 0; i < 100; i++) {
            org.bukkit.Bukkit.broadcastMessage("");
        }

        // Notify all players who cleared it
        Component clearMsg = TextUtil.toComponent(
            plugin.getConfigManager().getPrefix() + "&7Chat has been cleared by &e" + sender.getName() + "&7.");
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            p.sendMessage(clearMsg);
        }
        // Console message
        org.bukkit.Bukkit.getConsoleSender().sendMessage(clearMsg);
    }

    private void handlePing(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }

        Player player = (Player) sender;
        Player target = player;

        // If target specified, check that player
        if (args.length > 0) {
            target = org.bukkit.Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
                return;
            }
        }

        int ping = target.getPing();
        String color = ping < 100 ? "&a" : (ping < 200 ? "&e" : (ping < 500 ? "&6" : "&c"));

        if (target.equals(player)) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Your ping: " + color + ping + "ms"));
        } else {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7" + target.getName() + "'s ping: " + color + ping + "ms"));
        }
    }

    private void handleRegister(CommandSender sender, String[] args) {
        // Player self-registration: /register <password> <confirmPassword>
        if (sender instanceof Player && args.length == 2) {
            Player player = (Player) sender;

            // Check if already registered
            if (plugin.getLoginManager().isRegistered(player.getName())) {
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_already_registered")));
                return;
            }

            String password = args[0];
            String confirmPassword = args[1];

            // Validate password length
            int minLength = plugin.getConfigManager().getPasswordMinLength();
            if (password.length() < minLength) {
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_password_too_short")));
                return;
            }

            // Validate passwords match
            if (!password.equals(confirmPassword)) {
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_password_mismatch")));
                return;
            }

            // Register the player
            String ip = plugin.getIPScannerManager().getPlayerIp(player);
            plugin.getLoginManager().registerPlayer(player.getName(), player.getUniqueId(), password, ip);

            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_success")));

            // Auto-login after registration
            plugin.getSessionManager().createSession(player, ip);
            plugin.getEventListener().unfreezePlayer(player);
            return;
        }

        // Owner registration: /register <username> <password> <confirmPassword>
        if (args.length == 3 && hasOwnerPermission(sender)) {
            String targetName = args[0];
            String password = args[1];
            String confirmPassword = args[2];

            // Check if already registered
            if (plugin.getLoginManager().isRegistered(targetName)) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&cPlayer " + targetName + " is already registered."));
                return;
            }

            // Validate password length
            int minLength = plugin.getConfigManager().getPasswordMinLength();
            if (password.length() < minLength) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_password_too_short")));
                return;
            }

            // Validate passwords match
            if (!password.equals(confirmPassword)) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_password_mismatch")));
                return;
            }

            // Find player UUID
            Player target = Bukkit.getPlayerExact(targetName);
            UUID uuid = target != null ? target.getUniqueId() : Bukkit.getOfflinePlayer(targetName).getUniqueId();
            String ip = target != null ? plugin.getIPScannerManager().getPlayerIp(target) : "registered-by-owner";

            plugin.getLoginManager().registerPlayer(targetName, uuid, password, ip);
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&aRegistered account for &e" + targetName + "&a!"));
            return;
        }

        // Invalid usage
        if (sender instanceof Player) {
            ((Player) sender).sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_usage")));
        } else {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Usage: /register <username> <password> <confirmPassword>"));
        }
    }

    private void handleLogin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }

        Player player = (Player) sender;

        if (args.length != 1) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_usage")));
            return;
        }

        // Check if player is registered
        if (!plugin.getLoginManager().isRegistered(player.getName())) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_not_registered")));
            return;
        }

        // Verify password
        String ip = plugin.getIPScannerManager().getPlayerIp(player);
        boolean success = plugin.getLoginManager().verifyLogin(player.getName(), player.getUniqueId(), ip, args[0]);

        if (success) {
            // Successful login
            plugin.getLoginManager().resetFailedAttempts(player.getName());

            // Check if 2FA is enabled
            if (plugin.getTwoFactorAuthManager().isEnabled(player)) {
                // Generate 2FA code
                plugin.getTwoFactorAuthManager().generateLoginCode(player);
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_success")));
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Session: &e" + plugin.getConfigManager().getSessionDurationMinutes() + " minutes"));

                // Create session
                plugin.getSessionManager().createSession(player, ip);
                plugin.getEventListener().unfreezePlayer(player);
            } else {
                // No 2FA, just create session
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_success")));
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Session: &e" + plugin.getConfigManager().getSessionDurationMinutes() + " minutes"));

                // Create session
                plugin.getSessionManager().createSession(player, ip);
                plugin.getEventListener().unfreezePlayer(player);

                // Record successful login for AI anomaly detection
                if (plugin.getLoginAnomalyAI() != null) {
                    plugin.getLoginAnomalyAI().onSuccessfulLogin(player, ip);
                }
            }
        } else {
            // Failed login
            plugin.getLoginManager().incrementFailedAttempts(player.getName(), ip);
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_failed")));

            // Record login failure for security report AI
            if (plugin.getSecurityReportAI() != null) {
                plugin.getSecurityReportAI().recordLoginFailure();
            }

            // Check if too many attempts
            int attempts = plugin.getLoginManager().getFailedLoginAttempts(player.getName());
            int maxAttempts = plugin.getConfigManager().getMaxLoginAttempts();

            if (attempts >= maxAttempts) {
                // Ban IP for failed attempts
                int banMinutes = plugin.getConfigManager().getTempBanDurationMinutes();
                plugin.getBanManager().banIpTemp(ip, "Too many failed login attempts for " + player.getName(), banMinutes);

                // Kick with ban message
                player.kick(TextUtil.toComponent(
                    plugin.getConfigManager().getMessage("login_too_many_attempts")));
            }
        }
    }

    private void handleChangePassword(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }

        Player player = (Player) sender;

        if (args.length != 3) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("changepassword_usage")));
            return;
        }

        // Check if player is logged in
        if (!plugin.getLoginManager().hasActiveSession(player.getUniqueId())) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_too_many_attempts")));
            return;
        }

        String oldPass = args[0];
        String newPass = args[1];
        String confirmNew = args[2];

        // Verify old password
        String hash = plugin.getLoginManager().getStoredHash(player.getName());
        if (hash == null || !BCrypt.checkpw(oldPass, hash)) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("changepassword_wrong_password")));
            return;
        }

        // Check new passwords match
        if (!newPass.equals(confirmNew)) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("changepassword_password_mismatch")));
            return;
        }

        // Validate new password length
        int minLength = plugin.getConfigManager().getPasswordMinLength();
        if (newPass.length() < minLength) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("changepassword_password_too_short")));
            return;
        }

        // Update password
        plugin.getLoginManager().registerPlayer(player.getName(), player.getUniqueId(), newPass,
                                               plugin.getIPScannerManager().getPlayerIp(player));
        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("changepassword_success")));
    }

    private void handleResetPassword(CommandSender sender, String[] args) {
        // Permission check
        if (!hasPermission(sender, "fortresscore.command.resetpassword")) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        if (args.length != 2) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("resetpassword_usage")));
            return;
        }

        String playerName = args[0];
        String newPass = args[1];

        // Check if player is registered
        if (!plugin.getLoginManager().isRegistered(playerName)) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("resetpassword_not_found")));
            return;
        }

        // Find UUID
        Player target = Bukkit.getPlayerExact(playerName);
        if (target != null) {
            plugin.getLoginManager().registerPlayer(playerName, target.getUniqueId(), newPass,
                                                   plugin.getIPScannerManager().getPlayerIp(target));
        } else {
            // Player is offline, use the offline player's UUID
            plugin.getLoginManager().registerPlayer(playerName, Bukkit.getOfflinePlayer(playerName).getUniqueId(),
                                                   newPass, "unknown");
        }

        sender.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("resetpassword_success")
                .replace("{player}", playerName)));
        plugin.getAuditLogger().log("PASSWORD_RESET", playerName, "Password reset by " + sender.getName());

        // Notify player if online
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            online.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&cYour password has been reset by an administrator."));
        }
    }

    private void handleLogout(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
            return;
        }

        Player player = (Player) sender;

        if (!plugin.getSessionManager().hasSession(player.getUniqueId())) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("logout_not_logged_in")));
            return;
        }

        // Remove session
        plugin.getSessionManager().removeSession(player.getUniqueId());

        // Freeze player
        plugin.getEventListener().freezePlayer(player);

        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("logout_success")));
        plugin.getAuditLogger().log("LOGOUT", player.getName(), "Logged out manually");
    }

    private void handleOwner(CommandSender sender, String[] args) {
        // Owner-only command
        if (!hasOwnerPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_usage")));
            return;
        }

        String action = args[0].toLowerCase();

        switch (action) {
            case "add":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_usage")));
                    return;
                }
                String targetName = args[1];
                UUID targetUuid = resolveUuid(targetName);
                if (targetUuid == null) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + targetName + " &chas never joined this server."));
                    return;
                }
                // Check if already an owner
                if (plugin.getOwnerManager().isOwner(targetUuid)) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_already_owner").replace("{player}", targetName)));
                    return;
                }
                plugin.getOwnerManager().addOwner(targetUuid);
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_added").replace("{player}", targetName)));
                plugin.getAuditLogger().log("OWNER_ADD", targetName, "Added by " + sender.getName());
                break;

            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_usage")));
                    return;
                }
                String removeTargetName = args[1];
                UUID removeTargetUuid = resolveUuid(removeTargetName);
                if (removeTargetUuid == null) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + removeTargetName + " &chas never joined this server."));
                    return;
                }
                // Check if an owner
                if (!plugin.getOwnerManager().isOwner(removeTargetUuid)) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_not_owner").replace("{player}", removeTargetName)));
                    return;
                }
                plugin.getOwnerManager().removeOwner(removeTargetUuid);
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_removed").replace("{player}", removeTargetName)));
                plugin.getAuditLogger().log("OWNER_REMOVE", removeTargetName, "Removed by " + sender.getName());
                break;

            case "list":
                java.util.List<UUID> owners = plugin.getOwnerManager().getOwners();
                if (owners.isEmpty()) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cNo owners defined."));
                    break;
                }
                StringBuilder list = new StringBuilder();
                for (UUID id : owners) {
                    Player p = Bukkit.getPlayer(id);
                    if (list.length() > 0) list.append(", ");
                    String name = p != null ? p.getName() : Bukkit.getOfflinePlayer(id).getName();
                    list.append(name != null ? name : id.toString());
                }
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_list").replace("{list}", list.toString())));
                break;

            default:
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_usage")));
                break;
        }
    }

    private void handleFcop(CommandSender sender, String[] args) {
        Object target = null;
        String action = null;
        String targetName = null;

        // Only owners may use this when run by a player
        if (sender instanceof Player) {
            Player targetPlayer = (Player) sender;
            if (!plugin.getOwnerManager().isOwner(targetPlayer.getUniqueId())) {
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_no_permission")));
                return;
            }
        }

        // Parse args
        if (args.length < 2) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_usage")));
            return;
        }

        action = args[0].toLowerCase();
        targetName = args[1];

        // Resolve target UUID
        UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&cPlayer &e" + targetName + " &chas never joined this server."));
            return;
        }

        switch (action) {
            case "add":
                if (plugin.getOwnerManager().isOp(targetUuid)) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_already_op").replace("{player}", targetName)));
                    return;
                }
                plugin.getOwnerManager().addOp(targetUuid);
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_added").replace("{player}", targetName)));
                plugin.getAuditLogger().log("OP_ADD", targetName, "Added by " + sender.getName());
                break;

            case "remove":
                if (!plugin.getOwnerManager().isOp(targetUuid)) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_not_op").replace("{player}", targetName)));
                    return;
                }
                plugin.getOwnerManager().removeOp(targetUuid);
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_removed").replace("{player}", targetName)));
                plugin.getAuditLogger().log("OP_REMOVE", targetName, "Removed by " + sender.getName());
                break;

            default:
                sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_usage")));
                break;
        }
    }

}
