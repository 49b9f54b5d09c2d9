/*
 * Routes every plugin command and tab completion through one CommandExecutor and TabCompleter.
 * onCommand switches on the lowercased registered command name and passes the sender and raw
 * arguments to a private handler, and onTabComplete does the same for suggestions. Handlers check
 * access through hasPermission, which lets the console through and otherwise asks the role
 * manager. They then read or change state owned by the plugin's managers, reached through the
 * FortressCore instance captured at construction. Offline inventory loads and nickname writes run
 * on async tasks and return to the main thread before touching players or inventories. The only
 * state the class owns is the vein-test sessions keyed by target UUID: spawnvein creates them, a
 * lazily registered break listener counts them down, and cancel, expiry or plugin disable restores
 * the original rock.
 */
package me.fortress.fortresscore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.fortress.fortresscore.bugreport.BugReportManager;
import me.fortress.fortresscore.lib.jbcrypt.BCrypt;
import me.fortress.fortresscore.manager.BackManager;
import me.fortress.fortresscore.manager.ConfigManager;
import me.fortress.fortresscore.manager.IpWhitelistManager;
import me.fortress.fortresscore.manager.RestartManager;
import me.fortress.fortresscore.manager.RoleData;
import me.fortress.fortresscore.manager.RoleManager;
import me.fortress.fortresscore.manager.WhitelistManager;
import me.fortress.fortresscore.updater.UpdatePendingState;
import me.fortress.fortresscore.util.ColorUtil;
import me.fortress.fortresscore.util.OfflineInventorySession;
import me.fortress.fortresscore.util.OfflineInventoryUtil;
import me.fortress.fortresscore.util.TextUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;

/**
 * Handlers all return void and report problems by messaging the sender, so onCommand reports every
 * command as handled. The class keeps no per-command state across calls except the vein-test map
 * and its listener flag. Everything else, such as homes, warps, bans, roles, sessions and
 * nicknames, is held by managers reached through the plugin field.
 */
public class CommandRouter implements CommandExecutor, TabCompleter {

    private FortressCore plugin;
    /**
     * The plugin reference is taken from the static FortressCore instance when the router is
     * built, so that instance must already exist at that moment. Every handler, listener and
     * scheduled task below reaches managers, config, scheduler ownership and the audit logger
     * through this field.
     */
    public CommandRouter() { this.plugin = FortressCore.getInstance(); }

    // ── Vein test sessions ────────────────────────────────────────────────
    private static class VeinTestSession {

        /**
         * The name is kept alongside the UUID so that list, cancel and alert output can show it
         * without a lookup. spawnVeinCancel also matches this name, ignoring case, when the target
         * is no longer online and cannot be found by UUID.
         */
        String targetName;
        UUID targetUUID;
        /**
         * Holds the block locations turned into ore. handleSpawnVein wraps it in a synchronized
         * list. The break listener removes each location the target mines, so its size shrinks as
         * mining goes on while totalPlaced stays fixed. That is why cancel reports the number of
         * blocks still standing.
         */
        List<Location> placedBlocks;
        /**
         * Records the material each placed location held before the ore went in, such as STONE or
         * DEEPSLATE. restoreVein writes these back. The break listener drops the entry for each
         * block the target mines, so a mined hole is never refilled with rock on restore.
         */
        Map<Location, Material> originalBlocks;
        Material oreType;
        /**
         * Wall-clock milliseconds at the moment the session is built. Alerts and the list
         * subcommand show elapsed time as (now - placedAt) / 1000 with integer division, so 95400
         * ms since placement prints as 95 seconds.
         */
        long placedAt;
        String placedBy;
        /**
         * Number of blocks actually placed, read from placedBlocks right after placement. It can
         * be lower than the requested amount when the random walk runs out of replaceable
         * neighbours. The alert fires once mined reaches this value, not the requested amount.
         */
        int totalPlaced;
        int mined;
        /**
         * Delayed task that restores the vein after VEIN_EXPIRE_TICKS. It is cancelled when the
         * target mines the whole vein, when an operator cancels the test, and when this plugin is
         * disabled, so the same session is never restored twice through this task.
         */
        BukkitTask expireTask;
    }

    /**
     * One session per target player UUID. A ConcurrentHashMap lets the break listener iterate
     * while cancel or the expiry task removes entries without a ConcurrentModificationException.
     * handleSpawnVein refuses a second test for a UUID that already has an entry.
     */
    private final Map<UUID, VeinTestSession> activeVeinTests = new ConcurrentHashMap<>();
    /**
     * Flag for registerVeinListenerOnce. It makes sure the break listener and the disable listener
     * are registered with Bukkit at most once for this router, however many vein tests are
     * started.
     */
    private boolean veinListenerRegistered = false;
    /**
     * Single random source shared by the seed search and the cluster's random walk. It is created
     * without a fixed seed, so two tests with the same player position and ore give different
     * veins.
     */
    private final Random veinRandom = new Random();

    // Maps user-friendly ore names to actual Material
    private static final Map<String, Material> ORE_ALIASES = new LinkedHashMap<>();

    static {
        // Keys are matched against the lowercased user input in resolveOre before any Material
        // name lookup is tried. LinkedHashMap keeps insertion order, so tabSpawnVein suggests the
        // aliases in exactly the order they are put here. A "deep" prefix selects the deepslate
        // variant of the same ore.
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
        // The alias names the resource the player is after, while the value is the block actually
        // placed, here ancient debris. yRangeFor has no case for it, so it falls back to the
        // default height range.
        ORE_ALIASES.put("netherite", Material.ANCIENT_DEBRIS);
        ORE_ALIASES.put("quartz", Material.NETHER_QUARTZ_ORE);
        ORE_ALIASES.put("gold_nether", Material.NETHER_GOLD_ORE);
    }

    // Vein test expires after 10 minutes (12000 ticks)
    private static final long VEIN_EXPIRE_TICKS = 12000L;
    /**
     * Maps short or alternate names to vanilla enchantment key paths. resolveEnchantment falls
     * back to the raw lowercase input when a name is absent, so full keys such as sharpness work
     * even without an entry. Several aliases point to one key, and enchantList shows only the
     * first one inserted for each key.
     */
    private static final Map<String, String> ENCHANT_ALIASES = new LinkedHashMap<>();

    static {
        // Entries whose alias equals its key make enchantList show the key itself as the displayed
        // alias, because putIfAbsent keeps the first alias seen for each key and these
        // self-mappings are inserted before the shorter forms.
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
        // An alias only resolves when the running server's enchantment registry holds the key it
        // maps to; otherwise resolveEnchantment returns null and the command reports an unknown
        // enchantment, so entries for keys a server lacks do nothing.
        ENCHANT_ALIASES.put("lunge", "lunge");

    }

    // ════════════════════════════════════════════════════════════════════════
    // DISPATCHER
    // ════════════════════════════════════════════════════════════════════════
    @Override
    public boolean onCommand(CommandSender sender, Command command,
            String label, String[] args) {
        // command.getName() is the registered command name, not the label the player typed. A case
        // label such as "v" or "tell" therefore only matches when that name is registered as a
        // command of its own rather than only as an alias of another command.
        String name = command.getName().toLowerCase();
        // A name with no matching case runs no handler and sends nothing. The method still returns
        // true afterwards, so Bukkit never prints the usage text from plugin.yml for commands
        // routed here.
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
            // Fixed tick values are passed to handleTime: 1000 for day and 13000 for night.
            // handleTimeCommand maps its day and night words to the same values, so both commands
            // agree.
            case "day" ->
                handleTime(sender, 1000);
            case "night" ->
                handleTime(sender, 13000);
            // /sun goes through handleWeather with storm set to false. That clears rain in the
            // sender's world but leaves the thundering flag as it was, unlike /weather clear,
            // which resets both flags.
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
        // Returning true for every command keeps Bukkit from echoing the plugin.yml usage string;
        // each handler sends its own usage or error message instead.
        return true;
    }

    // ════════════════════════════════════════════════════════════════════════
    // HOME HANDLERS
    // ════════════════════════════════════════════════════════════════════════
    private void handleSetHome(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return;
        }
        // With no argument the home is called "home", so /sethome, /home and /delhome without a
        // name all act on that same entry. Extra arguments after the first are ignored.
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
        // The home manager returns the names; an empty list gets its own message, otherwise the
        // names are joined with commas in the order the manager returns them.
        List<String> homes = plugin.getHomeManager().getHomeList(player);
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
        // Creating and deleting warps both need fortresscore.warps.manage through the role
        // manager. /warp and /warps do no permission check here, so any player may list and use
        // them.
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
        // With no name, /warp lists warps the same way /warps does. If no warps exist the label is
        // printed with nothing after it, since joining an empty list gives an empty string.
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

