package me.fortress.fortresscore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Single executor and tab completer for every plugin command. Routing uses the registered
 * command's main name, so aliases declared for a command arrive under that name. Extra names in a
 * case only match when they are registered as commands of their own.
 */
public class CommandRouter implements CommandExecutor, TabCompleter {

    private FortressCore plugin;
    /**
     * The plugin is read once, at construction. The router must be created after
     * FortressCore.getInstance() returns the running plugin.
     */
    public CommandRouter() { this.plugin = FortressCore.getInstance(); }

    // ── Vein test sessions ────────────────────────────────────────────────
    private static class VeinTestSession {

        String targetName;
        UUID targetUUID;
        List<Location> placedBlocks;
        Map<Location, Material> originalBlocks;
        Material oreType;
        long placedAt;
        String placedBy;
        int totalPlaced;
        int mined;
        BukkitTask expireTask;
    }

    /**
     * A concurrent map, so scheduled tasks and command handlers can add and remove sessions
     * without extra locking.
     */
    private final Map<UUID, VeinTestSession> activeVeinTests = new ConcurrentHashMap<>();
    private boolean veinListenerRegistered = false;
    private final Random veinRandom = new Random();

    // Maps user-friendly ore names to actual Material
    private static final Map<String, Material> ORE_ALIASES = new LinkedHashMap<>();

    static {
        // Keys are lowercase, so lookups need lowercased input. The "deep" prefix picks the
        // deepslate variant, and "netherite" maps to ANCIENT_DEBRIS. Insertion order is kept, so
        // any listing shows the aliases in this order.
        ORE_ALIASES.put("diamond", Material.DIAMOND_ORE);
        ORE_ALIASES.put("deepdiamond", Material.DEEPSLATE_DIAMOND_ORE);
        ORE_ALIASES.put("gold", Material.GOLD_ORE);
        ORE_ALIASES.put("deepgold", Material.DEEPSLATE_GOLD_ORE);
        ORE_ALIASES.put("iron", Material.IRON_ORE);
        ORE_ALIASES.put("deepiron", Material.DEEPSLATE_IRON_ORE);
        ORE_ALIASES.put("coal", Material.COAL_ORE);
        ORE_ALIASES.put("deepcoal", Material.DEEPSLATE_COAL_ORE);
        ORE_ALIASES.put("emerald", Material.EMERALD_ORE);
        ORE_ALIASES.put("lapis", Material.LAPIS_ORE);
        ORE_ALIASES.put("redstone", Material.REDSTONE_ORE);
        ORE_ALIASES.put("copper", Material.COPPER_ORE);
        ORE_ALIASES.put("netherite", Material.ANCIENT_DEBRIS);
        ORE_ALIASES.put("quartz", Material.NETHER_QUARTZ_ORE);
        ORE_ALIASES.put("gold_nether", Material.NETHER_GOLD_ORE);
    }

    // Vein test expires after 10 minutes (12000 ticks)
    private static final long VEIN_EXPIRE_TICKS = 12000L;
    /**
     * Maps typed names, including short forms, to lowercase enchantment key names. Several aliases
     * share one target, for example "fire" and "fa" both give fire_aspect. Keys are lowercase and
     * insertion order is kept.
     */
    private static final Map<String, String> ENCHANT_ALIASES = new LinkedHashMap<>();

