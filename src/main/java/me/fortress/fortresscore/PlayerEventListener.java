/*
 * Guards a Bukkit server around player sessions. On join it runs admission checks in a fixed
 * order, each of which kicks and returns on failure: IP blacklist, name ban, IP ban,
 * impersonation, username regex, lockdown, then whitelist. A player who passes either resumes a
 * valid session or is frozen until they log in or register. Most other handlers cancel the action
 * when the player has no session and is not an owner. freezePlayer and unfreezePlayer are a
 * matched pair: the first hides and disables the player, and the second undoes this one tick
 * later. The quit handler clears per-player state held by the managers.
 */
package me.fortress.fortresscore;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import me.fortress.fortresscore.manager.BanManager;
import me.fortress.fortresscore.util.TextUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Every handler is registered at LOWEST priority, so it runs before other listeners, and any
 * cancellation it makes is already visible to them.
 */
public class PlayerEventListener implements Listener {
    /** Commands whose arguments carry a password: spies and the command-abuse AI get their name only. */
    public static final List<String> PASSWORD_COMMANDS = List.of("login", "register", "changepassword", "resetpassword");
    /**
     * Single access point for every manager and AI component this listener consults; nothing else
     * is stored here, so all per-player state lives in those managers.
     */
    private final FortressCore plugin;

    public PlayerEventListener(FortressCore plugin) {
        this.plugin = plugin;
    }

