package me.fortress.fortresscore;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import me.fortress.fortresscore.util.ColorUtil;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class CommandRouter implements CommandExecutor, TabCompleter {

    private FortressCore plugin;

    // ── vein test ────────────────────────────────────────────────

    /** Random generator used for vein placement. */
    private final Random veinRandom = new java.util.Random();

    /** Session state for a vein-test: placed blocks and their original materials. */
    private static class VeinTestSession {
        String targetName;
        UUID targetUUID;
        /** Locations of placed ore blocks. */
        List<org.bukkit.Location> placedBlocks;
        /** Map of location → original material. */
        Map<org.bukkit.Location, Material> originalBlocks;
        Material oreType;
        long placedAt;
        String placedBy;
        int totalPlaced;
        int mined;
        BukkitTask expireTask;
    }

    /** Ore alias → Material. */
    private static final Map<String, Material> ORE_ALIASES = new LinkedHashMap<>();
    /** Enchantment alias → vanilla key. */
    private static final Map<String, String> ENCHANT_ALIASES;

    /** Return the inclusive Y range in which a given ore type may be placed. */
    private int[] yRangeFor(Material ore) {
        // The ranges are inclusive Y bounds. Ores not listed get the widest range.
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
        return m == Material.STONE || m == Material.DEEPSLATE || m == Material.NETHERRACK || m == Material.TUFF;
    }

    /** True if none of the 6 face neighbors is air, water or lava (so we are inside the rock mass, not on a cave surface). */
    private boolean isFullyEnclosed(Block b) {
        // Only the six face neighbours count; diagonal openings do not disqualify a block.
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
    private org.bukkit.Location findHiddenSeed(org.bukkit.Location playerLoc, Material ore) {
        World world = playerLoc.getWorld();
        if (world == null) return null;
        int[] yRange = yRangeFor(ore);
        // The world bounds clamp the ore's range, and getMaxHeight is exclusive, hence the -1. If
        // the clamped range is empty (minY > maxY), every attempt is skipped and null is returned.
        int minY = Math.max(world.getMinHeight(), yRange[0]);
        int maxY = Math.min(world.getMaxHeight() - 1, yRange[1]);
        int px = playerLoc.getBlockX();
        int py = playerLoc.getBlockY();
        int pz = playerLoc.getBlockZ();

        // Try up to 200 random offsets within a 8-20 block spherical shell.
        for (int attempt = 0; attempt < 200; attempt++) {
            double radius = 8.0 + veinRandom.nextDouble() * 12.0;
            double theta = veinRandom.nextDouble() * Math.PI * 2.0;
            // Picking cos(phi) uniformly in [-1, 1] spreads directions evenly over the sphere
            // instead of crowding them at the poles. The radius itself is uniform in [8, 20).
            double phi = Math.acos(2.0 * veinRandom.nextDouble() - 1.0);
            // Rounding to whole blocks can shift the final distance slightly. For example, phi = 0
            // with radius 8.4 gives dx = 0, dy = 8, dz = 0.
            int dx = (int) Math.round(radius * Math.sin(phi) * Math.cos(theta));
            int dy = (int) Math.round(radius * Math.cos(phi));
            int dz = (int) Math.round(radius * Math.sin(phi) * Math.sin(theta));
            int y = py + dy;
            if (y < minY || y > maxY) continue;
            Block b = world.getBlockAt(px + dx, y, pz + dz);
            if (!isReplaceable(b.getType())) continue;
            // Only the seed has to be fully enclosed. Later cluster cells in placeVeinCluster only
            // need a replaceable material.
            if (!isFullyEnclosed(b)) continue;
            return b.getLocation();
        }
        return null;
    }

    /**
     * Place an N-block ore cluster starting from seed. Uses a random walk of face-adjacent cells.
     */
    private void placeVeinCluster(org.bukkit.Location seed, Material ore, int amount, VeinTestSession session) {
        Runnable task = () -> {
            World world = seed.getWorld();
            if (world == null) return;
            java.util.List<Block> placed = new java.util.ArrayList<>();
            Block first = seed.getBlock();
            // The task may run a tick after the seed was chosen. If the seed is no longer
            // replaceable, nothing is placed or recorded.
            if (!isReplaceable(first.getType())) return;
            // The original material is recorded before setType overwrites it, so the session can
            // still tell what stood there.
            session.originalBlocks.put(first.getLocation(), first.getType());
            session.placedBlocks.add(first.getLocation());
            // Passing false skips physics updates, so neighbouring blocks are not updated by the
            // swap.
            first.setType(ore, false);
            placed.add(first);

            BlockFace[] faces = {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
            // This caps the growth attempts, and skipped candidates also use up the budget. For
            // amount 8 that is 160 tries, so a cluster boxed in by non-replaceable blocks can end
            // smaller than amount. With amount 0 or less the seed block is still placed.
            int safety = amount * 20;
            while (placed.size() < amount && safety-- > 0) {
                // Growing from a random existing member rather than the last one keeps the cluster
                // compact instead of a single snake.
                Block from = placed.get(veinRandom.nextInt(placed.size()));
                BlockFace face = faces[veinRandom.nextInt(faces.length)];
                Block candidate = from.getRelative(face);
                org.bukkit.Location candLoc = candidate.getLocation();
                // Cells already in the session, including those from earlier clusters, are skipped
                // so no original material gets overwritten by ore in the map.
                if (session.placedBlocks.contains(candLoc)) continue;
                if (!isReplaceable(candidate.getType())) continue;
                session.originalBlocks.put(candLoc, candidate.getType());
                session.placedBlocks.add(candLoc);
                candidate.setType(ore, false);
                placed.add(candidate);
            }
        };
        // World edits must happen on the main thread. The task runs inline when already there and
        // is otherwise scheduled for the next tick.
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Tab-completion for /spawnvein: player name → ore → counts, plus sub-commands. */
    private java.util.List<String> tabSpawnVein(String[] args) {
        // The sub-commands "cancel" and "list" are offered next to online player names.
        if (args.length == 1) {
            java.util.List<String> out = new java.util.ArrayList<>(onlinePlayers());
            out.add("cancel");
            out.add("list");
            return match(args[0], out);
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("cancel")) return match(args[1], onlinePlayers());
            if (args[0].equalsIgnoreCase("list")) return java.util.Collections.emptyList();
            return match(args[1], new java.util.ArrayList<>(ORE_ALIASES.keySet()));
        }
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("cancel") || args[0].equalsIgnoreCase("list")) {
                return java.util.Collections.emptyList();
            }
            // These counts are suggestions only; any number can be typed.
            return match(args[2], "4", "8", "12", "16", "32");
        }
        return java.util.Collections.emptyList();
    }

    // ── enchantments ─────────────────────────────────────────────────

    /** Resolve an enchantment alias or vanilla key to an Enchantment; returns null if unknown. */
    private Enchantment resolveEnchantment(String input) {
        String low = input.toLowerCase();
        // Aliases map to vanilla keys, and unknown input is tried as a key itself.
        String key = ENCHANT_ALIASES.getOrDefault(low, low);
        try {
            // NamespacedKey rejects keys with invalid characters by throwing. That case falls
            // through here and ends as null.
            NamespacedKey nsKey = NamespacedKey.minecraft(key);
            Enchantment enc = Registry.ENCHANTMENT.get(nsKey);
            if (enc != null) return enc;
        } catch (Exception ignored) {
        }
        // Try direct vanilla namespace fallback.
        try {
            // This retry only differs from the first lookup when an alias mapped to a key that was
            // not found.
            NamespacedKey nsKey = NamespacedKey.minecraft(low);
            Enchantment enc = Registry.ENCHANTMENT.get(nsKey);
            return enc;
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
                // Pages below 1 become 1 and non-numbers fall back to 1. Pages past the end are
                // clamped in enchantList.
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
        // The item always comes from the target's main hand, even when another sender runs the
        // command.
        ItemStack item = target.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cYou must hold an item to enchant."));
            return;
        }

        // The held item is checked before the name is resolved, so an empty hand is reported
        // first.
        Enchantment enc = resolveEnchantment(args[0]);
        if (enc == null) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cUnknown enchantment: &e" + args[0] + "&c."));
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&7Tip: use &e/enchant list &7to see all valid names."));
            return;
        }

        // Accepted levels are 1 to 255 inclusive.
        int level;
        try {
            level = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                    + "&cLevel must be an integer between 1 and 255."));
            return;
        }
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
        // The true flag lets levels exceed the vanilla maximum and ignores item restrictions.
        meta.addEnchant(enc, level, true);
        // Changes to the meta only reach the item once it is set back.
        item.setItemMeta(meta);
        target.getInventory().setItemInMainHand(item);
        target.updateInventory();

        String itemName = item.getType().name().toLowerCase();
        String encName = enc.getKey().getKey();
        sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                + "&a[Enchant] Applied &e" + encName + " " + level
                + " &ato &f" + target.getName() + "&a's &e" + itemName + "&a."));
        // This stops a player who enchants their own item from getting a second message.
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
            // When several aliases share a key, the first one encountered is shown.
            keyToAlias.putIfAbsent(entry.getValue(), entry.getKey());
        }
        java.util.List<Enchantment> all = new java.util.ArrayList<>();
        for (Enchantment e : Registry.ENCHANTMENT) {
            all.add(e);
        }
        all.sort((a, b) -> a.getKey().getKey().compareTo(b.getKey().getKey()));
        int n = 10;
        // Ceiling division: 42 enchantments give 5 pages, with page 5 covering indices 40 to 41.
        // An empty registry still reports one page.
        int total = Math.max(1, (all.size() + n - 1) / n);
        if (page > total) page = total;
        int from = (page - 1) * n;
        int to = Math.min(from + n, all.size());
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

    private java.util.List<String> tabEnchant(String[] args) {
        if (args.length == 1) {
            // allEnchantNames returns a fresh list, so adding sub-commands here does not touch
            // shared state.
            java.util.List<String> out = allEnchantNames();
            out.add("list");
            out.add("remove");
            return match(args[0], out);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("list")) return match(args[1], "1", "2", "3", "4", "5");
            if (sub.equals("remove")) return match(args[1], allEnchantNames());
            // The suggested levels stop at 255, matching the cap in handleEnchant.
            return match(args[1], "1", "5", "10", "32", "100", "255");
        }
        if (args.length == 3) {
            return match(args[2], onlinePlayers());
        }
        return java.util.Collections.emptyList();
    }

    private java.util.List<String> allEnchantNames() {
        // The TreeSet sorts the names and drops duplicates between aliases, alias targets and
        // registry keys.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        names.addAll(ENCHANT_ALIASES.values());
        names.addAll(ENCHANT_ALIASES.keySet());
        try {
            for (Enchantment e : Registry.ENCHANTMENT) {
                if (e != null && e.getKey() != null) names.add(e.getKey().getKey());
            }
        } catch (Throwable ignored) {
        }
        return new java.util.ArrayList<>(names);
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

        // This permission is computed once and gates the list and every form that names another
        // player.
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
                // Unlike the enchant list, the page is not clamped here; a non-number keeps page
                // 1.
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
            // Only self-nicking requires a login session. The other-player forms do not check one.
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
            // Both "off <player>" and "<player> off" remove another player's nickname.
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
            // Words are rejoined with single spaces, so runs of spaces in the typed nickname
            // collapse.
            String nickname = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            setNickname(sender, target, nickname, false);
        }
    }

    /** Validates, trims and stores the nickname, then applies it in-game. */
    private void setNickname(CommandSender sender, String targetName, String nickname, boolean isSelf) {
        // Validate before I/O
        if (!validateNickname(sender, nickname, targetName)) return;

        // Validation sees the untrimmed text, while the trimmed text is what gets stored.
        String raw = nickname.trim();
        // Player data is loaded and saved off the main thread. Applying the name then returns to
        // the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            org.bukkit.configuration.file.FileConfiguration fc =
                    plugin.getLoginManager().getPlayerData(targetName);
            fc.set("nickname", raw);
            plugin.getLoginManager().savePlayerData(targetName);

            // Apply in-game
            Bukkit.getScheduler().runTask(plugin, () -> {
                String rendered = ColorUtil.translate(raw);
                if (isSelf) {
                    // isSelf is true only when the sender was already checked to be a Player.
                    Player p = (Player) sender;
                    plugin.getRoleManager().applyDisplayName(p);
                    // The tab manager may be null, in which case no refresh happens.
                    if (plugin.getTabManager() != null) plugin.getTabManager().refreshNow();
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&a[Nick] Your nickname has been set to &r" + rendered + "&a."));
                    sender.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix()
                            + "&7Your name now appears as: &r" + p.getDisplayName()));
                } else {
                    // The target is looked up at apply time. An offline target keeps the stored
                    // nickname without any in-game update or message.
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

}