    static {
        ENCHANT_ALIASES.put("sharpness", "sharpness");
        ENCHANT_ALIASES.put("smite", "smite");
        ENCHANT_ALIASES.put("bane", "bane_of_arthropods");
        ENCHANT_ALIASES.put("kb", "knockback");
        ENCHANT_ALIASES.put("knockback", "knockback");
        ENCHANT_ALIASES.put("fire", "fire_aspect");
        ENCHANT_ALIASES.put("fa", "fire_aspect");
        ENCHANT_ALIASES.put("looting", "looting");
        ENCHANT_ALIASES.put("sweeping", "sweeping_edge");
        ENCHANT_ALIASES.put("se", "sweeping_edge");
        ENCHANT_ALIASES.put("efficiency", "efficiency");
        ENCHANT_ALIASES.put("eff", "efficiency");
        ENCHANT_ALIASES.put("silk", "silk_touch");
        ENCHANT_ALIASES.put("st", "silk_touch");
        ENCHANT_ALIASES.put("unbreaking", "unbreaking");
        ENCHANT_ALIASES.put("u", "unbreaking");
        ENCHANT_ALIASES.put("fortune", "fortune");
        ENCHANT_ALIASES.put("fort", "fortune");
        ENCHANT_ALIASES.put("power", "power");
        ENCHANT_ALIASES.put("punch", "punch");
        ENCHANT_ALIASES.put("flame", "flame");
        ENCHANT_ALIASES.put("infinity", "infinity");
        ENCHANT_ALIASES.put("inf", "infinity");
        ENCHANT_ALIASES.put("luck", "luck_of_the_sea");
        ENCHANT_ALIASES.put("lure", "lure");
        ENCHANT_ALIASES.put("loyalty", "loyalty");
        ENCHANT_ALIASES.put("impaling", "impaling");
        ENCHANT_ALIASES.put("riptide", "riptide");
        ENCHANT_ALIASES.put("channeling", "channeling");
        ENCHANT_ALIASES.put("multishot", "multishot");
        ENCHANT_ALIASES.put("piercing", "piercing");
        ENCHANT_ALIASES.put("quickcharge", "quick_charge");
        ENCHANT_ALIASES.put("qc", "quick_charge");
        ENCHANT_ALIASES.put("protection", "protection");
        ENCHANT_ALIASES.put("prot", "protection");
        ENCHANT_ALIASES.put("fprotection", "fire_protection");
        ENCHANT_ALIASES.put("fp", "fire_protection");
        ENCHANT_ALIASES.put("bprotection", "blast_protection");
        ENCHANT_ALIASES.put("bp", "blast_protection");
        ENCHANT_ALIASES.put("pprotection", "projectile_protection");
        ENCHANT_ALIASES.put("pp", "projectile_protection");
        ENCHANT_ALIASES.put("feather", "feather_falling");
        ENCHANT_ALIASES.put("ff", "feather_falling");
        ENCHANT_ALIASES.put("thorns", "thorns");
        ENCHANT_ALIASES.put("depth", "depth_strider");
        ENCHANT_ALIASES.put("da", "depth_strider");
        ENCHANT_ALIASES.put("frostwalker", "frost_walker");
        ENCHANT_ALIASES.put("fw", "frost_walker");
        ENCHANT_ALIASES.put("binding", "binding_curse");
        ENCHANT_ALIASES.put("cb", "binding_curse");
        ENCHANT_ALIASES.put("vanishing", "vanishing_curse");
        ENCHANT_ALIASES.put("cv", "vanishing_curse");
        ENCHANT_ALIASES.put("soulspeed", "soul_speed");
        ENCHANT_ALIASES.put("ss", "soul_speed");
        ENCHANT_ALIASES.put("swiftsneak", "swift_sneak");
        ENCHANT_ALIASES.put("sn", "swift_sneak");
        ENCHANT_ALIASES.put("mending", "mending");
        ENCHANT_ALIASES.put("density", "density");
        ENCHANT_ALIASES.put("breach", "breach");
        ENCHANT_ALIASES.put("windburst", "wind_burst");
        ENCHANT_ALIASES.put("wb", "wind_burst");
        ENCHANT_ALIASES.put("lunge", "lunge");

    }

