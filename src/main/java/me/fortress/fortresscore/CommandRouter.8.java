package me.fortress.fortresscore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.fortress.fortresscore.util.OfflineInventoryUtil;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CommandRouter implements CommandExecutor, TabCompleter {
    private FortressCore plugin;
    private final Map<UUID, VeinTestSession> activeVeinTests = new ConcurrentHashMap<>();
    private boolean veinListenerRegistered = false;
    private static final Map<String, Material> ORE_ALIASES = new LinkedHashMap<>();

    /**
     * Tracks one active X-ray vein test session.
     */
    private static class VeinTestSession {
        String targetName;
        UUID targetUUID;
        List<org.bukkit.Location> placedBlocks;
        /**
         * Only locations still present here are reverted on cancel, expiry or plugin disable.
         */
        java.util.Map<org.bukkit.Location, Material> originalBlocks; // location -> material before placement
        Material oreType;
        long placedAt;
        String placedBy;
        int totalPlaced;
        int mined;
        BukkitTask expireTask;
    }

    private class VeinBreakListener implements Listener {
        @EventHandler
        public void onBlockBreak(BlockBreakEvent event) {
            Block broken = event.getBlock();
            org.bukkit.Location locKey = broken.getLocation();
            for (java.util.Map.Entry<UUID, VeinTestSession> entry : activeVeinTests.entrySet()) {
                VeinTestSession session = entry.getValue();
                // Location.equals compares world, exact coordinates, yaw and pitch, so
                // placedBlocks must hold block locations in the same form Block.getLocation
                // returns, or no break will ever match. Breaks by anyone other than the target are
                // ignored, and those blocks stay in the session.
                if (!session.placedBlocks.contains(locKey)
                        || !event.getPlayer().getUniqueId().equals(session.targetUUID)) {
                    continue;
                }
                // Each location is counted once and then removed, so mined reaches totalPlaced
                // only after the target has broken every placed block, for example all 8 of 8.
                session.mined++;
                // A mined block is dropped from originalBlocks so a later restore does not write
                // the original material back into the hole the target dug.
                session.originalBlocks.remove(locKey);
                session.placedBlocks.remove(locKey);
                if (session.mined >= session.totalPlaced) {
                    triggerXrayAlert(session, broken.getLocation());
                    if (session.expireTask != null) {
                        session.expireTask.cancel();
                    }
                    activeVeinTests.remove(entry.getKey());
                }
                // Sessions are keyed by target UUID and at most one exists per target, so after
                // the first match no other session can match this break.
                return;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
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
                return args.length == 1 ? onlinePlayers() : Collections.emptyList();

            // IP bans
            case "ipban":
            case "unipban":
                if (args.length >= 1) {
                    return ipPartial(args[0]);
                }
                return Collections.emptyList();

            // Teleport — two players
            case "tphere":
            case "tp":
                // The first argument lists all online names unfiltered. Only the second argument
                // is filtered by prefix.
                if (args.length == 1) {
                    return onlinePlayers();
                }
                if (args.length == 2) {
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
        // Every position after the subcommand gets the same suggestions. The list is not filtered
        // by what has been typed.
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
     * Matching is a case-insensitive prefix test that keeps the option's original casing. An empty
     * or null partial returns every option.
     */
    private static List<String> match(String partial, String... options) {
        if (partial == null || partial.isEmpty()) {
            // Arrays.asList returns a fixed-size view of the varargs array. The List overload
            // copies its input instead.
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
        // A player who never joined but has data files under the returned UUID is still treated as
        // known. Otherwise null is returned.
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

    private void triggerXrayAlert(VeinTestSession session, org.bukkit.Location lastBlock) {
        // Elapsed time is whole seconds, rounded down. For example, 95 400 ms since placement
        // prints as 95s.
        long elapsed = (System.currentTimeMillis() - session.placedAt) / 1000;
        String world = lastBlock.getWorld() != null ? lastBlock.getWorld().getName() : "?";
        String oreName = session.oreType.name().toLowerCase();
        String l1 = "&c&l[XRAY ALERT] &f" + session.targetName + " &cmined the entire test vein!";
        String l2 = "&7Ore: &e" + oreName + " &7| Amount: &e" + session.totalPlaced + " &7| Time: &e" + elapsed + "s";
        String l3 = "&7Location: &f" + lastBlock.getBlockX() + ", " + lastBlock.getBlockY() + ", " +
                lastBlock.getBlockZ() + " &7in &f" + world;
        String l4 = "&7Placed by: &f" + session.placedBy + " &7— strongly suggests X-Ray!";
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The alert goes only to online players holding the spawnvein permission or registered
            // as owners. The audit log entry is written even when none are online.
            boolean isAdmin = plugin.getRoleManager().hasPermission(p, "fortresscore.spawnvein")
                    || plugin.getOwnerManager().isOwner(p.getUniqueId());
            if (!isAdmin) {
                continue;
            }
            p.sendMessage(TextUtil.toComponent(l1));
            p.sendMessage(TextUtil.toComponent(l2));
            p.sendMessage(TextUtil.toComponent(l3));
            p.sendMessage(TextUtil.toComponent(l4));
        }
        plugin.getAuditLogger().log("XRAY_ALERT", session.targetName,
                "ore=" + oreName + " amount=" + session.totalPlaced + " time=" + elapsed + "s" +
                        " loc=" + lastBlock.getBlockX() + "," + lastBlock.getBlockY() + "," + lastBlock.getBlockZ() +
                        "@" + world +
                        " placedBy=" + session.placedBy);
    }

    private void handleSpawnVein(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "fortresscore.spawnvein")) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        // The list and cancel keywords are checked before the player name, so a player literally
        // named "list", or "cancel" when a second argument follows, cannot be given a test.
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
        // The default amount is 8. Any explicit amount must parse as an int and fall within 1 to
        // 64.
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
        // Only one test per target is allowed, because sessions are keyed by target UUID and a
        // second put would orphan the first session's blocks and expire task.
        if (activeVeinTests.containsKey(target.getUniqueId())) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cThere is already an active vein test for &e" + target.getName() +
                    "&c. Use &e/spawnvein cancel " + target.getName() + " &cfirst."));
            return;
        }
        registerVeinListenerOnce();
        org.bukkit.Location seed = findHiddenSeed(target.getLocation(), ore);
        if (seed == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                            "&cCould not find a valid hidden location. Try moving the player deeper."));
            return;
        }
        VeinTestSession session = new VeinTestSession();
        session.targetName = target.getName();
        session.targetUUID = target.getUniqueId();
        // This list is read from the break handler while commands add to and list sessions, so it
        // is wrapped for synchronized access.
        session.placedBlocks = Collections
                .synchronizedList(new ArrayList<org.bukkit.Location>());
        session.originalBlocks = new java.util.HashMap<org.bukkit.Location, Material>();
        session.oreType = ore;
        session.placedAt = System.currentTimeMillis();
        session.placedBy = sender.getName();
        session.mined = 0;
        placeVeinCluster(seed, ore, amount, session);
        // totalPlaced is the number of blocks actually placed, which can be lower than the
        // requested amount. The alert and the mined/total counters use this number.
        session.totalPlaced = session.placedBlocks.size();
        // A seed with no placed blocks ends here, before any expire task or map entry is created,
        // so nothing is left to restore.
        if (session.totalPlaced == 0) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cCould not place any blocks at the chosen seed location."));
            return;
        }
        final UUID targetId = target.getUniqueId();
        session.expireTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The session is removed before restoring, and a null result means a cancel, a
                // completed vein or plugin disable already ended it, so it is never restored
                // twice.
                VeinTestSession s = activeVeinTests.remove(targetId);
                if (s == null) {
                    return;
                }
                restoreVein(s);
                plugin.getAuditLogger().log("XRAY_SESSION_EXPIRED", s.targetName,
                        "ore=" + s.oreType.name() + " placedBy=" + s.placedBy +
                                " mined=" + s.mined + "/" + s.totalPlaced);
            }
        }.runTaskLater(plugin, 12000L);
        // The session is added only after the expire task exists. The break listener and disable
        // handler both dereference expireTask behind a null check.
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
        // This guard keeps the break and disable listeners registered once. A second
        // VeinBreakListener would count each break twice. It is registered before the seed search,
        // so it stays registered even when that search fails.
        if (veinListenerRegistered) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(new VeinBreakListener(), plugin);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onDisable(PluginDisableEvent e) {
                if (!e.getPlugin().equals(plugin)) {
                    return;
                }
                // The values are copied before iterating because the map is cleared right after
                // the loop.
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
        Player target = Bukkit.getPlayerExact(targetName);
        // An exact online name is tried first. Otherwise a case-insensitive match on the stored
        // session name lets a test be cancelled after the target has logged off.
        java.util.UUID uuid = target != null ? target.getUniqueId() : null;
        if (uuid == null) {
            // search by name in active sessions
            for (java.util.Map.Entry<UUID, VeinTestSession> e : activeVeinTests.entrySet()) {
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
        VeinTestSession s = activeVeinTests.remove(uuid);
        // The session may have ended between the lookup above and this removal, for example by
        // expiry or completion.
        if (s == null) {
            sender.sendMessage(
                    TextUtil.toComponent(plugin.getConfigManager().getPrefix() + "&cNo active vein test for &e" + targetName + "&c."));
            return;
        }
        if (s.expireTask != null) {
            s.expireTask.cancel();
        }
        restoreVein(s);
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
            for (java.util.Map.Entry<org.bukkit.Location, Material> entry : s.originalBlocks
                    .entrySet()) {
                org.bukkit.block.Block b = entry.getKey().getBlock();
                // Only blocks that still hold the test ore are reverted, so blocks broken or
                // changed since placement are left as they are.
                if (b.getType() != s.oreType) {
                    continue;
                }
                // Passing false skips physics updates, so restoring a block does not trigger
                // updates on the blocks around it.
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
        String key = input.toLowerCase();
        // Aliases are looked up by lowercased input, so ORE_ALIASES keys must be lowercase to
        // match.
        Material m = ORE_ALIASES.get(key);
        if (m != null) {
            return m;
        }
        try {
            Material mat = Material.matchMaterial(input);
            // Only block materials are accepted because the result is placed in the world.
            // Unmatched names, non-blocks and lookup exceptions all return null, which the caller
            // reports as an unknown ore.
            return (mat != null && mat.isBlock()) ? mat : null;
        } catch (Exception e) {
            return null;
        }
    }
}