    /**
     * The order of checks matters because each failing check kicks and returns. Steps placed
     * before the first kick, such as identity recording, vanish handling and the join-attempt
     * record, also run for players who end up kicked.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Falls back to the string "unknown" when the socket address is null, and that string is
        // what the blacklist, ban and whitelist lookups then receive.
        String ip = getPlayerIp(player);
        String name = player.getName();

        // --- Identity Awareness: record username->UUID mapping ---
        plugin.getLoginManager().recordIdentity(name, player.getUniqueId());

        // --- VANISH: hide vanished players from new joiner, suppress join message ---
        plugin.getVanishManager().onPlayerJoin(player);
        if (plugin.getVanishManager().isVanished(player.getUniqueId())) {
            // Suppress the global join message for vanished players
            event.joinMessage(null);
        }

        // --- AI: Record join attempt for login anomaly detection ---
        if (plugin.getLoginAnomalyAI() != null) {
            // Recorded before any ban or blacklist check, so attempts that are later kicked still
            // count toward login anomaly detection.
            plugin.getLoginAnomalyAI().recordJoinAttempt(player);
        }

        // --- IP Blacklist (Kick new connection at login) ---
        if (plugin.getConfigManager().getIpBlacklist().contains(ip)) {
            // Kicks with a configured message and returns, so this player triggers none of the
            // later checks or tracking.
            player.kick(toColor(plugin.getConfigManager().getMessage("ip_blacklist_kick")));
            plugin.getAuditLogger().log("IP_BLACKLIST_KICK", name, "IP " + ip + " is blacklisted");
            return;
        }

        // --- Check username ban ---
        if (plugin.getBanManager().isPlayerBanned(name)) {
            // If the name is reported banned but no entry is found, nothing happens here and the
            // join continues to the IP ban check.
            BanManager.BanEntry entry = plugin.getBanManager().getBanEntry(name);
            if (entry != null) {
                // Redirect to AppealReviewAI if enabled
                if (plugin.getAppealReviewAI() != null
                        && plugin.getConfig().getBoolean("ai.appeals.enabled", true)) {
                    // On this path the player is not kicked here; the appeal component takes over,
                    // and the chat and command handlers later restrict a player it marks as
                    // pending kick. The config key defaults to true when absent.
                    plugin.getAppealReviewAI().onBannedPlayerJoin(player);
                } else {
                    String banMsg = "&cYou are banned!\n&7Reason: &e" + entry.reason +
                            "\n&7Expires: &e" + entry.getExpiryFormatted();
                    player.kick(toColor(banMsg));
                }
                plugin.getAuditLogger().log("BAN_KICK", name, "Banned player tried to join - " + entry.reason);
                return;
            }
        }

        // --- IP Ban (Kick banned IP) ---
        if (plugin.getBanManager().isIpBanned(ip)) {
            // Same pattern as the name ban, but there is no appeal path: an IP ban with an entry
            // always kicks.
            BanManager.BanEntry entry = plugin.getBanManager().getIpBanEntry(ip);
            if (entry != null) {
                String banMsg = "&cYour IP is banned!\n&7Reason: &e" + entry.reason +
                        "\n&7Expires: &e" + entry.getExpiryFormatted();
                player.kick(toColor(banMsg));
                plugin.getAuditLogger().log("IP_BAN_KICK", name, "Banned IP tried to join - " + entry.reason);
                return;
            }
        }

        // --- Track join and detect IP flood ---
        plugin.getAntiHackManager().onPlayerJoin(ip);

        // --- Anti-Impersonation ---
        // Check if another player with the same name is already online
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Name match ignores case and skips the joiner's own UUID. A same-name player joining
            // from the same IP is not blocked; only a different IP triggers the kick, the audit
            // entry and the security alert.
            if (online.getName().equalsIgnoreCase(name) && !online.getUniqueId().equals(player.getUniqueId())) {
                String existingIp = getPlayerIp(online);
                if (!existingIp.equals(ip)) {
                    player.kick(toColor(plugin.getConfigManager().getMessage("antiimpersonation_block")));
                    plugin.getAuditLogger().log("IMPERSONATION_BLOCK", name,
                            "New join from IP " + ip + " while original player online from IP " + existingIp);
                    plugin.getSecurityAlertManager().alertPossibleAttack("IMPERSONATION",
                            name + " tried to join from " + ip + " (original player online from " + existingIp + ")");
                    return;
                }
            }
        }

        // --- Username Blacklist (Kick with message) ---
        for (Pattern p : plugin.getConfigManager().getUsernameBlacklistPatterns()) {
            // matches() requires the whole username to match the pattern, not just a substring, so
            // patterns meant for partial matches need wildcards such as .* around them.
            if (p.matcher(name).matches()) {
                player.kick(toColor("&cThat username is not allowed on this server."));
                plugin.getAuditLogger().log("USERNAME_BLOCKED", name, "Blocked by username_blacklist_regex");
                return;
            }
        }

        // --- Check lockdown and join limits ---
        if (plugin.getAntiHackManager().isLockdown() || plugin.getConfigManager().isLockdownMode()) {
            // Lockdown is active if either the runtime flag or the config mode is set; even then,
            // a player is kicked only when the anti-hack manager refuses that IP.
            if (!plugin.getAntiHackManager().canJoin(ip)) {
                player.kick(toColor(plugin.getConfigManager().getMessage("lockdown_kick")));
                plugin.getAuditLogger().log("LOCKDOWN_KICK", name, "Kicked during lockdown from IP: " + ip);
                return;
            }
        }

        // --- Record login IP for alt detection ---
        plugin.getIPScannerManager().onPlayerJoin(player, ip);

        // --- Alert about the new player join ---
        plugin.getSecurityAlertManager().alertPlayerJoined(player, ip);

        // --- Whitelist ---
        if (plugin.getWhitelistManager().isEnabled() && !plugin.getWhitelistManager().isNameWhitelisted(name)
                && !plugin.getWhitelistManager().isIpWhitelisted(ip)) {
            // The whitelist admits a player if either the name or the IP is listed; it is skipped
            // entirely when disabled.
            player.kick(toColor(plugin.getConfigManager().getMessage("whitelist_kick")));
            plugin.getAuditLogger().log("WHITELIST_DENY", name, "Not on whitelist");
            return;
        }
        // This check may kick the player itself, so the isOnline test that follows stops the rest
        // of the join logic from running for a disconnected player.
        plugin.getIpWhitelistManager().checkPlayer(player);
        if (!player.isOnline()) return;

        plugin.getAuditLogger().log("JOIN", name, "IP: " + ip + " | UUID: " + player.getUniqueId());

        // --- Apply any pending offline inventory clear ---
        if (plugin.hasPendingInventoryClear(player.getUniqueId())) {
            player.getInventory().clear();
            plugin.removePendingInventoryClear(player.getUniqueId());
            plugin.getAuditLogger().log("CLEARINV", name, "Pending offline inventory clear applied on join");
        }

        // --- Assign default role ---
        plugin.getRoleManager().assignDefaultRole(name);

        // --- Send join message (firstjoin or regular join) ---
        boolean isFirstJoin = !plugin.getLoginManager().isRegistered(name);
        // Decided by registration status alone, so a player who has never registered sees the
        // first-join message on every join until they register.
        String joinMsg = isFirstJoin
                ? plugin.getConfigManager().getFirstJoinMessage()
                : plugin.getConfigManager().getJoinMessage();
        // Placeholder substitution. %online% is the current size of the online list as read during
        // the join event; the quit handler subtracts one from its count.
        joinMsg = joinMsg
                .replace("%player%", name)
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()));
        // Vanished players keep the null join message set earlier, so no broadcast happens for
        // them.
        if (!plugin.getVanishManager().isVanished(player.getUniqueId())) event.joinMessage(toColor(joinMsg));

        // --- Session & Authentication ---
        boolean registered = plugin.getLoginManager().isRegistered(name);

        // Only skip login if registered AND session is still valid for this IP
        boolean hasValidSession = registered &&
                plugin.getLoginManager().hasValidSessionForJoin(player.getUniqueId(), ip);

        // A valid session means the player is registered and the login manager accepts the stored
        // session for this UUID and IP; such a player is never frozen on this join.
        if (hasValidSession) {
            // Valid session exists - skip login
            plugin.getAuditLogger().log("SESSION_RESUME", name, "Resumed valid session from IP " + ip);

            // Remaining time is the configured duration minus whole minutes since last activity,
            // using integer division. For example, with 60 minutes configured and 25 minutes 50
            // seconds elapsed, elapsed is 25 and the message shows "35m"; after 90 minutes it goes
            // to -30, which is clamped to 0. A duration of 0 or less leaves -1 and shows ∞.
            int maxMinutes = plugin.getConfigManager().getSessionDurationMinutes();
            int remaining = -1; // -1 = never expires
            if (maxMinutes > 0) {
                long lastActivity = plugin.getSessionManager().getLastActivity(player.getUniqueId());
                long elapsedMinutes = (Instant.now().getEpochSecond() - lastActivity) / 60;
                remaining = (int) (maxMinutes - elapsedMinutes);
                if (remaining < 0)
                    remaining = 0;
            }
            // Only the %time% placeholder is substituted in the session_resumed message.
            String resumeMsg = plugin.getConfigManager().getMessage("session_resumed")
                    .replace("%time%", remaining < 0 ? "∞" : remaining + "m");
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + resumeMsg));

            // Apply nametag and tab format on session resume
            plugin.getRoleManager().applyDisplayName(player);
        } else if (registered) {
            // No valid session - freeze and require login
            freezePlayer(player);
            // Make sure no session exists for this player
            plugin.getSessionManager().removeSession(player.getUniqueId());

            // Registered but without a valid session, so the player is frozen, any stored session
            // is removed, and the login timer is started so the login manager can act if they
            // never log in.
            plugin.getAuditLogger().log("LOGIN_REQUIRED", name, "Required to login (registered account)");
            plugin.getLoginManager().startLoginTimer(player.getUniqueId());
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_usage")));
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("frozen_notice")));
        } else {
            // Not registered - freeze and require register
            freezePlayer(player);
            // Unregistered players are frozen like the login case, but no session is removed and
            // no login timer is started here beyond the one freezePlayer starts.
            plugin.getAuditLogger().log("REGISTER_REQUIRED", name, "Required to register (new account)");
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_usage")));
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("frozen_notice")));
        }

        // --- Scoreboard & Tab: refresh tab and scoreboard for everyone ---
        plugin.getScoreboardManager().onPlayerJoin(player);
        // Refresh TAB for everyone after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs 5 ticks later on the main thread so the refresh includes this player; it is
            // skipped if no tab manager is present.
            if (plugin.getTabManager() != null) plugin.getTabManager().refreshNow();
        }, 5L);

        // --- AI: Security Report — record this join ---
        if (plugin.getSecurityReportAI() != null) {
            plugin.getSecurityReportAI().recordJoin(ip);
        }

        // --- AI: Async join threat analysis (delayed by 2 seconds) ---
        if (plugin.getJoinThreatAnalysisAI() != null) {
            // Runs off the main thread 40 ticks (2 seconds) after join. The 2-second delay lets
            // the IP scanner record the player's proxy status first. Any status other than null,
            // clean, unknown or none (case-insensitive) is treated as a VPN; for example "hosting"
            // gives true and "CLEAN" gives false.
            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // Check proxy status from IPScannerManager
                String proxyStatus = plugin.getIPScannerManager().getPlayerProxyStatus(player);
                boolean isVpn = proxyStatus != null
                        && !proxyStatus.equalsIgnoreCase("clean")
                        && !proxyStatus.equalsIgnoreCase("unknown")
                        && !proxyStatus.equalsIgnoreCase("none");
                plugin.getJoinThreatAnalysisAI().analyzeJoin(player, ip, isVpn);
            }, 40L); // 2 seconds
        }
    }

    /**
     * Announces the departure unless vanished, then releases per-player tracking across managers.
     * The session itself is left in place, so a later join can resume it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // --- VANISH: suppress quit message for vanished players ---
        if (plugin.getVanishManager().isVanished(player.getUniqueId())) {
            // A vanished player leaves silently; the vanish state is cleaned up right after either
            // branch.
            event.quitMessage(null);
        } else {
            // Send custom quit message
            String quitMsg = plugin.getConfigManager().getQuitMessage()
                    .replace("%player%", player.getName())
                    .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size() - 1))
                    .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()));
            event.quitMessage(toColor(quitMsg));
        }

        // --- VANISH: cleanup vanish state ---
        plugin.getVanishManager().onPlayerQuit(player);

        // The same IP string derivation as on join, so the anti-hack manager's join and quit
        // tracking are keyed consistently, including the "unknown" fallback.
        String ip = getPlayerIp(player);

        // --- Track quit ---
        plugin.getAntiHackManager().onPlayerQuit(ip);

        // Log quit (session stays active)
        plugin.getAuditLogger().log("QUIT", player.getName(), "Disconnected");
        // Stops a pending login timeout, so it does not act on a player who has already left.
        plugin.getLoginManager().cancelLoginTimer(player.getUniqueId());

        // --- Scoreboard: remove from scoreboard on quit ---
        plugin.getScoreboardManager().onPlayerQuit(player);
        // Called without the null check used for the tab manager on join.
        plugin.getTabManager().onPlayerQuit(player);

        // --- /back: clear saved location on quit ---
        plugin.getBackManager().clearOnQuit(player.getUniqueId());

        // --- Save player roles ---
        plugin.getRoleManager().savePlayerRoles();

        // --- AI: Clean up join time tracking ---
        if (plugin.getLoginAnomalyAI() != null) {
            // Each AI component checked here is null-tested first, and each one drops the data it
            // keeps per UUID.
            plugin.getLoginAnomalyAI().clearJoinTime(player.getUniqueId());
        }

        // --- AI: Clean up message history on quit ---
        if (plugin.getChatModerationAI() != null) {
            plugin.getChatModerationAI().clearHistory(player.getUniqueId());
        }
        if (plugin.getCommandAbuseAI() != null) {
            plugin.getCommandAbuseAI().clearHistory(player.getUniqueId());
        }
    }

    /**
     * Freezes movement in two cases: a non-owner in adventure mode, even with a session, or a
     * non-owner without a session. Only x, y and z are compared, so turning the head still works
     * while walking is undone.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Block position changes for non-owners in adventure mode or without a session
        if ((player.getGameMode() == GameMode.ADVENTURE && !plugin.getOwnerManager().isOwner(player.getUniqueId()))
                || (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId()))) {
            Location from = event.getFrom();
            Location to = event.getTo();

            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                // Resetting the destination to the origin keeps the player in place without
                // cancelling the event.
                event.setTo(from);
            }
        }
    }

    /**
     * The checks run in order and each one that fires cancels the message: pending appeal, staff
     * chat redirect, anti-hack chat filter, then the session and mute checks after formatting.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String name = player.getName();

        // Players in the appeal flow cannot chat; they are only told to use /appeal.
        if (plugin.getAppealReviewAI().isPendingKick(name)) {
            player.sendMessage(toColor("&7To appeal, type: &e/appeal <your message>"));
            event.setCancelled(true);
            return;
        }

        // 1. Staff Chat Interception (a player without a session falls through to the session check)
        if (plugin.getMessagingManager().isStaffChatToggled(player.getUniqueId())
                && (plugin.getSessionManager().hasSession(player.getUniqueId()) || plugin.getOwnerManager().isOwner(player.getUniqueId()))) {
            plugin.getMessagingManager().sendStaffChat(player, event.getMessage());
            event.setCancelled(true);
            return;
        }

        // 2. AntiHackManager (Mute/Block checks)
        if (!plugin.getAntiHackManager().allowChat(player, event.getMessage())) {
            event.setCancelled(true);
            return;
        }

        // 3. Chat Formatting
        event.setFormat(plugin.getChatManager().formatMessage(player, event.getMessage()).replace("%", "%%"));

        // 4. Session Checks
        if (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("frozen_notice")));
            event.setCancelled(true);
        } else if (!plugin.getOwnerManager().isOwner(player.getUniqueId()) && plugin.getAntiHackManager().isMuted(name)) {
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("frozen_notice")));
            event.setCancelled(true);
        } else if (plugin.getMuteManager().isMuted(player.getUniqueId())) {
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cYou are muted: &7" + plugin.getMuteManager().getMuteReason(player.getUniqueId())));
            event.setCancelled(true);
        }
    }

    /**
     * Every command is broadcast to command spies first, then rate-limited, then checked against
     * the appeal state and the session.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();
        // The first token is lowercased and has every slash removed. For example, "/Login pw"
        // becomes "login" and "/FortressCore:login pw" becomes "fortresscore:login".
        String cmd = message.split(" ")[0].toLowerCase().replace("/", "");

        // CommandSpy Interception
        // substring(1) drops the leading slash before broadcasting. Password commands are shown
        // without their arguments.
        boolean passwordCommand = PASSWORD_COMMANDS.contains(cmd.replace("fortresscore:", ""));
        // The namespace is stripped only for the password lookup, so a namespaced password command
        // is also reduced to its name. A message like "/login secret" is broadcast as "login" and
        // "/tp a b" as "tp a b".
        plugin.getCommandSpyManager().broadcastCommand(player, passwordCommand ? message.split(" ")[0].substring(1) : message.substring(1));

        // Anti-Abuse Rate Limit
        if (!plugin.getRateLimiterManager().allow(player, "command")) {
            player.sendMessage(toColor(plugin.getConfigManager().getPrefix() + "&cYou are sending commands too fast!"));
            event.setCancelled(true);
            return;
        }

        // A player pending an appeal kick may run only /appeal; everything else is refused with
        // the usage hint.
        if (plugin.getAppealReviewAI().isPendingKick(player.getName()) && !cmd.equals("appeal")) {
            player.sendMessage(toColor("&7To appeal, type: &e/appeal <your message>"));
            event.setCancelled(true);
            return;
        }

        // Session Checks
        List<String> allowedCommands = Arrays.asList("login", "register", "logout", "help", "plugins", "version", "about", "2fa", "appeal");

        // Commands on this list always pass, even without a session, and they refresh session
        // activity through touchSession.
        if (allowedCommands.contains(cmd)) {
            plugin.getSessionManager().touchSession(player.getUniqueId());
        } else if (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            // Any other command from a non-owner without a session re-freezes the player, sends
            // the frozen notice to them through /msg to themselves, and cancels the command.
            freezePlayer(player);
            player.performCommand("msg " + player.getName() + " " + plugin.getConfigManager().getMessage("frozen_notice"));
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        // Block breaking requires a session unless the player is an owner; this same guard is
        // repeated in the handlers below.
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Same session-or-owner guard for block placement.
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only clicks by a Player are checked; other HumanEntity clickers pass through.
        if (event.getWhoClicked() instanceof Player player) {
            if (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamage(EntityDamageEvent event) {
        // Two separate checks. A player without a session takes no damage, and a player without a
        // session cannot deal damage to any entity. Either one alone cancels the event.
        if (event.getEntity() instanceof Player player) {
            if (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
        if (event instanceof EntityDamageByEntityEvent e) {
            if (e.getDamager() instanceof Player damager) {
                if (!plugin.getSessionManager().hasSession(damager.getUniqueId()) && !plugin.getOwnerManager().isOwner(damager.getUniqueId())) {
                    e.setCancelled(true);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // Prevents dropping items while frozen; the same guard appears in the consume and interact
        // handlers that follow.
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Cancels every teleport of a non-owner without a session, whatever its cause.
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        // Blocks hand swapping under the same session-or-owner rule.
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        // Besides cancelling the toggle, flight permission and flying are both switched off, so
        // the player cannot try again right away.
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().setAllowFlight(false);
            event.getPlayer().setFlying(false);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityTarget(EntityTargetEvent event) {
        // Mobs cannot target a player without a session; clearing the target as well as cancelling
        // leaves the mob with no target.
        if (event.getTarget() instanceof Player player) {
            if (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId())) {
                event.setCancelled(true);
                event.setTarget(null);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerKick(PlayerKickEvent event) {
        String reason = event.getReason();
        // Case-sensitive substring match on the kick reason. A reason such as "Flying is not
        // enabled" would not match, but "moved too quickly" would, because it contains "move".
        // Only players without a session who are not owners have these kicks cancelled.
        if (reason != null && (reason.contains("fly") || reason.contains("movement") || reason.contains("move"))) {
            if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!plugin.getSessionManager().hasSession(event.getPlayer().getUniqueId()) && !plugin.getOwnerManager().isOwner(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Record death location for /back
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Stores the player's location at death, which /back uses and the respawn handler checks.
        Player player = event.getPlayer();
        Location deathLocation = player.getLocation();
        plugin.getBackManager().recordDeath(player, deathLocation);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // A non-owner without a session respawns where they stand, is frozen, and is kicked one
        // tick later on the scheduler rather than during the event itself.
        Player player = event.getPlayer();
        if (!plugin.getSessionManager().hasSession(player.getUniqueId()) && !plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            event.setRespawnLocation(player.getLocation());
            freezePlayer(player);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                player.kick(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "Please login first!"));
            }, 1L);
        } else {
            // Players with a session only get a hint when the back manager holds a location for
            // them.
            if (plugin.getBackManager().hasBackLocation(player.getUniqueId())) {
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&6Use &e/back &6to return to where you died."));
            }
        }
    }

    /**
     * Puts the player into the pre-login state: adventure mode, invulnerable, invisible, no
     * collision, three effects, and a login timer. It is hidden from every online player who is
     * not an owner, except itself; only players online at call time are affected.
     */
    public void freezePlayer(Player player) {
        player.setGameMode(GameMode.ADVENTURE);
        player.setInvulnerable(true);
        player.setInvisible(true);
        player.setCollidable(false);

        // Effects are looked up by name, and applyEffect skips any name that resolves to null.
        applyEffect(player, PotionEffectType.getByName("blindness"));
        applyEffect(player, PotionEffectType.getByName("slowness"));
        applyEffect(player, PotionEffectType.getByName("mining_fatigue"));

        plugin.getLoginManager().startLoginTimer(player.getUniqueId());

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!plugin.getOwnerManager().isOwner(online.getUniqueId()) && !online.equals(player)) {
                online.hidePlayer(plugin, player);
            }
        }
    }

    /**
     * Restores a logged-in player. The timer is cancelled, visibility is restored, and the display
     * name is applied immediately; game mode, flags and effects are restored one tick later.
     */
    public void unfreezePlayer(Player player) {
        plugin.getLoginManager().cancelLoginTimer(player.getUniqueId());

        plugin.getAuditLogger().log("UNFREEZE", player.getName(), "Player unfrozen after login");
        boolean vanished = plugin.getVanishManager().isVanished(player.getUniqueId());
        for (Player online : Bukkit.getOnlinePlayers()) {
            // A vanished player stays hidden from those who can't see vanished players.
            if (!vanished || plugin.getVanishManager().canSeeVanished(online)) online.showPlayer(plugin, player);
        }

        // Apply nametag and tab display name
        plugin.getRoleManager().applyDisplayName(player);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Always sets SURVIVAL, regardless of the player's game mode before freezing.
            player.setGameMode(GameMode.SURVIVAL);
            player.setInvulnerable(false);
            player.setInvisible(false);
            player.setCollidable(true);
            player.setAllowFlight(false);
            player.setFlying(false);

            removeEffect(player, "blindness");
            removeEffect(player, "slowness");
            removeEffect(player, "mining_fatigue");
        }, 1L);
    }

    private void applyEffect(Player player, PotionEffectType type) {
        if (type != null) {
            // Duration Integer.MAX_VALUE and amplifier 255 make the effect effectively permanent
            // at maximum strength until it is removed; ambient and particles are both off.
            player.addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE, 255, false, false));
        }
    }

    private void removeEffect(Player player, String name) {
        // Resolves the effect by name like freezePlayer does and silently does nothing when the
        // name is unknown.
        PotionEffectType type = PotionEffectType.getByName(name);
        if (type != null) {
            player.removePotionEffect(type);
        }
    }

    private String getPlayerIp(Player player) {
        InetSocketAddress addr = player.getAddress();
        // Returns the textual host address without the port, or "unknown" when the player has no
        // socket address.
        return addr != null ? addr.getAddress().getHostAddress() : "unknown";
    }

    private Component toColor(String msg) {
        // Parses legacy '&' color codes into an Adventure component; for example, "&cYou are
        // banned!" becomes red text.
        return LegacyComponentSerializer.legacy('&').deserialize(msg);
    }
}