    // ════════════════════════════════════════════════════════════════════════
    // DISPATCHER
    // ════════════════════════════════════════════════════════════════════════
    @Override
    public boolean onCommand(CommandSender sender, Command command,
            String label, String[] args) {
        // Lowercasing makes the match independent of how the command name is cased.
        String name = command.getName().toLowerCase();
        // A name with no case falls through and does nothing.
        switch (name) {
            case "register" ->
                handleRegister(sender, args);
            case "login" ->
                handleLogin(sender, args);
            case "appeal" ->
                handleAppeal(sender, args);
            case "changepassword" ->
                handleChangePassword(sender, args);
            case "resetpassword" ->
                handleResetPassword(sender, args);
            case "logout" ->
                handleLogout(sender);
            case "owner" ->
                handleOwner(sender, args);
            case "fcop" ->
                handleFcop(sender, args);
            case "ban" ->
                handleBan(sender, args);
            case "ipban" ->
                handleIpBan(sender, args);
            case "unban" ->
                handleUnban(sender, args);
            case "unipban" ->
                handleUnipBan(sender, args);
            case "banlist" ->
                handleBanList(sender, args);
            case "fc" ->
                handleFc(sender, args);
            case "setspawn" ->
                handleSetSpawn(sender);
            case "spawn" ->
                handleSpawn(sender);
            case "ping" ->
                handlePing(sender, args);
            case "vanish", "v" ->
                handleVanish(sender, args);
            case "fly" ->
                handleFly(sender, args);
            case "socialspy" ->
                handleSocialSpy(sender);
            case "msg", "tell", "w", "whisper", "pm" ->
                handleMsg(sender, args);
            case "reply", "r" ->
                handleReply(sender, args);
            case "clearchat", "cc" ->
                handleClearChat(sender);
            case "help" ->
                handleHelp(sender);
            case "tpa" ->
                handleTpa(sender, args);
            case "tpaccept" ->
                handleTpAccept(sender);
            case "tpdeny" ->
                handleTpDeny(sender);
            case "tp" ->
                handleTp(sender, args);
            case "tphere" ->
                handleTpHere(sender, args);
            case "tpall" ->
                handleTpAll(sender);
            case "staffchat", "sc" ->
                handleStaffChat(sender, args);
            case "invsee" ->
                handleInvSee(sender, args);
            case "enderchest", "ec" ->
                handleEnderChest(sender, args);
            case "freeze" ->
                handleFreeze(sender, args);
            case "gm" ->
                handleGamemode(sender, args);
            case "gmc" ->
                handleGamemodeShortcut(sender, args, GameMode.CREATIVE);
            case "gms" ->
                handleGamemodeShortcut(sender, args, GameMode.SURVIVAL);
            case "gma" ->
                handleGamemodeShortcut(sender, args, GameMode.ADVENTURE);
            case "gmsp" ->
                handleGamemodeShortcut(sender, args, GameMode.SPECTATOR);
            // World time is in ticks, 24000 per day. 1000 is early morning and 13000 is just after
            // nightfall.
            case "day" ->
                handleTime(sender, 1000);
            case "night" ->
                handleTime(sender, 13000);
            case "sun" ->
                handleWeather(sender, false);
            case "sethome" ->
                handleSetHome(sender, args);
            case "home" ->
                handleHome(sender, args);
            case "delhome" ->
                handleDelHome(sender, args);
            case "homes" ->
                handleHomes(sender);
            case "setwarp" ->
                handleSetWarp(sender, args);
            case "warp" ->
                handleWarp(sender, args);
            case "delwarp" ->
                handleDelWarp(sender, args);
            case "warps" ->
                handleWarps(sender);
            case "2fa" ->
                handle2FA(sender, args);
            case "kick" ->
                handleKick(sender, args);
            case "mute" ->
                handleMute(sender, args);
            case "unmute" ->
                handleUnmute(sender, args);
            case "kickall" ->
                handleKickAll(sender, args);
            case "whitelist" ->
                handleWhitelist(sender, args);
            case "speed", "flyspeed", "walkspeed" ->
                handleSpeed(sender, args);
            case "near" ->
                handleNear(sender, args);
            case "jump" ->
                handleJump(sender);
            case "hat" ->
                handleHat(sender);
            case "more" ->
                handleMore(sender);
            case "trash" ->
                handleTrash(sender);
            case "skull" ->
                handleSkull(sender, args);
            case "suicide" ->
                handleSuicide(sender);
            case "seed" ->
                handleSeed(sender);
            case "repair" ->
                handleRepair(sender, args);
            case "clearinventory", "ci", "clearinvent", "clearinv" ->
                handleClearInventory(sender, args);
            case "killall" ->
                handleKillAll(sender, args);
            case "burn" ->
                handleBurn(sender, args);
            case "smite", "strike", "lightning" ->
                handleSmite(sender, args);
            case "heal" ->
                handleHeal(sender, args);
            case "feed" ->
                handleFeed(sender, args);
            case "commandspy", "cmdspy", "cspy" ->
                handleCommandSpy(sender);
            case "security" ->
                handleSecurity(sender, args);
            case "god" ->
                handleGod(sender, args);
            case "weather" ->
                handleWeatherCommand(sender, args);
            case "time" ->
                handleTimeCommand(sender, args);
            case "kill" ->
                handleKill(sender, args);
            case "ext" ->
                handleExt(sender, args);
            case "motd" ->
                handleMotd(sender);
            case "ipwhitelist" ->
                handleIpWhitelist(sender, args);
            case "ipblacklist" ->
                handleIpBlacklist(sender, args);
            case "role" ->
                handleRole(sender, args);
            case "restart" ->
                handleRestart(sender, args);
            case "bugreport", "bug", "reportbug" ->
                handleBugReport(sender, args);
            case "spawnvein", "veintest", "xraytest" ->
                handleSpawnVein(sender, args);
            case "enchant", "enc", "enchantitem" ->
                handleEnchant(sender, args);
            case "back", "return" ->
                handleBack(sender);
            case "nick", "nickname" ->
                handleNick(sender, args);
        }
        // Always true, so Bukkit never prints a usage line from the plugin description. Each
        // handler sends its own feedback, or none.
        return true;
    }