    private void handleWarps(CommandSender sender) {
        // Works for any sender type, the console included, because it only reads the warp list and
        // never needs a location.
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
        // Bukkit.getPlayer matches a name prefix, so /tpa jo can reach an online player named joe
        // when the prefix is unambiguous. Many other handlers here use getPlayerExact, which needs
        // the full name.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + plugin.getConfigManager()
                            .getMessage("player_not_found")));
            return;
        }
        // Request storage, expiry, acceptance and the actual teleport all live in the teleport
        // manager; this handler only resolves the target and passes both players along.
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
        // The permission is checked before the sender type. A console therefore passes the check,
        // and with a single argument it then returns silently because it cannot be teleported
        // itself.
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
            // The back point is saved before the move so that /back returns the player to where
            // they stood when the command ran.
            plugin.getBackManager().recordTeleport(player, player.getLocation());
            player.teleport(target.getLocation());
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Teleported to &e" + target.getName() + "&7."));
        } else {
            // In the two-argument form the sender need not be a player at all; both names go
            // through getPlayer, so either may be a unique prefix.
            Player player = Bukkit.getPlayer(args[0]);
            Player target = Bukkit.getPlayer(args[1]);
            if (player == null || target == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                        .getPrefix() + plugin.getConfigManager()
                                .getMessage("player_not_found")));
                return;
            }
            // The back point is recorded for player, because player is the one who moves.
            plugin.getBackManager().recordTeleport(player, player.getLocation());
            player.teleport(target.getLocation());
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                    .getPrefix() + "&7Teleported &e" + player.getName()
                    + " &7to &e" + target.getName() + "&7."));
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
        // The sender's game mode picks the path. In creative, with fortresscore.tp, the target is
        // pulled at once. In any other mode a request goes to the target through the teleport
        // manager, with no permission check at all.
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE) {
            if (!hasPermission(player, "fortresscore.tp")) {
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager()
                        .getPrefix() + plugin.getConfigManager()
                                .getMessage("no_permission")));
                return;
            }
            // The target's old position becomes their /back point, because the target is the one
            // who is moved.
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
        // Every other online player gets a back point at their own position before being moved.
        // The sender is skipped, so their own back point and position are untouched.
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
        // No arguments toggles the sender's staff-chat mode in the messaging manager. Any
        // arguments are joined with single spaces and sent once as a staff message without
        // changing the mode.
        if (args.length == 0) {
            plugin.getMessagingManager().toggleStaffChat(player);
        } else {
            String message = String.join(" ", args);
            plugin.getMessagingManager().sendStaffChat(player, message);
        }
    }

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
        // Only the literal second word "enderchest", in any letter case, switches to the ender
        // chest. Any other second word is ignored and the main inventory opens.
        boolean openEnderChest = args.length > 1 && args[1].equalsIgnoreCase("enderchest");

        // Resolve UUID first (works for both online and offline)
        final UUID targetUuid = resolveUuid(targetName);
        // A null UUID means resolveUuid found no online player, no saved inventory file and no
        // played-before record for the name, so there is nothing to open.
        if (targetUuid == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cPlayer '&e" + targetName + "&c' has never joined this server."));
            return;
        }

        // Try online player first — instant
        Player target = Bukkit.getPlayerExact(targetName);
        // For an online target the live inventory object is opened, so changes the viewer makes
        // apply to the player at once and nothing is read from disk. getPlayerExact runs after
        // resolveUuid, which already did the same lookup.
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

        // The saved data is read off the main thread. Each outcome is rescheduled with runTask,
        // because opening inventory views and messaging must happen on the main thread.
        // targetName, targetUuid and openEnderChest are effectively final, so the lambdas can
        // capture them.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                OfflineInventoryUtil.OfflinePlayerData data =
                    OfflineInventoryUtil.loadPlayerData(targetUuid);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The session bundles the loaded data with the target's UUID and name and is
                    // handed to the offline invsee listener, which builds and opens either the
                    // main-inventory view or the ender-chest view for the viewer.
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
                // An IOException is reported as missing saved data, and the audit entry includes
                // the UUID and the exception message. The broader catch below covers every other
                // failure with a generic message. Both replies are sent from the main thread.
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
        if (!(sender instanceof Player player)) return;

        // With no argument any player opens their own ender chest with no permission check.
        // Opening another player's chest, online or offline, requires fortresscore.enderchest.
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
        // Unlike /invsee, the online check comes before UUID resolution here, so an online target
        // never goes through resolveUuid or a file lookup.
        if (target != null && target.isOnline()) {
            player.openInventory(target.getEnderChest());
            return;
        }

        // Offline — resolve UUID then load async
        final UUID targetUuid = resolveUuid(targetName);
        if (targetUuid == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix()
                + "&cPlayer '&e" + targetName + "&c' has never joined this server."));
            return;
        }

        // Checks for a data file before scheduling anything, so a missing file is reported at once
        // instead of after an async load fails. Any failure during the load itself is reported by
        // the catch below.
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
        // The match is case-sensitive because args[0] is not lowercased, so "S" or "Creative"
        // reach the default branch and are reported as invalid. Numbers, one- or two-letter forms
        // and full names are all accepted.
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

        // The optional second argument must be an exact online name. The sender must still be a
        // player even when setting someone else's mode, because the player check at the top comes
        // first.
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
        // Unlike /gm, the shortcuts accept a console sender, as long as it names a target player
        // in the first argument.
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
        // The sender gets a second message only when acting on someone else; equals compares the
        // sender object with the target player.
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
        // Only the world the sender stands in is changed; other worlds keep their own time.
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
        // Sets only the storm flag in the sender's world; the thundering flag is not touched.
        player.getWorld().setStorm(storm);
        player.sendMessage(TextUtil.toComponent(
            plugin.getConfigManager().getPrefix()
            + "&7Weather set to &e" + (storm ? "storm" : "clear") + "&7."));
    }

    // ── /help ─────────────────────────────────────────────────────

    private void handleHelp(CommandSender sender) {
        // Categories are built from the commands declared in plugin.yml. Each description is
        // scanned for keywords in a fixed order and the first match wins, so a description
        // containing both "Ban" and "Chat" lands under Moderation, because Moderation is tested
        // before Communication.
        Map<String, Map<String, String>> categorized = new LinkedHashMap<>();

        for (var cmd : plugin.getDescription().getCommands().entrySet()) {
            // A command with no description gets an empty string, which matches no keyword and
            // ends in the Other bucket.
            String desc = cmd.getValue().containsKey("description")
                ? cmd.getValue().get("description").toString() : "";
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
            // LinkedHashMap keeps the plugin.yml declaration order of commands within each
            // category, so the help output lists them in that order.
            categorized.computeIfAbsent(category, k -> new LinkedHashMap<>())
                       .put(cmd.getKey(), desc);
        }

        sender.sendMessage(TextUtil.toComponent("&6\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"));
        sender.sendMessage(TextUtil.toComponent("&6\u2551         &lFortressCore Help             &6\u2551"));
        sender.sendMessage(TextUtil.toComponent("&6\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"));

        // Only these nine categories are printed, in this order. Commands that fell into Other are
        // collected above but never listed here.
        String[] categoryOrder = {"Authentication", "Communication", "Teleportation",
                                   "Moderation", "Utility", "Admin", "Inventory",
                                   "Information", "Reports"};

        for (String cat : categoryOrder) {
            Map<String, String> cmds = categorized.get(cat);
            if (cmds == null || cmds.isEmpty()) continue;
            sendHelpSection(sender, cat, cmds);
        }

        sender.sendMessage(TextUtil.toComponent("&7Use &e/help <command> &7for detailed usage."));
        sender.sendMessage(TextUtil.toComponent("&7Commands shown depend on your permissions."));
    }

    /**
     * Each command is filtered before anything is printed, so a category where the sender can see
     * nothing prints no header at all.
     */
    private void sendHelpSection(CommandSender sender, String title, Map<String, String> commands) {
        ArrayList<String> visible = new ArrayList<>();
        for (Map.Entry<String, String> entry : commands.entrySet()) {
            String cmd = entry.getKey();
            if (!canSeeInHelp(sender, cmd)) continue;
            visible.add("&e/" + cmd + " &7- " + entry.getValue());
        }
        if (visible.isEmpty()) return;

        sender.sendMessage(TextUtil.toComponent("&6&l» &e" + title));
        for (String line : visible) {
            sender.sendMessage(TextUtil.toComponent("  " + line));
        }
        // A blank line after each section separates it from the next one.
        sender.sendMessage(TextUtil.toComponent("  "));
    }

    /**
     * The console sees every command. For a player, three node spellings are tried through both
     * the role manager and Bukkit's check, then the admin and owner role nodes, and finally any
     * command that declares no permission in plugin.yml. For ban the nodes are fortresscore.ban,
     * fortresscore.command.ban and fortresscore.command.ban.admin.
     */
    private boolean canSeeInHelp(CommandSender sender, String cmd) {
        if (!(sender instanceof Player)) return true;
        for (String node : new String[]{
                "fortresscore." + cmd,
                "fortresscore.command." + cmd,
                "fortresscore.command." + cmd + ".admin"}) {
            if (hasPermission(sender, node)) return true;
            if (sender.hasPermission(node)) return true;
        }
        if (hasPermission(sender, "fortresscore.admin")) return true;
        if (hasPermission(sender, "fortresscore.owner")) return true;
        PluginCommand pc = plugin.getServer().getPluginCommand(cmd);
        // getPluginCommand returns null for names the server does not know, which hides the entry;
        // a known command with no declared permission is shown to everyone.
        return pc != null && pc.getPermission() == null;
    }

    // ── /vanish ───────────────────────────────────────────────────

    private void handleVanish(CommandSender sender) {
        // Delegates with an empty argument array so the full handler takes its self-target path.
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
        // The state is toggled first and then read back from the vanish manager, so the messages
        // show what the manager actually recorded rather than an assumed result.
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
        // Flight follows the allow-flight flag. Turning it on also starts the player flying at
        // once, and turning it off also stops them flying.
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

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }

        // Everything after the target name is the message, joined with single spaces, so runs of
        // spaces in the typed text collapse to one.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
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
        // The reply target is tracked by the messaging manager, not here; this handler only joins
        // the words and passes them on.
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
            // Each broadcast of an empty string adds one blank line for every online player and
            // the console. One hundred of them push earlier chat out of view before the notice
            // below is sent.
            Bukkit.broadcastMessage("");
        }

        // Notify all players who cleared it
        Component clearMsg = TextUtil.toComponent(
            plugin.getConfigManager().getPrefix() + "&7Chat has been cleared by &e" + sender.getName() + "&7.");
        // The notice is sent after the blank lines so it stays on screen. The console gets the
        // same component separately through the console sender.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(clearMsg);
        }
        // Console message
        Bukkit.getConsoleSender().sendMessage(clearMsg);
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
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
                return;
            }
        }

        int ping = target.getPing();
        // Ping colour bands: below 100 ms green, 100 to 199 yellow, 200 to 499 gold, 500 and above
        // red. A ping of 150 therefore shows in yellow and 500 in red.
        String color = ping < 100 ? "&a" : (ping < 200 ? "&e" : (ping < 500 ? "&6" : "&c"));

        if (target.equals(player)) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Your ping: " + color + ping + "ms"));
        } else {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7" + target.getName() + "'s ping: " + color + ping + "ms"));
        }
    }

    /**
     * One command serves two forms. A player with exactly two arguments registers themselves; an
     * owner or the console with three arguments registers another account by name. Any other
     * combination, such as a non-owner player passing three arguments, gets the usage text for
     * their sender type.
     */
    private void handleRegister(CommandSender sender, String[] args) {
        // Player self-registration: /register <password> <confirmPassword>
        if (sender instanceof Player && args.length == 2) {
            Player player = (Player) sender;

            // Check if already registered
            if (plugin.getLoginManager().isRegistered(player.getName())) {
                // Registration checks go in this order: already registered, password too short,
                // confirmation mismatch. The first failure sends its message and stops.
                player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_already_registered")));
                return;
            }

            String password = args[0];
            String confirmPassword = args[1];

            // Validate password length
            int minLength = plugin.getConfigManager().getPasswordMinLength();
            // Length is checked before the confirmation match, so a short pair that also differs
            // reports the length error first.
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
            // The plain password goes to the login manager, whose stored value
            // handleChangePassword later checks with BCrypt. The IP comes from the IP scanner
            // manager.
            plugin.getLoginManager().registerPlayer(player.getName(), player.getUniqueId(), password, ip);

            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("register_success")));

            // Auto-login after registration
            plugin.getSessionManager().createSession(player, ip);
            // A successful registration logs the player in at once: a session is created with the
            // same IP, then the player is unfrozen.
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
            // For an offline name the UUID comes from Bukkit.getOfflinePlayer, which yields a UUID
            // even for a name the server has never seen, so no existence check happens on this
            // path.
            UUID uuid = target != null ? target.getUniqueId() : Bukkit.getOfflinePlayer(targetName).getUniqueId();
            // Only an online target contributes a real address; an offline registration stores the
            // fixed marker string "registered-by-owner" instead.
            String ip = target != null ? plugin.getIPScannerManager().getPlayerIp(target) : "registered-by-owner";

            plugin.getLoginManager().registerPlayer(targetName, uuid, password, ip);
            sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&aRegistered account for &e" + targetName + "&a!"));
            return;
        }

        // Invalid usage
        if (sender instanceof Player) {
            sender.sendMessage(TextUtil.toComponent(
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

        // Exactly one argument is required. A password containing spaces arrives as several
        // arguments and is rejected with the usage message.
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
        // The login manager gets the name, UUID, current IP and the typed password, and returns
        // whether the attempt succeeded.
        boolean success = plugin.getLoginManager().verifyLogin(player.getName(), player.getUniqueId(), ip, args[0]);

        if (success) {
            // Successful login
            plugin.getLoginManager().resetFailedAttempts(player.getName());

            // Check if 2FA is enabled
            if (plugin.getTwoFactorAuthManager().isEnabled(player)) {
                // Generate 2FA code; the session is created and the player unfrozen by /2fa verify
                plugin.getTwoFactorAuthManager().generateLoginCode(player);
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
                    // The anomaly AI is optional; when it is null the successful login is simply
                    // not recorded for it.
                    plugin.getLoginAnomalyAI().onSuccessfulLogin(player, ip);
                }
            }
        } else {
            // Failed login
            plugin.getLoginManager().incrementFailedAttempts(player.getName(), ip);
            // An audit entry with the IP is written for every failed attempt, before the threshold
            // check below.
            plugin.getAuditLogger().log("LOGIN_FAILED", player.getName(), "IP: " + ip);
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("login_failed")));

            // Record login failure for security report AI
            if (plugin.getSecurityReportAI() != null) {
                plugin.getSecurityReportAI().recordLoginFailure();
            }

            // Check if too many attempts
            int attempts = plugin.getLoginManager().getFailedLoginAttempts(player.getName());
            int maxAttempts = plugin.getConfigManager().getMaxLoginAttempts();

            // The failure count is kept per player name. When it reaches the configured maximum,
            // the current IP is temp-banned and the player is kicked. With a maximum of 3, the
            // third failure triggers the ban.
            if (attempts >= maxAttempts) {
                // Ban IP for failed attempts
                int banMinutes = plugin.getConfigManager().getTempBanDurationMinutes();
                // banIpTemp takes the duration in minutes from config, whereas banPlayer and banIp
                // further down take an absolute expiry in epoch seconds.
                plugin.getBanManager().banIpTemp(ip, "Too many failed login attempts for " + player.getName(), banMinutes);
                if (plugin.getSecurityReportAI() != null) plugin.getSecurityReportAI().recordTempBan();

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

        // The three arguments are the old password, the new password and the confirmation, in that
        // order.
        if (args.length != 3) {
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("changepassword_usage")));
            return;
        }

        // Check if player is logged in
        if (!plugin.getLoginManager().hasActiveSession(player.getUniqueId())) {
            // When the login manager reports no active session, the frozen_notice message is
            // reused as the refusal.
            player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("frozen_notice")));
            return;
        }

        String oldPass = args[0];
        String newPass = args[1];
        String confirmNew = args[2];

        // Verify old password
        String hash = plugin.getLoginManager().getStoredHash(player.getName());
        // A missing stored hash is treated as a wrong password. BCrypt.checkpw compares the typed
        // old password with the stored hash.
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
        // Checks run in this order: old password, confirmation match, then length. A wrong old
        // password is therefore reported before any problem with the new one.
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

        // Exactly two arguments, the target's name and the new password.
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
        // An online target keeps its UUID and current IP. An offline one uses Bukkit's offline
        // lookup for the UUID and the address string "unknown".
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
        // The audit entry names the target as its subject and the sender in its detail text.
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

        // A player without a session gets a message and nothing else, so no LOGOUT audit entry is
        // written in that case.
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

        // The action is lowercased for matching; player names after it keep the typed case in
        // messages and audit entries.
        String action = args[0].toLowerCase();

        switch (action) {
            case "add":
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("owner_usage")));
                    return;
                }
                String targetName = args[1];
                // Owners are stored by UUID, so a name that resolveUuid cannot resolve can be
                // neither added nor removed.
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
                // The owner is added only after the duplicate check, so the OWNER_ADD audit entry
                // is written only for a real change.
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
                List<UUID> owners = plugin.getOwnerManager().getOwners();
                if (owners.isEmpty()) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cNo owners defined."));
                    break;
                }
                StringBuilder list = new StringBuilder();
                // Each owner is shown by online name, then by the cached offline name, and by the
                // raw UUID when neither is known.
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
        String action = null;
        String targetName = null;

        // Only owners may use this when run by a player
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Only a player sender needs owner status. The console and any other non-player sender
            // skip this check entirely.
            if (!plugin.getOwnerManager().isOwner(player.getUniqueId())) {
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

        // The target UUID is resolved before the action is inspected, so an unknown action with an
        // unknown name reports the name first.
        switch (action) {
            case "add":
                if (plugin.getOwnerManager().isOp(targetUuid)) {
                    sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("fcop_already_op").replace("{player}", targetName)));
                    return;
                }
                // The op is added only after the duplicate check, so the OP_ADD audit entry
                // records only real changes.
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

    private void handleFc(CommandSender sender, String[] args) {
        // Per-subcommand permission: user needs at least one subcommand permission
        if (!hasPermission(sender, "fortresscore.command.fc.reload") &&
            !hasPermission(sender, "fortresscore.command.fc.status") &&
            !hasPermission(sender, "fortresscore.command.fc.lockdown") &&
            !hasPermission(sender, "fortresscore.command.fc.auditlog") &&
            !hasPermission(sender, "fortresscore.command.fc.ipinfo") &&
            !hasPermission(sender, "fortresscore.admin") &&
            !hasPermission(sender, "fortresscore.update")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        // The bare command lists only the subcommands this sender could run. fortresscore.admin
        // unlocks every entry, including the four that no other node grants.
        if (args.length < 1) {
            // Show only permitted subcommands in help
            ArrayList<String> allowed = new ArrayList<>();
            if (hasPermission(sender, "fortresscore.command.fc.reload") || hasPermission(sender, "fortresscore.admin")) allowed.add("reload");
            if (hasPermission(sender, "fortresscore.command.fc.status") || hasPermission(sender, "fortresscore.admin")) allowed.add("status");
            if (hasPermission(sender, "fortresscore.command.fc.lockdown") || hasPermission(sender, "fortresscore.admin")) allowed.add("lockdown");
            if (hasPermission(sender, "fortresscore.command.fc.auditlog") || hasPermission(sender, "fortresscore.admin")) allowed.add("auditlog");
            if (hasPermission(sender, "fortresscore.command.fc.ipinfo") || hasPermission(sender, "fortresscore.admin")) allowed.add("ipinfo");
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

        // Each case checks its own node again, so passing the entry gate with one subcommand node
        // does not grant the others.
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!hasPermission(sender, "fortresscore.command.fc.reload") && !hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                // Only the config manager and these five managers are reloaded by this subcommand;
                // anything else keeps its in-memory state until its own reload path runs.
                plugin.getConfigManager().reloadAll();
                plugin.getOwnerManager().reload();
                plugin.getBanManager().reload();
                plugin.getIPScannerManager().reload();
                plugin.getAntiHackManager().reload();
                plugin.getRoleManager().reloadRoles();
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("reload_success")));
                // A console sender is logged under the fixed name Console rather than its sender
                // name.
                String logName = sender instanceof Player ? sender.getName() : "Console";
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
                // The restart lines appear only when a restart manager exists; the countdown line
                // shows the remaining time only while a countdown runs.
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
                // on and off set the state outright; any other word, or no word at all, flips the
                // current state.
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
                // The reply reads the lockdown state after the change, so it reports what the
                // anti-hack manager actually holds.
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
                String targetName = args.length > 1 ? args[1] : null;
                // Fetches up to 20 recent entries, filtered to one player when a name is given;
                // null asks for entries for everyone.
                List<Map<String, String>> logs = plugin.getAuditLogger().getRecentLogs(targetName, 20);
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("auditlog_header").replace("{player}", targetName != null ? targetName : "all")));
                if (logs.isEmpty()) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("auditlog_empty")));
                } else {
                    for (Map<String, String> log : logs) {
                        // Each entry is expected to carry time, event and detail keys, which fill
                        // the matching placeholders of the configured template.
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
                // Only an exact online name works here, because the IP and proxy status are read
                // from the live player.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
                    break;
                }
                String ip = plugin.getIPScannerManager().getPlayerIp(target);
                String proxyStatus = plugin.getIPScannerManager().getPlayerProxyStatus(target);
                String ipHistory = plugin.getLoginManager().getPlayerIpHistory(target.getName());
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("ipinfo_header").replace("{player}", target.getName())));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("ipinfo_ip").replace("{ip}", ip)));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("ipinfo_proxy").replace("{proxy}", proxyStatus)));
                sender.sendMessage(TextUtil.toComponent("&7- " + plugin.getConfigManager().getMessage("ipinfo_history").replace("{ips}", ipHistory)));
                break;

            case "appeal":
                if (!hasPermission(sender, "fortresscore.admin")) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
                    break;
                }
                // Each AI subcommand first checks that its module exists, since the plugin can run
                // without it.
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
                        // A non-numeric percent stops here; checking its range is left to
                        // reduceAppeal.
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
                if (plugin.getWatchlistAI() == null) { sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAI module not initialized.")); break; }
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/fc watchlist <add|remove|list> [player]"));
                    break;
                }
                switch (args[1].toLowerCase()) {
                    case "add":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc watchlist add <player>")); break; }
                        // Words from the fourth argument onward form the reason; without them the
                        // reason is Manual.
                        String reason = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "Manual";
                        plugin.getWatchlistAI().addToWatchlist(args[2], reason);
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&e" + args[2] + " &7added to watchlist."));
                        break;
                    case "remove":
                        if (args.length < 3) { sender.sendMessage(TextUtil.toComponent("&7Usage: /fc watchlist remove <player>")); break; }
                        plugin.getWatchlistAI().removeFromWatchlist(args[2]);
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&e" + args[2] + " &7removed from watchlist."));
                        break;
                    case "list":
                        plugin.getWatchlistAI().listWatchlist(sender);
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
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Generating AI security report..."));
                        // Report generation runs on an async task, so the sender only sees the
                        // Generating notice here.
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
                    sender.sendMessage(TextUtil.toComponent("&7Watchlisted: &e" + plugin.getWatchlistAI().getWatchlistSize()));
                    // Prints each usage counter the AI manager exposes as a name and count line.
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
                        // check and download both call checkForUpdate; download only adds a guard
                        // against an update that is already staged.
                        plugin.getUpdateManager().checkForUpdate();
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eChecking for updates..."));
                        break;
                    case "download":
                        if (plugin.getUpdateManager().isPendingUpdate()) {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eAn update is already staged. Use /fc update apply to install it."));
                        } else {
                            plugin.getUpdateManager().checkForUpdate();
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eChecking for updates and downloading if available..."));
                        }
                        break;
                    case "apply":
                        if (plugin.getUpdateManager().isPendingUpdate()) {
                            plugin.getUpdateManager().applyPendingUpdate();
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eApplying pending update..."));
                        } else {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo pending update to apply."));
                        }
                        break;
                    case "cancel":
                        plugin.getUpdateManager().cancelPendingUpdate();
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&ePending update cancelled."));
                        break;
                    case "status":
                        String current = plugin.getDescription().getVersion();
                        String pending = plugin.getUpdateManager().getPendingVersion();
                        boolean isPending = plugin.getUpdateManager().isPendingUpdate();
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eCurrent version: &f" + current));
                        if (isPending && pending != null) {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&ePending update: &f" + pending + " &a(AVAILABLE)"));
                        } else {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&ePending update: &cNone"));
                        }
                        // List staged JARs
                        File updateDir = new File(plugin.getDataFolder().getParentFile(), "update");
                        if (updateDir.exists()) {
                            // Staged jars are looked for in an update folder next to this plugin's
                            // data folder, and only files named FortressCore-*.jar are counted.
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
                            // Only subdirectories of the backups folder count as backups; plain
                            // files there are ignored.
                            File[] backupDirs = backupsDir.listFiles(File::isDirectory);
                            backupCount = backupDirs != null ? backupDirs.length : 0;
                        }
                        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eBackup count: &f" + backupCount));
                        // Changelog
                        UpdatePendingState state;
                        // The assignment inside the condition loads the pending state only after
                        // the cheaper checks pass. The changelog line is printed only when it is
                        // non-empty.
                        if (isPending && pending != null && (state = UpdatePendingState.load(plugin.getDataFolder())) != null && state.getChangelog() != null && !state.getChangelog().isEmpty()) {
                            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&eChangelog: &f" + state.getChangelog()));
                        }
                        break;
                    case "changelog":
                        if (plugin.getUpdateManager().isPendingUpdate()) {
                            UpdatePendingState changelogState = UpdatePendingState.load(plugin.getDataFolder());
                            if (changelogState != null && changelogState.getChangelog() != null && !changelogState.getChangelog().isEmpty()) {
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

    private void handleSetSpawn(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("console_only")));
            return;
        }

        Player player = (Player) sender;
        
        // Setting spawn is owner-only; the role permission system is not consulted.
        if (!plugin.getOwnerManager().isOwner(player.getUniqueId())) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Location loc = player.getLocation();
        // The six keys are written straight into the plugin config and saved, and /spawn reads the
        // same keys back.
        plugin.getConfig().set("spawn.x", loc.getX());
        plugin.getConfig().set("spawn.y", loc.getY());
        plugin.getConfig().set("spawn.z", loc.getZ());
        plugin.getConfig().set("spawn.yaw", loc.getYaw());
        plugin.getConfig().set("spawn.pitch", loc.getPitch());
        plugin.getConfig().set("spawn.world", loc.getWorld().getName());
        plugin.saveConfig();

        player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            plugin.getConfigManager().getMessage("setspawn_success")));
        plugin.getAuditLogger().log("SPAWN_SET", player.getName(), "Set login spawn");
    }

    private void handleSpawn(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("console_only")));
            return;
        }

        Player player = (Player) sender;
        
        // contains("spawn") is true as soon as any spawn.* key exists.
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

        // If the saved world is no longer loaded, the spawn is treated as unset and the same
        // message is sent.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("spawn_not_set")));
            return;
        }

        plugin.getBackManager().recordTeleport(player, player.getLocation());
        // Yaw and pitch are restored too, so the player faces the saved direction.
        player.teleport(new Location(world, x, y, z, yaw, pitch));
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            plugin.getConfigManager().getMessage("spawn_teleported")));
    }
    
    /**
     * Owner checks bypass roles. The console always passes, players pass only when listed as
     * owners, and any other sender type fails.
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
     * The permission gate used by most handlers. The console always passes, players are judged by
     * the role manager, and every other sender type is refused. Bukkit's own permission system is
     * not consulted on this path.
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
     * Alternative check: owners pass outright and other players go through Bukkit's hasPermission
     * instead of the role manager.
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
    
    private void handle2FA(CommandSender sender, String[] args) {
        // Only players have 2FA; any other sender gets no reply.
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
                // confirm finishes enabling 2FA with the code the manager expects; verify below
                // completes a login.
                plugin.getTwoFactorAuthManager().confirm2FA(player, args[1]);
                break;
            case "verify":
                if (args.length < 2) {
                    player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Usage: /2fa verify <code>"));
                    return;
                }
                // A correct code completes login the same way a plain password login does:
                // session, unfreeze, then the anomaly record. A failed check sends nothing from
                // this method.
                if (plugin.getTwoFactorAuthManager().isEnabled(player) && plugin.getTwoFactorAuthManager().verifyCode(player, args[1])) {
                    player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&a2FA verification successful!"));
                    String ip = plugin.getIPScannerManager().getPlayerIp(player);
                    plugin.getSessionManager().createSession(player, ip);
                    plugin.getEventListener().unfreezePlayer(player);
                    if (plugin.getLoginAnomalyAI() != null) {
                        plugin.getLoginAnomalyAI().onSuccessfulLogin(player, ip);
                    }
                }
                break;
            case "disable":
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
        
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }
        
        // Every argument after the name forms the reason; with none, a fixed default is used.
        String reason = args.length > 1 ? 
            String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason specified";
        String kicker = sender instanceof Player ? sender.getName() : "Console";
        
        // The kick manager builds and sends the kick itself; this method only passes the target,
        // the reason and who kicked.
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
        // Mutes are keyed by UUID, so the target must resolve even when offline.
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
        
        // Zero is passed when no duration is given; how zero is treated is up to the mute manager.
        int duration = 0;
        String reason = "No reason specified";
        
        if (args.length > 1) {
            // A numeric second argument is the duration and the rest the reason; otherwise the
            // reason starts at the second argument. "/mute bob 30 spam" gives 30 and "spam";
            // "/mute bob spam" gives 0 and "spam".
            try {
                duration = Integer.parseInt(args[1]);
                reason = args.length > 2 ? 
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
            } catch (NumberFormatException e) {
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        
        String muter = sender instanceof Player ? sender.getName() : "Console";
        // The manager gets both the name and the UUID, plus the reason, who muted and the
        // duration.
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
        
        String unmuter = sender instanceof Player ? sender.getName() : "Console";
        // Unmuting passes the name, the UUID and who lifted the mute to the mute manager.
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
        
        // All arguments form the reason, defaulting to Server restart; which players stay online
        // is decided by the kick manager.
        String reason = args.length > 0 ? String.join(" ", args) : "Server restart";
        String kicker = sender instanceof Player ? sender.getName() : "Console";
        
        plugin.getKickManager().kickAll(reason, kicker);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&7Kicked all non-staff players."));
    }

    private void handleBan(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ban")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/ban <player> [minutes] [reason]"));
            return;
        }
        
        String targetName = args[0];
        // The name only has to resolve; the ban itself is stored and looked up by name, not by
        // UUID.
        if (resolveUuid(targetName) == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cPlayer &e" + targetName + " &chas never joined this server."));
            return;
        }
        if (plugin.getBanManager().isPlayerBanned(targetName)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cThat player is already banned."));
            return;
        }
        
        int minutes = 0;
        String reason = "No reason specified";
        
        // Parsed as in handleMute: a numeric second argument is the duration in minutes and the
        // rest is the reason.
        if (args.length > 1) {
            try {
                minutes = Integer.parseInt(args[1]);
                reason = args.length > 2 ? 
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
            } catch (NumberFormatException e) {
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        
        // BanManager takes the expiry in epoch seconds, 0 meaning permanent. It writes the audit
        // entry and kicks the target if online, so neither is done here.
        long expiry = minutes > 0 ? System.currentTimeMillis() / 1000 + minutes * 60L : 0;
        // Worked example of the expiry above: 90 minutes at epoch second T gives T + 5400. The 60L
        // literal keeps the multiplication in long.
        String banner = sender instanceof Player ? sender.getName() : "Console";
        plugin.getBanManager().banPlayer(targetName, reason, banner, expiry);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + targetName + " &7has been banned."));
    }

    private void handleIpBan(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ban")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/ipban <ip> [minutes] [reason]"));
            return;
        }
        
        String ip = args[0];
        // Duplicates are refused by comparing the exact IP string, so the same address written
        // another way is treated as different.
        if (plugin.getBanManager().isIpBanned(ip)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cThat IP is already banned."));
            return;
        }
        
        int minutes = 0;
        String reason = "No reason specified";
        
        if (args.length > 1) {
            try {
                minutes = Integer.parseInt(args[1]);
                reason = args.length > 2 ? 
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason specified";
            } catch (NumberFormatException e) {
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        
        // BanManager logs the IP_BAN entry and kicks every online player on this address.
        long expiry = minutes > 0 ? System.currentTimeMillis() / 1000 + minutes * 60L : 0;
        String banner = sender instanceof Player ? sender.getName() : "Console";
        plugin.getBanManager().banIp(ip, reason, banner, expiry);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + ip + " &7has been IP-banned."));
    }

    private void handleUnban(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ban")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/unban <player>"));
            return;
        }
        
        // unbanPlayer returns false when no ban is held for the name.
        if (!plugin.getBanManager().unbanPlayer(args[0])) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cThat player is not banned."));
            return;
        }
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + args[0] + " &7has been unbanned."));
    }

    private void handleUnipBan(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ban")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/unipban <ip>"));
            return;
        }
        
        // As with unbanPlayer, a false result means no ban matched the given address.
        if (!plugin.getBanManager().unbanIp(args[0])) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cThat IP is not banned."));
            return;
        }
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&e" + args[0] + " &7has been unbanned."));
    }

    /**
     * Lists player bans only; BanManager offers no list of IP bans. Expired entries still held in
     * memory are skipped.
     */
    private void handleBanList(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ban")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        
        List<String> lines = new ArrayList<>();
        for (var entry : plugin.getBanManager().getActiveBans()) {
            // The header count is the size of this filtered list, so it can be lower than the
            // number of entries the manager holds.
            if (entry.isExpired()) continue;
            lines.add("&e" + entry.target + " &7- " + entry.reason + " &7(by &e" + entry.banner
                + "&7, expires: &e" + entry.getExpiryFormatted() + "&7)");
        }
        if (lines.isEmpty()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7There are no active bans."));
            return;
        }
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
            "&7Active bans (&e" + lines.size() + "&7):"));
        for (String line : lines) {
            sender.sendMessage(TextUtil.toComponent(line));
        }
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
        
        // Subcommands are lowercased for matching; an unknown one falls out of the switch with no
        // reply.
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
                // Names and addresses are passed to the whitelist manager exactly as typed.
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
        
        if (args.length < 2) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Usage: &e/speed <walk|fly> <1-10|reset> [player]"));
            return;
        }
        
        // Type and value are lowercased for matching only; the speed itself is parsed from the
        // original argument.
        String type = args[0].toLowerCase();
        String value = args[1].toLowerCase();
        
        Player target;
        if (args.length > 2) {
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
        
        // Speeds use a 1 to 10 scale, are clamped to 0.1 to 10 and then divided by 10 for Bukkit's
        // range. An input of 25 clamps to 10 and sets 1.0; an input of 3 sets 0.3.
        if (type.equals("fly") || type.equals("f")) {
            if (value.equals("reset")) {
                // 0.1 is Bukkit's default fly speed, shown as 1 on this command's scale.
                target.setFlySpeed(0.1f);
                target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                    "&7Fly speed reset to default (&e1&7)."));
                if (!target.equals(sender)) {
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                        "&7Reset &e" + target.getName() + "&7's fly speed to default (&e1&7)."));
                }
            } else {
                try {
                    float speed = Float.parseFloat(args[1]);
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
                // 0.2 is Bukkit's default walk speed, shown as 2 on this command's scale.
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
        
        // The default radius is 200 blocks; a non-numeric argument silently keeps that default.
        int radius = 200;
        if (args.length > 0) {
            try {
                radius = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
            }
        }
        
        StringBuilder nearby = new StringBuilder();
        // Only players in the sender's world are checked, because Location.distance throws when
        // the two locations are in different worlds.
        for (Player p : player.getWorld().getPlayers()) {
            if (!p.equals(player) && p.getLocation().distance(player.getLocation()) <= radius) {
                if (nearby.length() > 0) nearby.append(", ");
                // The distance is truncated to whole blocks for display, so 12.9 shows as 12m.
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
        
        // Ray-traces from the eyes along the look direction for up to 100 blocks and returns null
        // when nothing is hit.
        RayTraceResult ray = player.getWorld().rayTraceBlocks(
            player.getEyeLocation(), 
            player.getLocation().getDirection(), 
            100.0);
        
        if (ray != null && ray.getHitBlock() != null) {
            // The player is centred on the hit block and placed with their feet on its top face.
            Location loc = ray.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
            player.teleport(loc);
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&7Jumped to target block."));
        } else {
            player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + 
                "&cNo block in sight."));
        }
    }

    /**
     * /hat — places the held item in the player's helmet slot, returning the
     * previous helmet to their hand.
     */
    private void handleHat(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.hat")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&cYou must be holding an item."));
            return;
        }

        ItemStack currentHelmet = player.getInventory().getHelmet();
        // Both stacks are cloned before the swap, and the whole held stack goes to the head slot,
        // whatever its amount.
        player.getInventory().setHelmet(held.clone());
        // With no previous helmet the main hand is set to null, which leaves it empty.
        player.getInventory().setItemInMainHand(currentHelmet != null ? currentHelmet.clone() : null);
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Item equipped as hat."));
    }

    /**
     * /more — sets the held item's stack size to the item's max stack size.
     */
    private void handleMore(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.more")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&cYou must be holding an item."));
            return;
        }

        // Changes the stack returned by getItemInMainHand in place; for unstackable items the
        // maximum is 1, so nothing changes.
        held.setAmount(held.getMaxStackSize());
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Stack size set to max."));
    }

    /**
     * /trash — opens a temporary trash bin inventory.
     */
    private void handleTrash(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.trash")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        // A new 27-slot inventory with no holder is made on each call; nothing here saves its
        // contents.
        Inventory trashBin = Bukkit.createInventory(null, 27, TextUtil.toComponent("&cTrash Bin"));
        player.openInventory(trashBin);
    }

    /**
     * /skull [player] — gives the sender the named player's head.
     */
    private void handleSkull(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.skull")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        // The permission is checked first, so a console with the permission passes and then
        // returns without a message.
        if (!(sender instanceof Player player)) return;

        String ownerName = args.length > 0 ? args[0] : player.getName();
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = skull.getItemMeta();
        if (meta instanceof SkullMeta skullMeta) {
            // Bukkit.getOfflinePlayer accepts any name, so a head is made even for a name that
            // never joined.
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerName));
            skullMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    "&e" + ownerName + "'s Head"));
            skull.setItemMeta(meta);
        }
        player.getInventory().addItem(skull);
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Skull of &e" + ownerName + " &7added to inventory."));
    }

    /**
     * /suicide — instantly kills the player.
     */
    private void handleSuicide(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.suicide")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        player.setHealth(0);
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7You have committed suicide."));
    }

    /**
     * /seed — displays the current world's seed.
     */
    private void handleSeed(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.seed")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7World seed: &e"
                        + player.getWorld().getSeed()));
    }

    private void handleRepair(CommandSender sender) {
        // Delegates with an empty argument array so the full handler repairs the sender's own held
        // item.
        handleRepair(sender, new String[0]);
    }

    /**
     * /repair [player] — repairs the held item (sets durability damage to 0).
     * When no target is given, the sender repairs their own held item.
     */
    private void handleRepair(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.repair")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else {
            if (!(sender instanceof Player self)) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Usage: &e/repair [player]"));
                return;
            }
            target = self;
        }

        // With a name given, the target's held item is repaired, not the sender's.
        ItemStack held = target.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&c"
                            + (target.equals(sender) ? "You are" : target.getName() + " is")
                            + " not holding an item."));
            return;
        }

        ItemMeta meta = held.getItemMeta();
        // Only meta implementing Damageable has durability. setDamage(0) means no wear, and the
        // meta must be written back with setItemMeta to take effect.
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(0);
            held.setItemMeta(meta);
            target.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Your held item has been repaired."));
            if (!target.equals(sender)) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Repaired &e" + target.getName() + "&7's held item."));
            }
        } else {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&cThat item cannot be repaired."));
        }
    }

    private void handleClearInventory(CommandSender sender) {
        // Delegates with an empty argument array so the full handler clears the sender's own
        // inventory.
        handleClearInventory(sender, new String[0]);
    }

    /**
     * /clearinventory [player] — clears a player's inventory. When no target
     * is given and the sender is a player, they clear their own. When the
     * target is offline, the clear is queued and applied when the player
     * next joins.
     */
    private void handleClearInventory(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.clearinventory")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        if (args.length > 0) {
            String targetName = args[0];
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                // Player may be offline — attempt to resolve their UUID
                UUID targetUuid = resolveUuid(targetName);
                if (targetUuid == null) {
                    sender.sendMessage(TextUtil.toComponent(
                            plugin.getConfigManager().getPrefix() + "&cPlayer &e" + targetName + " &chas never joined this server."));
                    return;
                }
                // The queued clear is stored on the plugin by UUID and applied when that player
                // next joins.
                plugin.addPendingInventoryClear(targetUuid);
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&e" + targetName + " &7is offline. Their inventory will be cleared when they next join."));
                plugin.getAuditLogger().log("CLEARINV", targetName, "Queued clear for offline player by " + sender.getName());
                return;
            }
            target.getInventory().clear();
            target.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Your inventory has been cleared."));
            if (!target.equals(sender)) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Cleared &e" + target.getName() + "&7's inventory."));
            }
        } else {
            if (!(sender instanceof Player self)) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Usage: &e/clearinventory [player]"));
                return;
            }
            self.getInventory().clear();
            self.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Your inventory has been cleared."));
        }
    }

    private void handleKillAll(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.killall")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        String entityType = args.length > 0 ? args[0] : null;
        int killed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Removes every non-player living entity, or only those whose type name matches
                // the argument ignoring case, so "zombie" matches ZOMBIE. remove() deletes the
                // entity without a death, so nothing drops.
                if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    if (entityType == null || entity.getType().name().equalsIgnoreCase(entityType)) {
                        entity.remove();
                        killed++;
                    }
                }
            }
        }
        sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Killed &e" + killed + " &7entities."));
    }

    private void handleBurn(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.burn")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: &e/burn <player> [seconds]"));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
            return;
        }

        int seconds = 5;
        if (args.length > 1) {
            try {
                seconds = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cInvalid duration."));
                return;
            }
        }

        // Seconds become ticks at 20 per second, so the default of 5 gives 100 ticks.
        target.setFireTicks(seconds * 20);
        sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7is now on fire for &e" + seconds + "s&7."));
        target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&cYou have been set on fire!"));
    }

    private void handleSmite(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.smite")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: &e/smite <player>"));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
            return;
        }

        // This is real lightning rather than the effect-only variant, so it can damage and ignite.
        target.getWorld().strikeLightning(target.getLocation());
        sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7has been smitten!"));
        target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&cYou have been struck by lightning!"));
    }

    private void handleHeal(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.heal")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: &e/heal [player]"));
            return;
        }

        // Health goes to the max-health value, food to 20, and fire is put out; saturation is left
        // as it was.
        target.setHealth(target.getMaxHealth());
        target.setFoodLevel(20);
        target.setFireTicks(0);
        target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&aYou have been healed!"));
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7has been healed."));
        }
    }

    private void handleFeed(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.feed")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: &e/feed [player]"));
            return;
        }

        // 20 is the full hunger bar; saturation is also set to 20.
        target.setFoodLevel(20);
        target.setSaturation(20.0f);
        target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&aYou have been fed!"));
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7has been fed."));
        }
    }

    private void handleCommandSpy(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.commandspy")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        // Spy state is per player and lives in the command spy manager.
        plugin.getCommandSpyManager().toggleSpy(player);
    }

    private void handleSecurity(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.security")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: /security <toggle|on|off>"));
            return;
        }
        switch (args[0].toLowerCase()) {
            // A player toggles through the alert manager's per-player method; the console flips
            // the global flag instead.
            case "toggle" -> {
                if (sender instanceof Player player) {
                    plugin.getSecurityAlertManager().toggle(player);
                } else {
                    plugin.getSecurityAlertManager().setAlertsEnabled(!plugin.getSecurityAlertManager().isAlertsEnabled());
                    sender.sendMessage(TextUtil.toComponent(
                            plugin.getConfigManager().getPrefix() + "&7Security alerts "
                                    + (plugin.getSecurityAlertManager().isAlertsEnabled() ? "&aenabled" : "&cdisabled") + "&7."));
                }
            }
            case "on" -> {
                plugin.getSecurityAlertManager().setAlertsEnabled(true);
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Security alerts &aenabled&7."));
            }
            case "off" -> {
                plugin.getSecurityAlertManager().setAlertsEnabled(false);
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Security alerts &cdisabled&7."));
            }
        }
    }

    // ==================== God Mode ====================

    private void handleGod(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.god")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
        if (args.length > 0) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: &e/god [player]"));
            return;
        }

        // God mode is Bukkit's invulnerable flag on the player, toggled from its current value.
        boolean newMode = !target.isInvulnerable();
        target.setInvulnerable(newMode);
        String status = newMode ? "&aenabled" : "&cdisabled";
        target.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7God mode " + status + "&7."));
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7God mode " + status + " &7for &e" + target.getName() + "&7."));
        }
    }

    // ==================== Weather / Time ====================

    private void handleWeatherCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.weather")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: /weather <clear|rain|thunder>"));
            return;
        }
        // An unrecognised word leaves the weather untouched but still gets the Weather set reply
        // with that word.
        switch (args[0].toLowerCase()) {
            case "clear", "sun" -> {
                player.getWorld().setStorm(false);
                player.getWorld().setThundering(false);
            }
            case "rain", "rainy" -> {
                player.getWorld().setStorm(true);
                player.getWorld().setThundering(false);
            }
            case "thunder", "storm" -> {
                player.getWorld().setStorm(true);
                player.getWorld().setThundering(true);
            }
        }
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Weather set to &e" + args[0]));
    }

    private void handleTimeCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return;
        if (!hasPermission(player, "fortresscore.time")) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Usage: /time <day|night|#>"));
            return;
        }
        long time;
        // Named times map to ticks: day 1000, noon 6000, night 13000, midnight 18000. A number is
        // used as given, and text that does not parse falls back to 1000.
        switch (args[0].toLowerCase()) {
            case "day" -> time = 1000;
            case "noon" -> time = 6000;
            case "night" -> time = 13000;
            case "midnight" -> time = 18000;
            default -> {
                try {
                    time = Long.parseLong(args[0]);
                } catch (NumberFormatException e) {
                    time = 1000;
                }
            }
        }
        player.getWorld().setTime(time);
        player.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&7Time set to &e" + time));
    }

    // ==================== Miscellaneous ====================

    private void handleKill(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.kill")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length < 1) {
            // Without arguments a player kills themselves; the console gets the usage message.
            if (sender instanceof Player player) {
                player.setHealth(0);
                player.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7You have been killed."));
            } else {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Usage: /kill <player>"));
            }
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            // Try to find any entity named by the argument
            for (World world : Bukkit.getWorlds()) {
                for (Entity entity : world.getEntities()) {
                    // The first entity in any world whose name matches, ignoring case, is removed,
                    // and the search stops there.
                    if (entity.getName().equalsIgnoreCase(args[0])) {
                        entity.remove();
                        sender.sendMessage(TextUtil.toComponent(
                                plugin.getConfigManager().getPrefix() + "&7Killed entity &e" + args[0]));
                        return;
                    }
                }
            }
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }
        target.setHealth(0);
        sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7has been killed."));
    }

    private void handleExt(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.ext")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        Player target;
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

        // Zero fire ticks ends burning at once.
        target.setFireTicks(0);
        target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + "&aThe flames have been extinguished!"));
        if (!target.equals(sender)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&e" + target.getName() + " &7has been extinguished."));
        }
    }

    private void handleRestart(CommandSender sender, String[] args) {
        RestartManager rm = plugin.getRestartManager();
        // Without a restart manager every subcommand is refused.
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

        switch (args[0].toLowerCase()) {
            case "now" -> {
                // The reason after now is optional; null is passed when it is absent.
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
                String reason = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : null;
                // The duration text is passed to the restart manager without parsing.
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

    private void handleMotd(CommandSender sender) {
        sender.sendMessage(TextUtil.toComponent("&6&lWelcome to the server!"));
        sender.sendMessage(TextUtil.toComponent("&7Running &eFortressCore v" + plugin.getDescription().getVersion()));
        sender.sendMessage(TextUtil.toComponent("&7Players online: &e" + Bukkit.getOnlinePlayers().size()));
        // The security status shows only the anti-hack lockdown flag.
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
                // The sender's name is passed with the IP for the manager's records.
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
        // Appeals are off when the module is missing or ai.appeals.enabled is false; the key
        // defaults to true when absent.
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
        // Works on a copy of the configured list and saves the whole list back, so each add or
        // remove rewrites the stored blacklist.
        ArrayList<String> list = new ArrayList<>(configManager.getIpBlacklist());

        switch (args[0].toLowerCase()) {
            case "add" -> {
                if (args.length < 2) { sender.sendMessage(TextUtil.toComponent("&7Usage: /ipblacklist add <ip>")); return; }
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
        // Either fortresscore.admin through roles or owner status is enough; the console passes
        // both.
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
                // Role IDs are uppercased before lookup, so "admin" finds ADMIN.
                String roleId = args[2].toUpperCase();

                // Both lookups must agree: a role that getRole resolves but that is not a key in
                // getRoles is rejected.
                if (rm.getRole(roleId) == null || !rm.getRoles().containsKey(roleId)) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + plugin.getConfigManager().getMessage("role_not_found")
                                    .replace("{role}", args[2])));
                    return;
                }

                String assignedBy = sender instanceof Player p ? p.getName() : "Console";
                // The name is stored as typed; the target need not be online.
                rm.setPlayerRole(targetName, roleId, assignedBy);
                plugin.getAuditLogger().log("ROLE_ASSIGN", targetName,
                        "role=" + roleId + " by=" + assignedBy);

                String msg = plugin.getConfigManager().getMessage("role_given")
                        .replace("{role}", roleId)
                        .replace("{player}", targetName);
                sender.sendMessage(TextUtil.toComponent(prefix + msg));

                Player online = Bukkit.getPlayerExact(targetName);
                if (online != null) {
                    String playerMsg = plugin.getConfigManager().getMessage("role_assigned")
                            .replace("{role}", roleId);
                    online.sendMessage(TextUtil.toComponent(prefix + playerMsg));
                    // Only an online target gets the tab list and scoreboard refreshed.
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

                // The default is the first role flagged default in priority order, falling back to
                // MEMBER when none is flagged.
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
                // meta[0] is who assigned the role and meta[1] when, as printed below.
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
                    // Player counts come from the role manager for each role ID.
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
                if (args.length < 5) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&7Usage: &e/role create <id> <priority> <prefix> <chat_color>"));
                    return;
                }
                String id = args[1];
                int priority;
                try {
                    // Only a non-numeric priority is caught here; a range failure comes back as
                    // false from createRole and is reported below.
                    priority = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(TextUtil.toComponent(prefix + "&cPriority must be a number 1-99."));
                    return;
                }
                String rolePrefix = args[3];
                String chatColor = args[4];

                // The colour is validated before createRole, so a bad code never reaches the role
                // store.
                if (!ColorUtil.isValidColorCode(chatColor)) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + "&cInvalid color code. Use format &e&X &cwhere X is 0-9 or a-f."));
                    return;
                }

                if (rm.createRole(id, priority, rolePrefix, chatColor)) {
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
                // Protected roles cannot be deleted; the check reads the flag on the role data.
                if (role.isProtected()) {
                    sender.sendMessage(TextUtil.toComponent(prefix
                            + plugin.getConfigManager().getMessage("role_protected")));
                    return;
                }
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
                // Everything after the field name is the value, so a prefix with spaces stays one
                // string.
                String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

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
                // The role ID and permission go to the manager as typed; the reply uppercases the
                // ID only for display.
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
        // The bug report manager may be absent; players are then told to contact staff.
        BugReportManager brm = plugin.getBugReportManager();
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

        // Four reserved first words act as subcommands; anything else, including the first word,
        // is the report text.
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

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions switch on the registered command name, as onCommand does. Several cases
        // return the full online-player list without filtering on the typed text.
        switch (command.getName().toLowerCase()) {
            case "fc":
                return tabFc(args);
            case "role":
                return tabRole(args);
            case "owner":
                return tabOwner(args);
            case "fcop":
                return tabFcop(args);

            // Moderation — player name autocomplete
            case "ban":
            case "unban":
            case "kick":
            case "mute":
            case "unmute":
            case "god":
            case "freeze":
            case "burn":
            case "heal":
            case "feed":
            case "ext":
            case "kill":
            case "repair":
            case "skull":
            case "clearinventory":
            case "smite":
            case "invsee":
            case "enderchest":
                // Only the first argument gets player names; later arguments get nothing.
                return args.length == 1 ? onlinePlayers() : Collections.emptyList();

            // IP bans
            case "ipban":
            case "unipban":
                // ipPartial returns an empty list, so no addresses are suggested.
                if (args.length >= 1) {
                    return ipPartial(args[0]);
                }
                return Collections.emptyList();

            // Teleport — two players
            case "tphere":
            case "tp":
                if (args.length == 1) {
                    return onlinePlayers();
                }
                if (args.length == 2) {
                    // The second argument is filtered by prefix; the first is not.
                    return match(args[1], onlinePlayers());
                }
                return Collections.emptyList();

            // Messaging
            case "msg":
            case "tell":
            case "w":
            case "whisper":
            case "pm":
                return args.length == 1 ? onlinePlayers() : Collections.emptyList();

            // TPA — player names
            case "tpa":
                return args.length == 1 ? onlinePlayers() : Collections.emptyList();

            // Warps/Homes
            case "warp":
                return args.length == 1 ? plugin.getWarpManager().getWarpList() : Collections.emptyList();
            case "delwarp":
                return args.length == 1 ? plugin.getWarpManager().getWarpList() : Collections.emptyList();
            case "home":
                // Homes need a player sender; the console gets nothing.
                return args.length == 1 && sender instanceof Player
                        ? plugin.getHomeManager().getHomeList((Player) sender)
                        : Collections.emptyList();
            case "delhome":
                return args.length == 1 && sender instanceof Player
                        ? plugin.getHomeManager().getHomeList((Player) sender)
                        : Collections.emptyList();

            // World/Player — enum completions
            case "gm":
                if (args.length == 1) {
                    return match(args[0], "0", "1", "2", "3", "survival", "creative", "adventure", "spectator");
                }
                if (args.length == 2) {
                    return onlinePlayers();
                }
                return Collections.emptyList();
            case "speed":
                if (args.length == 1) {
                    return match(args[0], "walk", "fly");
                }
                if (args.length == 2) {
                    return match(args[1], "reset", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
                }
                return Collections.emptyList();
            case "weather":
                return args.length == 1 ? match(args[0], "clear", "rain", "thunder") : Collections.emptyList();
            case "time":
                return args.length == 1 ? match(args[0], "day", "night", "noon", "midnight") : Collections.emptyList();

            // Admin config
            case "whitelist":
                return tabWhitelist(args);
            case "2fa":
                return args.length == 1 ? match(args[0], "enable", "confirm", "verify", "disable", "status")
                        : Collections.emptyList();
            case "restart":
                return tabRestart(args);

            // Security config
            case "security":
                return args.length == 1 ? match(args[0], "toggle", "on", "off") : Collections.emptyList();
            case "ipwhitelist":
            case "ipblacklist":
                return args.length == 1 ? match(args[0], "add", "remove", "list", "toggle") : Collections.emptyList();

            // Help
            case "help":
                // Help suggests online player names at every argument position.
                return onlinePlayers();

            // Xray vein test
            case "spawnvein":
            case "veintest":
            case "xraytest":
                return tabSpawnVein(args);

            // Enchant
            case "enchant":
            case "enc":
            case "enchantitem":
                return tabEnchant(args);

            // Back — no arguments needed
            case "back":
            case "return":
                return Collections.emptyList();

            // Nickname — arguments depend on who is tab-completing
            case "nick":
            case "nickname":
                return tabNick(args, sender);

            default:
                return Collections.emptyList();
        }
    }

    // ═══════════════════ Multi-command tab completers ═════
    private List<String> tabFc(String[] args) {
        // Every subcommand is offered regardless of permission; the handler enforces access.
        if (args.length == 1) {
            return match(args[0], "reload", "status", "lockdown", "auditlog", "ipinfo", "appeal", "watchlist", "report",
                    "ai", "update");
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "appeal":
                    return match(args[1], "list", "review", "accept", "deny", "reduce");
                case "watchlist":
                    return match(args[1], "add", "remove", "list");
                case "report":
                    return match(args[1], "latest", "generate");
                case "update":
                    return match(args[1], "check", "download", "apply", "cancel", "status", "changelog");
            }
        }
        return Collections.emptyList();
    }

    private List<String> tabRole(String[] args) {
        if (args.length == 1) {
            return match(args[0], "give", "take", "info", "list", "create", "delete", "edit", "addperm", "delperm",
                    "setdefault");
        }
        // give, take and info suggest players at every later position; delete and the editing
        // subcommands suggest role IDs there.
        if (args.length >= 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("give") || sub.equals("take") || sub.equals("info")) {
                return onlinePlayers();
            }
            if (sub.equals("delete")) {
                return new ArrayList<>(plugin.getRoleManager().getRoles().keySet());
            }
            if (sub.equals("edit") || sub.equals("addperm") || sub.equals("delperm") || sub.equals("setdefault")) {
                return new ArrayList<>(plugin.getRoleManager().getRoles().keySet());
            }
        }
        return Collections.emptyList();
    }

    private List<String> tabOwner(String[] args) {
        if (args.length == 1) {
            return match(args[0], "add", "remove", "list");
        }
        if (args.length == 2) {
            return onlinePlayers();
        }
        return Collections.emptyList();
    }

    private List<String> tabFcop(String[] args) {
        if (args.length == 1) {
            return match(args[0], "add", "remove");
        }
        if (args.length == 2) {
            return onlinePlayers();
        }
        return Collections.emptyList();
    }

    private List<String> tabWhitelist(String[] args) {
        if (args.length == 1) {
            return match(args[0], "on", "off", "add", "remove", "list", "addip", "removeip");
        }
        return Collections.emptyList();
    }

    private List<String> tabRestart(String[] args) {
        if (args.length == 1) {
            return match(args[0], "now", "in", "cancel", "status", "settime", "removetime", "reload");
        }
        return Collections.emptyList();
    }

    // ═══════════════════ Helpers ═════════════════════════
    private static List<String> onlinePlayers() {
        // Returns a new mutable list of current names on each call.
        ArrayList<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    private static List<String> ipPartial(String partial) {
        return Collections.emptyList(); // no IP suggestions are offered
    }

    /**
     * Case-insensitive prefix filter: a null or empty partial returns all options. "Th" over
     * clear, rain, thunder yields thunder. The empty case returns a fixed-size view of the array.
     */
    private static List<String> match(String partial, String... options) {
        if (partial == null || partial.isEmpty()) {
            return Arrays.asList(options);
        }
        String low = partial.toLowerCase();
        ArrayList<String> result = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(low)) {
                result.add(opt);
            }
        }
        return result;
    }

    /**
     * The list form copies even in the empty case, so callers get a list that is independent of
     * the input.
     */
    private static List<String> match(String partial, List<String> options) {
        if (partial == null || partial.isEmpty()) {
            return new ArrayList<>(options);
        }
        String low = partial.toLowerCase();
        ArrayList<String> result = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(low)) {
                result.add(opt);
            }
        }
        return result;
    }

    // ═══════════════════ UUID resolution ═════════════════

    /**
     * Resolves a player name to their UUID. Checks online first, then offline
     * players via the inventory files and Bukkit's offline player data. Returns null if
     * the player was never seen.
     */
    private UUID resolveUuid(String playerName) {
        // Lookup order: exact online name, then a scan of saved inventory files, then Bukkit's
        // offline record; the first hit wins.
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            return online.getUniqueId();
        }
        // Check inventory file scan
        UUID resolved = OfflineInventoryUtil.resolveUUID(playerName);
        if (resolved != null) {
            return resolved;
        }
        // Fall back to Bukkit offline player
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerName);
        // A name counts only if Bukkit has seen it play, or if a data file exists under the UUID
        // Bukkit produced for it.
        if (!offline.hasPlayedBefore() && !offline.isOnline()) {
            // As a last resort, check whether any player data exists for that UUID.
            // If yes, the player exists on the server (old world data).
            UUID testUuid = offline.getUniqueId();
            if (OfflineInventoryUtil.hasPlayerData(testUuid)) {
                return testUuid;
            }
            return null;
        }
        return offline.getUniqueId();
    }

    // ═══════════════════ Xray Vein Test ══════════════════

    private void triggerXrayAlert(VeinTestSession session, Location lastBlock) {
        // Elapsed time runs from placement to the final break, in whole seconds.
        long elapsed = (System.currentTimeMillis() - session.placedAt) / 1000;
        String world = lastBlock.getWorld() != null ? lastBlock.getWorld().getName() : "?";
        String oreName = session.oreType.name().toLowerCase();
        String alertLine = "&c&l[XRAY ALERT] &f" + session.targetName + " &cmined the entire test vein!";
        String oreLine = "&7Ore: &e" + oreName + " &7| Amount: &e" + session.totalPlaced + " &7| Time: &e" + elapsed + "s";
        String locationLine = "&7Location: &f" + lastBlock.getBlockX() + ", " + lastBlock.getBlockY() + ", " +
                lastBlock.getBlockZ() + " &7in &f" + world;
        String placedByLine = "&7Placed by: &f" + session.placedBy + " &7— strongly suggests X-Ray!";
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Alerts go only to online players with the spawnvein role permission, or owners.
            boolean isAdmin = plugin.getRoleManager().hasPermission(p, "fortresscore.spawnvein")
                    || plugin.getOwnerManager().isOwner(p.getUniqueId());
            if (!isAdmin) {
                continue;
            }
            p.sendMessage(TextUtil.toComponent(alertLine));
            p.sendMessage(TextUtil.toComponent(oreLine));
            p.sendMessage(TextUtil.toComponent(locationLine));
            p.sendMessage(TextUtil.toComponent(placedByLine));
        }
        // The same details go to the audit log under XRAY_ALERT.
        plugin.getAuditLogger().log("XRAY_ALERT", session.targetName,
                "ore=" + oreName + " amount=" + session.totalPlaced + " time=" + elapsed + "s" +
                        " loc=" + lastBlock.getBlockX() + "," + lastBlock.getBlockY() + "," + lastBlock.getBlockZ() +
                        "@" + world +
                        " placedBy=" + session.placedBy);
    }

    /**
     * Checks run in order: permission, list and cancel, usage, target, ore, amount, existing test.
     * Only then are listeners registered, a seed found and blocks placed. The session enters the
     * map after placement and after its expiry task is scheduled.
     */
    private void handleSpawnVein(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.spawnvein")) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        // list and cancel are checked before the first argument is treated as a player name.
        if (args.length >= 1 && args[0].equalsIgnoreCase("list")) {
            spawnVeinList(sender);
            return;
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("cancel")) {
            spawnVeinCancel(sender, args[1]);
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7Usage: &e/spawnvein <player> <ore> [amount]"));
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7       &e/spawnvein cancel <player>"));
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7       &e/spawnvein list"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("player_not_found")));
            return;
        }
        Material ore = resolveOre(args[1]);
        if (ore == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cUnknown ore: &e" + args[1] + "&c."));
            return;
        }
        // The default vein size is 8; accepted sizes are 1 to 64 inclusive.
        int amount = 8;
        if (args.length >= 3) {
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                        "&cAmount must be a number between 1 and 64."));
                return;
            }
        }
        if (amount < 1 || amount > 64) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cAmount must be between &e1 &cand &e64&c."));
            return;
        }
        // One test per target at a time; a second must wait for cancel, expiry or full mining.
        if (activeVeinTests.containsKey(target.getUniqueId())) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cThere is already an active vein test for &e" + target.getName() +
                    "&c. Use &e/spawnvein cancel " + target.getName() + " &cfirst."));
            return;
        }
        // Listeners are registered on first use, not at plugin start.
        registerVeinListenerOnce();
        Location seed = findHiddenSeed(target.getLocation(), ore);
        if (seed == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                            "&cCould not find a valid hidden location. Try moving the player deeper."));
            return;
        }
        VeinTestSession session = new VeinTestSession();
        session.targetName = target.getName();
        session.targetUUID = target.getUniqueId();
        // A synchronized list, because placement writes it while the break listener and cancel
        // read it.
        session.placedBlocks = Collections
                .synchronizedList(new ArrayList<Location>());
        // A plain HashMap; placement, break handling and restore all touch it on the main thread.
        session.originalBlocks = new java.util.HashMap<Location, Material>();
        session.oreType = ore;
        session.placedAt = System.currentTimeMillis();
        session.placedBy = sender.getName();
        session.mined = 0;
        // Command handling runs on the main thread, so placement happens inline here and
        // totalPlaced below sees the final count.
        placeVeinCluster(seed, ore, amount, session);
        session.totalPlaced = session.placedBlocks.size();
        // Zero blocks means the seed stopped being replaceable; no session is stored and no task
        // is scheduled.
        if (session.totalPlaced == 0) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cCould not place any blocks at the chosen seed location."));
            return;
        }
        final UUID targetId = target.getUniqueId();
        // Expiry removes the session first and stops if it is already gone, so an earlier cancel
        // or a fully mined vein makes this a no-op.
        session.expireTask = new BukkitRunnable() {
            @Override
            public void run() {
                VeinTestSession s = activeVeinTests.remove(targetId);
                if (s == null) {
                    return;
                }
                restoreVein(s);
                plugin.getAuditLogger().log("XRAY_SESSION_EXPIRED", s.targetName,
                        "ore=" + s.oreType.name() + " placedBy=" + s.placedBy +
                                " mined=" + s.mined + "/" + s.totalPlaced);
            }
        }.runTaskLater(plugin, VEIN_EXPIRE_TICKS);
        // The session is stored in the same main-thread call that scheduled the task, so the task
        // cannot run before the entry exists.
        activeVeinTests.put(target.getUniqueId(), session);
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&a[VeinTest] Spawned &e" + session.totalPlaced + " " + ore.name().toLowerCase() +
                " &ablocks near &f" + target.getName() + "&a."));
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&7Blocks placed at ~&f" + seed.getBlockX() + ", " + seed.getBlockY() + ", " + seed.getBlockZ() +
                "&7 (hidden from surface)."));
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&7Use &e/spawnvein cancel " + target.getName() + " &7to remove the test."));
        plugin.getAuditLogger().log("XRAY_VEIN_PLACED", target.getName(),
                "ore=" + ore.name() + " amount=" + session.totalPlaced +
                        " placedBy=" + sender.getName() +
                        " seed=" + seed.getBlockX() + "," + seed.getBlockY() + "," + seed.getBlockZ());
    }

    private void registerVeinListenerOnce() {
        if (veinListenerRegistered) {
            return;
        }
        // Both listeners stay registered for the plugin's lifetime; the break listener does
        // nothing when no sessions exist.
        Bukkit.getPluginManager().registerEvents(new VeinBreakListener(), plugin);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onDisable(PluginDisableEvent e) {
                // PluginDisableEvent fires for every plugin, so only this plugin's own disable
                // restores the veins.
                if (!e.getPlugin().equals(plugin)) {
                    return;
                }
                // Iterates over a copy, cancels each expiry task and restores each vein, then
                // empties the map.
                for (VeinTestSession s : new ArrayList<>(activeVeinTests.values())) {
                    if (s.expireTask != null) {
                        s.expireTask.cancel();
                    }
                    restoreVein(s);
                }
                activeVeinTests.clear();
            }
        }, plugin);
        veinListenerRegistered = true;
    }

    private void spawnVeinList(CommandSender sender) {
        if (activeVeinTests.isEmpty()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&7No active vein tests."));
            return;
        }
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&6Active vein tests:"));
        long now = System.currentTimeMillis();
        for (VeinTestSession s : activeVeinTests.values()) {
            long elapsed = (now - s.placedAt) / 1000;
            sender.sendMessage(TextUtil.toComponent("&7- &e" + s.targetName +
                    " &7| ore: &f" + s.oreType.name().toLowerCase() +
                    " &7| mined: &f" + s.mined + "/" + s.totalPlaced +
                    " &7| elapsed: &f" + elapsed + "s" +
                    " &7| by: &f" + s.placedBy));
        }
    }

    private void spawnVeinCancel(CommandSender sender, String targetName) {
        // An online target is found by UUID; otherwise the stored names of active sessions are
        // matched, ignoring case.
        Player target = Bukkit.getPlayerExact(targetName);
        UUID uuid = target != null ? target.getUniqueId() : null;
        if (uuid == null) {
            // search by name in active sessions
            for (Map.Entry<UUID, VeinTestSession> e : activeVeinTests.entrySet()) {
                if (e.getValue().targetName.equalsIgnoreCase(targetName)) {
                    uuid = e.getKey();
                    break;
                }
            }
        }
        if (uuid == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo active vein test for &e" + targetName + "&c."));
            return;
        }
        // A null from remove covers a session that ended between the lookup and this line.
        VeinTestSession s = activeVeinTests.remove(uuid);
        if (s == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo active vein test for &e" + targetName + "&c."));
            return;
        }
        if (s.expireTask != null) {
            s.expireTask.cancel();
        }
        restoreVein(s);
        // The count shows the placed blocks still standing, since the break listener removes mined
        // ones.
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                "&a[VeinTest] Cancelled and restored &e" + s.placedBlocks.size() +
                " &ablocks for &f" + s.targetName + "&a."));
        plugin.getAuditLogger().log("XRAY_VEIN_CANCELLED", s.targetName,
                "ore=" + s.oreType.name() +
                        " cancelledBy=" + sender.getName() +
                        " mined=" + s.mined + "/" + s.totalPlaced);
    }

    private void restoreVein(VeinTestSession s) {
        // Put back the original blocks wherever the test ore is still present
        Runnable task = () -> {
            for (Map.Entry<Location, Material> entry : s.originalBlocks
                    .entrySet()) {
                Block b = entry.getKey().getBlock();
                // A location is restored only if it still holds the test ore, so a block that was
                // changed keeps its new state.
                if (b.getType() != s.oreType) {
                    continue;
                }
                // applyPhysics false skips neighbour updates, matching how the ore was placed.
                b.setType(entry.getValue(), false);
            }
        };
        // If we're already on the main thread, run immediately; otherwise schedule
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    private Material resolveOre(String input) {
        // Aliases are tried first; otherwise Material.matchMaterial parses names such as
        // diamond_ore, and non-block materials are rejected.
        String key = input.toLowerCase();
        Material m = ORE_ALIASES.get(key);
        if (m != null) {
            return m;
        }
        try {
            Material mat = Material.matchMaterial(input);
            return (mat != null && mat.isBlock()) ? mat : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Return the inclusive Y range in which a given ore type may be placed. */
    private int[] yRangeFor(Material ore) {
        // findHiddenSeed clamps these bounds to the world's height. Coal uses 0 to 96; an unlisted
        // ore uses -64 to 256.
        return switch (ore) {
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> new int[]{-64, -16};
            case IRON_ORE, DEEPSLATE_IRON_ORE -> new int[]{-64, 72};
            case GOLD_ORE, DEEPSLATE_GOLD_ORE -> new int[]{-64, 32};
            case COAL_ORE, DEEPSLATE_COAL_ORE -> new int[]{0, 96};
            case EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> new int[]{-16, 256};
            default -> new int[]{-64, 256};
        };
    }

    /** True if the block material is eligible for a vein-test replacement. */
    private boolean isReplaceable(Material m) {
        // Only these four base rocks can become ore, so existing ores and other blocks are never
        // overwritten.
        return m == Material.STONE || m == Material.DEEPSLATE || m == Material.NETHERRACK || m == Material.TUFF;
    }

    /** True if none of the 6 face neighbors is air, water or lava (so we are inside the rock mass, not on a cave surface). */
    private boolean isFullyEnclosed(Block b) {
        // Checks the six face neighbours only; diagonal air does not count.
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Material adj = b.getRelative(face).getType();
            if (adj.isAir() || adj == Material.WATER || adj == Material.LAVA
                    || adj == Material.CAVE_AIR || adj == Material.VOID_AIR) {
                return false;
            }
        }
        return true;
    }

    /** Find a hidden seed block (surrounded by rock on all 6 sides) within 8-20 blocks of the target. Returns null if none found. */
    private Location findHiddenSeed(Location playerLoc, Material ore) {
        World world = playerLoc.getWorld();
        if (world == null) return null;
        int[] yRange = yRangeFor(ore);
        // The Y limits are the ore's range intersected with the world's build height; getMaxHeight
        // is exclusive, hence the -1.
        int minY = Math.max(world.getMinHeight(), yRange[0]);
        int maxY = Math.min(world.getMaxHeight() - 1, yRange[1]);
        int px = playerLoc.getBlockX();
        int py = playerLoc.getBlockY();
        int pz = playerLoc.getBlockZ();

        // Try up to 200 random offsets within a 8-20 block spherical shell.
        for (int attempt = 0; attempt < 200; attempt++) {
            // The radius is uniform between 8 and 20 and the direction uniform over the sphere,
            // with phi taken from acos. Rounding to whole blocks can move a point slightly off the
            // shell.
            double radius = 8.0 + veinRandom.nextDouble() * 12.0;
            double theta = veinRandom.nextDouble() * Math.PI * 2.0;
            double phi = Math.acos(2.0 * veinRandom.nextDouble() - 1.0);
            int dx = (int) Math.round(radius * Math.sin(phi) * Math.cos(theta));
            int dy = (int) Math.round(radius * Math.cos(phi));
            int dz = (int) Math.round(radius * Math.sin(phi) * Math.sin(theta));
            int y = py + dy;
            // Out-of-range heights just use up an attempt; after 200 failed attempts the method
            // returns null.
            if (y < minY || y > maxY) continue;
            Block b = world.getBlockAt(px + dx, y, pz + dz);
            if (!isReplaceable(b.getType())) continue;
            if (!isFullyEnclosed(b)) continue;
            // The block's location has whole-number coordinates, matching the keys placement
            // stores.
            return b.getLocation();
        }
        return null;
    }

    /**
     * Place an N-block ore cluster starting from seed. Uses a random walk of face-adjacent cells.
     */
    private void placeVeinCluster(Location seed, Material ore, int amount, VeinTestSession session) {
        // The whole placement runs as one unit on the main thread.
        Runnable task = () -> {
            World world = seed.getWorld();
            if (world == null) return;
            List<Block> placed = new ArrayList<>();
            Block first = seed.getBlock();
            // If the seed changed since it was chosen, nothing is placed and totalPlaced stays 0.
            if (!isReplaceable(first.getType())) return;
            session.originalBlocks.put(first.getLocation(), first.getType());
            session.placedBlocks.add(first.getLocation());
            first.setType(ore, false);
            placed.add(first);

            BlockFace[] faces = {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
            // Attempts are capped at 20 per requested block: amount 8 allows at most 160 tries,
            // after which the vein may be smaller than asked.
            int safety = amount * 20;
            while (placed.size() < amount && safety-- > 0) {
                // Grows from a random already-placed block in a random face direction, so the vein
                // stays face-connected.
                Block from = placed.get(veinRandom.nextInt(placed.size()));
                BlockFace face = faces[veinRandom.nextInt(faces.length)];
                Block candidate = from.getRelative(face);
                Location candLoc = candidate.getLocation();
                // Cells already in the vein are skipped; block locations compare by world and
                // coordinates.
                if (session.placedBlocks.contains(candLoc)) continue;
                if (!isReplaceable(candidate.getType())) continue;
                session.originalBlocks.put(candLoc, candidate.getType());
                session.placedBlocks.add(candLoc);
                candidate.setType(ore, false);
                placed.add(candidate);
            }
        };
        // Runs inline on the main thread, as during command handling; from any other thread the
        // task is queued for the next tick.
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Tab-completion for /spawnvein: player name → ore → counts, plus sub-commands. */
    private List<String> tabSpawnVein(String[] args) {
        // The first position mixes player names with the two subcommands.
        if (args.length == 1) {
            List<String> out = new ArrayList<>(onlinePlayers());
            out.add("cancel");
            out.add("list");
            return match(args[0], out);
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("cancel")) return match(args[1], onlinePlayers());
            if (args[0].equalsIgnoreCase("list")) return Collections.emptyList();
            // Only alias names are suggested, although any block material name is accepted.
            return match(args[1], new ArrayList<>(ORE_ALIASES.keySet()));
        }
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("cancel") || args[0].equalsIgnoreCase("list")) {
                return Collections.emptyList();
            }
            // Suggested sizes only; any value from 1 to 64 is accepted.
            return match(args[2], "4", "8", "12", "16", "32");
        }
        return Collections.emptyList();
    }

    // ── enchantments ─────────────────────────────────────────────────

    /** Resolve an enchantment alias or vanilla key to an Enchantment; returns null if unknown. */
    private Enchantment resolveEnchantment(String input) {
        String low = input.toLowerCase();
        // Alias lookup first, then the minecraft namespace: "fa" becomes fire_aspect and "Mending"
        // becomes mending.
        String key = ENCHANT_ALIASES.getOrDefault(low, low);
        try {
            // NamespacedKey rejects characters outside its key format; the exception is caught, so
            // bad input ends as null.
            NamespacedKey nsKey = NamespacedKey.minecraft(key);
            Enchantment enc = Registry.ENCHANTMENT.get(nsKey);
            if (enc != null) return enc;
        } catch (Exception ignored) {
        }
        // Try direct vanilla namespace fallback.
        try {
            // Retries with the raw lowercase input; when no alias matched, this repeats the first
            // lookup.
            NamespacedKey nsKey = NamespacedKey.minecraft(low);
            return Registry.ENCHANTMENT.get(nsKey);
        } catch (Exception ignored) {
        }
        return null;
    }

    private void handleEnchant(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.enchant")) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (args.length == 0) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/enchant <enchantment> <level> [player]"));
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7       &e/enchant list [page] &7| &e/enchant remove <enchantment> [player]"));
            return;
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("list")) {
            int page = 1;
            if (args.length >= 2) {
                // A non-numeric page becomes 1 and values below 1 are raised to 1; pages past the
                // end are clamped in enchantList.
                try { page = Math.max(1, Integer.parseInt(args[1])); }
                catch (NumberFormatException ignored) { page = 1; }
            }
            enchantList(sender, page);
            return;
        }
        if (sub.equals("remove")) {
            enchantRemove(sender, args);
            return;
        }

        // /enchant <name> <level> [player]
        if (args.length < 2) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/enchant <enchantment> <level> [player]"));
            return;
        }

        Player target;
        if (args.length >= 3) {
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("player_not_found")));
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cConsole must specify a target player."));
            return;
        }
        // The item is the target's main hand, so with a named target the sender's own hand plays
        // no part.
        ItemStack item = target.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cYou must hold an item to enchant."));
            return;
        }

        Enchantment enc = resolveEnchantment(args[0]);
        if (enc == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cUnknown enchantment: &e" + args[0] + "&c."));
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Tip: use &e/enchant list &7to see all valid names."));
            return;
        }

        int level;
        try {
            level = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cLevel must be an integer between 1 and 255."));
            return;
        }
        // Levels 1 to 255 are accepted, which can exceed the vanilla maximum.
        if (level <= 0) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cLevel must be at least &e1&c."));
            return;
        }
        if (level > 255) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cMaximum enchantment level is &e255&c."));
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cItem cannot hold enchantments."));
            return;
        }
        // The true flag ignores the enchantment's level cap, so sharpness 100 is kept.
        meta.addEnchant(enc, level, true);
        // The meta is written back, the stack set again and the client inventory refreshed.
        item.setItemMeta(meta);
        target.getInventory().setItemInMainHand(item);
        target.updateInventory();

        String itemName = item.getType().name().toLowerCase();
        String encName = enc.getKey().getKey();
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + "&a[Enchant] Applied &e" + encName + " " + level
                + " &ato &f" + target.getName() + "&a's &e" + itemName + "&a."));
        if (!target.equals(sender)) {
            target.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&a[Enchant] Your &e" + itemName + " &ahas been enchanted with &e" + encName + " " + level + "&a."));
        }
        plugin.getAuditLogger().log("ENCHANT", target.getName(),
                "ench=" + encName + " level=" + level + " item=" + itemName + " by=" + sender.getName());
    }

    private void enchantRemove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/enchant remove <enchantment> [player]"));
            return;
        }
        Player target;
        if (args.length >= 3) {
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("player_not_found")));
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cConsole must specify a target player."));
            return;
        }
        ItemStack item = target.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cYou must hold an item to remove an enchantment from."));
            return;
        }

        Enchantment enc = resolveEnchantment(args[1]);
        if (enc == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cUnknown enchantment: &e" + args[1] + "&c."));
            return;
        }

        ItemMeta meta = item.getItemMeta();
        // Removal requires the enchantment to be present on the item's meta.
        if (meta == null || !meta.hasEnchant(enc)) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cItem does not have &e" + enc.getKey().getKey() + "&c."));
            return;
        }
        meta.removeEnchant(enc);
        item.setItemMeta(meta);
        target.getInventory().setItemInMainHand(item);
        target.updateInventory();
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + "&a[Enchant] Removed &e" + enc.getKey().getKey() + " &afrom &f" + target.getName() + "&a's held item."));
        plugin.getAuditLogger().log("ENCHANT_REMOVE", target.getName(),
                "ench=" + enc.getKey().getKey() + " by=" + sender.getName());
    }

    private void enchantList(CommandSender sender, int page) {
        // Reverse alias map so we can show an alias next to each key.
        Map<String, String> keyToAlias = new java.util.HashMap<>();
        for (Map.Entry<String, String> entry : ENCHANT_ALIASES.entrySet()) {
            keyToAlias.putIfAbsent(entry.getValue(), entry.getKey());
        }
        List<Enchantment> all = new ArrayList<>();
        for (Enchantment e : Registry.ENCHANTMENT) {
            all.add(e);
        }
        all.sort((a, b) -> a.getKey().getKey().compareTo(b.getKey().getKey()));
        int pageSize = 10;
        // Ceiling division: 42 entries with a page size of 10 give 5 pages, and there is at least
        // 1 page even when empty.
        int total = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        if (page > total) page = total;
        // Page 3 covers indices 20 to 29; the last page may be shorter.
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, all.size());
        sender.sendMessage(TextUtil.toComponent("&6Enchantments (page " + page + "/" + total + "):"));
        for (int i = from; i < to; i++) {
            Enchantment e = all.get(i);
            String key = e.getKey().getKey();
            String alias = keyToAlias.getOrDefault(key, key);
            int vanillaMax = e.getMaxLevel();
            sender.sendMessage(TextUtil.toComponent("&7- &e" + alias + "&7/&f" + key
                    + " &7(vanilla max: &e" + vanillaMax + "&7)"));
        }
        if (page < total) {
            sender.sendMessage(TextUtil.toComponent("&7Use &e/enchant list " + (page + 1) + " &7for next page"));
        }
    }

    private List<String> tabEnchant(String[] args) {
        if (args.length == 1) {
            // Suggests aliases, their target keys and every registry key, plus list and remove.
            List<String> out = allEnchantNames();
            out.add("list");
            out.add("remove");
            return match(args[0], out);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("list")) return match(args[1], "1", "2", "3", "4", "5");
            if (sub.equals("remove")) return match(args[1], allEnchantNames());
            // Level suggestions only; any integer from 1 to 255 is accepted.
            return match(args[1], "1", "5", "10", "32", "100", "255");
        }
        if (args.length == 3) {
            return match(args[2], onlinePlayers());
        }
        return Collections.emptyList();
    }

    private List<String> allEnchantNames() {
        // TreeSet sorts the names and drops duplicates, since aliases, their keys and registry
        // keys overlap.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        names.addAll(ENCHANT_ALIASES.values());
        names.addAll(ENCHANT_ALIASES.keySet());
        // If iterating the registry fails, only the alias names are offered.
        try {
            for (Enchantment e : Registry.ENCHANTMENT) {
                if (e != null && e.getKey() != null) names.add(e.getKey().getKey());
            }
        } catch (Throwable ignored) {
        }
        return new ArrayList<>(names);
    }

    // ── nickname ──────────────────────────────────────────────────

    /**
     * /nick <nickname|off> [player]
     * /nick list [page]                       -- view active nicknames (nick.others only)
     * /nick <player> <nickname>               -- nick another player (nick.others only)
     * /nick <player> off                      -- remove another player's nickname (nick.others only)
     */
    private void handleNick(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Usage: &e/nick <nickname|off> [player]"));
            return;
        }

        // nick.others gates list and every form with two or more arguments.
        boolean canOthers = hasPermission(sender, "fortresscore.nick.others");

        // /nick list [page]
        if (args[0].equalsIgnoreCase("list")) {
            if (!canOthers) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("no_permission")));
                return;
            }
            int page = 1;
            if (args.length >= 2) {
                try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
            }
            handleNickList(sender, page);
            return;
        }

        // /nick off — remove own nickname
        if (args.length == 1 && args[0].equalsIgnoreCase("off")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
                return;
            }
            if (!hasPermission(sender, "fortresscore.nick")) {
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("no_permission")));
                return;
            }
            removeNickname(sender, player.getName(), true);
            return;
        }

        // /nick <nickname> — set own nickname (single arg)
        if (args.length == 1) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(TextUtil.toComponent("&cThis command can only be run by a player."));
                return;
            }
            if (!hasPermission(sender, "fortresscore.nick")) {
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("no_permission")));
                return;
            }
            // Setting your own nickname requires a login session; removing it does not.
            if (!plugin.getSessionManager().hasSession(player.getUniqueId())) {
                player.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&cYou must be logged in to set a nickname."));
                return;
            }
            setNickname(sender, player.getName(), args[0], true);
            return;
        }

        // /nick <player> ... — requires nick.others
        if (!canOthers) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }

        // /nick off <player>
        if (args.length == 2 && args[0].equalsIgnoreCase("off")) {
            // Both "off <player>" and "<player> off" work with two arguments, checked in that
            // order, so /nick off off removes the nickname of a player named off.
            removeNickname(sender, args[1], false);
            return;
        }

        // /nick <player> off
        if (args.length == 2 && args[1].equalsIgnoreCase("off")) {
            removeNickname(sender, args[0], false);
            return;
        }

        // /nick <player> <nickname> (multi-word nicknames are joined)
        if (args.length >= 2) {
            String target = args[0];
            // The words are joined with single spaces, which validateNickname allows.
            String nickname = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            setNickname(sender, target, nickname, false);
        }
    }

    /** Validates, trims and stores the nickname, then applies it in-game. */
    private void setNickname(CommandSender sender, String targetName, String nickname, boolean isSelf) {
        // Validate before I/O
        if (!validateNickname(sender, nickname, targetName)) return;

        // The trimmed raw text is stored with any colour codes; the stripped form is used only for
        // validation.
        String raw = nickname.trim();
        // File access runs async; the display update and messages are rescheduled onto the main
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            FileConfiguration fc =
                    plugin.getLoginManager().getPlayerData(targetName);
            fc.set("nickname", raw);
            plugin.getLoginManager().savePlayerData(targetName);

            // Apply in-game
            Bukkit.getScheduler().runTask(plugin, () -> {
                String rendered = ColorUtil.translate(raw);
                if (isSelf) {
                    // The sender is cast to Player only on the self path, where the caller already
                    // checked it.
                    Player p = (Player) sender;
                    // The role manager rebuilds the display name, then the tab list is refreshed
                    // if a tab manager exists.
                    plugin.getRoleManager().applyDisplayName(p);
                    if (plugin.getTabManager() != null) plugin.getTabManager().refreshNow();
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&a[Nick] Your nickname has been set to &r" + rendered + "&a."));
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&7Your name now appears as: &r" + p.getDisplayName()));
                } else {
                    // Looked up again on the main thread, since the player may have left or joined
                    // in the meantime.
                    Player online = Bukkit.getPlayerExact(targetName);
                    if (online != null) plugin.getRoleManager().applyDisplayName(online);
                    if (plugin.getTabManager() != null) plugin.getTabManager().refreshNow();
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&a[Nick] Set &f" + targetName + "&a's nickname to &r" + rendered + "&a."));
                    if (online != null) {
                        online.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                                + "&a[Nick] Your nickname has been set to &r" + rendered
                                + " &aby &f" + sender.getName() + "&a."));
                    }
                }
            });
        });
    }

    // Remove nickname
    // Clears the nickname from the player's data file off the main thread, then refreshes
    // the display name (if online) and the tab list on the main thread.
    private void removeNickname(CommandSender sender, String targetName, boolean isSelf) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            FileConfiguration fc =
                    plugin.getLoginManager().getPlayerData(targetName);
            // Setting the key to null removes it from the configuration.
            fc.set("nickname", null);
            plugin.getLoginManager().savePlayerData(targetName);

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
        // The raw text is what gets stored; the stripped form, without colour codes, drives the
        // length, character, blacklist and username checks. "&cBob_1" strips to "Bob_1", which is
        // 5 visible characters.
        String raw      = nickname.trim();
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
            // Letters and digits in any script are allowed, plus underscore, hyphen and space.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != ' ') {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&cNickname contains invalid characters."));
                return false;
            }
        }
        // Blacklist patterns use find, so a match anywhere in the visible text rejects the
        // nickname.
        for (Pattern p : plugin.getConfigManager().getUsernameBlacklistPatterns()) {
            if (p.matcher(stripped).find()) {
                sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                        + "&cThat nickname is not allowed."));
                return false;
            }
        }
        // isRegistered receives the stripped text, so colour codes cannot hide a matching
        // username.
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
        // Only online players are listed, each read from their stored player data.
        ArrayList<String> lines = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            FileConfiguration fc =
                    plugin.getLoginManager().getPlayerData(p.getName());
            String nick = fc.getString("nickname");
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
        // Same paging as enchantList, but here the page is clamped at both ends.
        int maxPages = Math.max(1, (lines.size() + pageSize - 1) / pageSize);
        page = Math.max(1, Math.min(page, maxPages));
        int start = (page - 1) * pageSize;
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
        // A login session is required before the permission check, with its own message.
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
        // The cooldown is checked before the back location, so a player without one still sees the
        // cooldown message while it runs.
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
        // The location is read with peek before it is consumed; consume takes the player object.
        BackManager.BackLocation backLoc = bm.peekBackLocation(player.getUniqueId());
        bm.consumeBackLocation(player);
        player.teleport(backLoc.location);
        // The cooldown starts only after a successful teleport.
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
        // Only nick.others holders get player names; everyone gets off.
        boolean canOthers = hasPermission(sender, "fortresscore.nick.others");
        if (args.length == 1) {
            ArrayList<String> list = new ArrayList<>();
            if (canOthers) list.addAll(onlinePlayers());
            list.add("off");
            return match(args[0], list);
        }
        // The second position offers off only when the first argument is an online player's name.
        if (args.length == 2 && canOthers) {
            for (String name : onlinePlayers()) {
                if (name.equalsIgnoreCase(args[0])) {
                    return match(args[1], "off");
                }
            }
        }
        return Collections.emptyList();
    }




    // Listens for BlockBreakEvent and increments the mined count when the test player breaks a placed vein block.
    // When mined count hits total, trigger the x-ray alert and end the session.
    private class VeinBreakListener implements Listener {
        // A break that another plugin cancels leaves the block in place and is not counted.
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBlockBreak(BlockBreakEvent event) {
            Block broken = event.getBlock();
            Location locKey = broken.getLocation();

            // Search every active session for a matching placed block
            for (Map.Entry<UUID, VeinTestSession> entry : activeVeinTests.entrySet()) {
                VeinTestSession session = entry.getValue();

                // Location keys compare by world and block coordinates, matching the block
                // locations stored at placement.
                if (!session.placedBlocks.contains(locKey)) continue;

                // Making sure the breaker is the test player (UUID match)
                if (!event.getPlayer().getUniqueId().equals(session.targetUUID)) continue;

                // Only the target's breaks of placed blocks are counted; other players' breaks
                // leave the session unchanged.
                session.mined++;

                // Dropping the location from both collections means restore will not refill the
                // hole and a later break there is not counted twice.
                session.originalBlocks.remove(locKey);
                session.placedBlocks.remove(locKey);

                // With 8 blocks placed, the target's eighth break fires the alert and ends the
                // session without restoring anything, since every block is gone.
                if (session.mined >= session.totalPlaced) {
                    triggerXrayAlert(session, broken.getLocation());

                    if (session.expireTask != null) session.expireTask.cancel();
                    activeVeinTests.remove(entry.getKey());
                }
                // Stops after the first session that counted this break.
                return;
            }
        }
    }
}