    // ════════════════════════════════════════════════════════════════════════
    // HOME HANDLERS
    // ════════════════════════════════════════════════════════════════════════
    private void handleSetHome(CommandSender sender, String[] args) {
        // Console and other non-player senders are ignored without any message.
        if (!(sender instanceof Player player)) {
            return;
        }
        // With no argument the name "home" is used, so bare /sethome, /home and /delhome all act
        // on the same home.
        String name = args.length > 0 ? args[0] : "home";
        plugin.getHomeManager().setHome(player, name);
    }

    private void handleHome(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        String name = args.length > 0 ? args[0] : "home";
        plugin.getHomeManager().teleportHome(player, name);
    }

    private void handleDelHome(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        String name = args.length > 0 ? args[0] : "home";
        plugin.getHomeManager().delHome(player, name);
    }

    private void handleHomes(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        List<String> homes = plugin.getHomeManager().getHomeList(player);
        // With no homes, the player gets an explicit message instead of an empty list.
        if (homes.isEmpty()) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&cYou have no homes set."));
        } else {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Your homes: &e" + String.join(", ", homes)));
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // WARP HANDLERS
    // ════════════════════════════════════════════════════════════════════════
    private void handleSetWarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        // Only setting and deleting warps are checked here. /warp and /warps need no permission in
        // this class.
        if (!hasPermission(player, "fortresscore.warps.manage")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Usage: &e/setwarp <name>"));
            return;
        }
        plugin.getWarpManager().setWarp(player, args[0]);
    }

    private void handleWarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        // A bare /warp lists the warps instead of printing usage. An empty list prints the label
        // with nothing after it.
        if (args.length < 1) {
            List<String> warps = plugin.getWarpManager().getWarpList();
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Available warps: &e" + String.join(", ", warps)));
            return;
        }
        plugin.getWarpManager().teleportWarp(player, args[0]);
    }

    private void handleDelWarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!hasPermission(player, "fortresscore.warps.manage")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Usage: &e/delwarp <name>"));
            return;
        }
        plugin.getWarpManager().delWarp(player, args[0]);
    }

    /**
     * No player check, so the console can list warps too.
     */
    private void handleWarps(CommandSender sender) {
        List<String> warps = plugin.getWarpManager().getWarpList();
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                .getPrefix() + "&7Available warps: &e" + String.join(", ", warps)));
    }

    // ════════════════════════════════════════════════════════════════════════
    // TELEPORT HANDLERS
    // ════════════════════════════════════════════════════════════════════════
    private void handleTpa(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Usage: &e/tpa <player>"));
            return;
        }
        // Bukkit.getPlayer matches online players by name, including a partial name, and returns
        // null when none is online.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("player_not_found")));
            return;
        }
        plugin.getTeleportManager().sendTpaRequest(player, target);
    }

    private void handleTpAccept(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        plugin.getTeleportManager().acceptTpa(player);
    }

    private void handleTpDeny(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        plugin.getTeleportManager().denyTpa(player);
    }

    private void handleTp(CommandSender sender, String[] args) {
        // The permission is checked before the sender type, so the console may use the two-name
        // form. A console sender giving one name is dropped without a message.
        if (!hasPermission(sender, "fortresscore.tp")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Usage: &e/tp <player> [target]"));
            return;
        }
        if (args.length == 1) {
            if (!(sender instanceof Player player)) {
                return;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                        .getPrefix() + plugin.getConfigManager()
                                .getMessage("player_not_found")));
                return;
            }
            // The location must be recorded before the teleport. Reading it afterwards would store
            // the destination as the /back point.
            plugin.getBackManager().recordTeleport(player, player.getLocation());
            player.teleport(target.getLocation());
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Teleported to &e" + target.getName() + "&7."));
        } else {
            // Only the first two names are used, and any further arguments are ignored.
            Player p1 = Bukkit.getPlayer(args[0]);
            Player p2 = Bukkit.getPlayer(args[1]);
            if (p1 == null || p2 == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                        .getPrefix() + plugin.getConfigManager()
                                .getMessage("player_not_found")));
                return;
            }
            // The back point is recorded for p1, because p1 is the one who moves.
            plugin.getBackManager().recordTeleport(p1, p1.getLocation());
            p1.teleport(p2.getLocation());
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Teleported &e" + p1.getName()
                    + " &7to &e" + p2.getName() + "&7."));
        }
    }

    private void handleTpHere(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Usage: &e/tphere <player>"));
            return;
        }
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("player_not_found")));
            return;
        }
        // A creative sender with fortresscore.tp pulls the target directly. A creative sender
        // without it is refused instead of falling back to a request. Any other game mode sends a
        // request.
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE) {
            if (!hasPermission(player, "fortresscore.tp")) {
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                        .getPrefix() + plugin.getConfigManager()
                                .getMessage("no_permission")));
                return;
            }
            // The target is the one moved, so the target's back point is recorded.
            plugin.getBackManager().recordTeleport(target, target.getLocation());
            target.teleport(player.getLocation());
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Teleported &e" + target.getName() + " &7to you."));
        } else {
            plugin.getTeleportManager().sendTpaRequestHere(player, target);
        }
    }

    private void handleTpAll(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!hasPermission(player, "fortresscore.tpall")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("no_permission")));
            return;
        }
        // Every online player except the sender is moved, including anyone vanished or frozen.
        // Each one's back point is recorded first.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(player)) {
                continue;
            }
            plugin.getBackManager().recordTeleport(online, online.getLocation());
            online.teleport(player.getLocation());
        }
        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                .getPrefix() + "&7Teleported &eall players &7to your location."));
    }

    // ════════════════════════════════════════════════════════════════════════
    // STAFF CHAT HANDLER
    // ════════════════════════════════════════════════════════════════════════
    private void handleStaffChat(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        if (!hasPermission(player, "fortresscore.staffchat")) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("no_permission")));
            return;
        }
        // With no arguments, /staffchat toggles staff chat mode. With arguments, it sends a single
        // staff message.
        if (args.length == 0) {
            plugin.getMessagingManager().toggleStaffChat(player);
        } else {
            // The arguments are joined with single spaces, so runs of spaces in the typed text
            // come out as one.
            String message = String.join(" ", args);
            plugin.getMessagingManager().sendStaffChat(player, message);
        }
    }

}
