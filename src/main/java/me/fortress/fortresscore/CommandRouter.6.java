package me.fortress.fortresscore;
import java.util.UUID;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Handlers for the plugin's player and admin commands. Every handler checks its own permission
 * node and answers with the configured prefix followed by an ampersand-coded message. Handlers
 * that only work for a player return silently when the sender is the console.
 */
public class CommandRouter implements CommandExecutor, TabCompleter {

    /**
     * Source of the config messages, the audit logger and the spy, alert and pending-clear state
     * used by the handlers.
     */
    private FortressCore plugin;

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

        // The old helmet must be read before setHelmet overwrites it, or the swap would lose it.
        ItemStack currentHelmet = player.getInventory().getHelmet();
        // The whole held stack goes on the head, not one item from it. Both sides are cloned so
        // the helmet slot and the hand never share a stack object.
        player.getInventory().setHelmet(held.clone());
        // With no previous helmet the main hand is emptied, so the net effect is a move rather
        // than a swap.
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

        // The stack is raised to the item type's own limit, whatever its current amount. For
        // example, 3 of an item with a 16 limit becomes 16, and 3 of a 64-limit item becomes 64.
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

        // 27 slots is three rows of nine. The null holder and the lack of any stored reference
        // mean this inventory exists only while the player has it open.
        Inventory trashBin = Bukkit.createInventory(null, 27, TextUtil.toComponent("&cTrash Bin"));
        player.openInventory(trashBin);
    }

    /**
     * /skull [player] — gives the sender the named player's head.
     */
    private void handleSkull(CommandSender sender, String[] args) {
        // Here the permission check comes before the player check. A console sender without the
        // node is told so, while a permitted console returns silently.
        if (!hasPermission(sender, "fortresscore.skull")) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no_permission")));
            return;
        }
        if (!(sender instanceof Player player)) return;

        // With no argument the sender gets their own head.
        String ownerName = args.length > 0 ? args[0] : player.getName();
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = skull.getItemMeta();
        if (meta instanceof SkullMeta skullMeta) {
            // The owner is looked up by name alone, so any name is accepted, including one that
            // has never joined.
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerName));
            skullMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    "&e" + ownerName + "'s Head"));
            // getItemMeta returns a copy, so the edited meta only takes effect once written back.
            // If the meta is not a SkullMeta, a plain unnamed head is given.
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
        // An empty argument array means "repair the sender's own item".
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
            // Only an online player whose full name matches is found. Partial names resolve to
            // null.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&cPlayer &e" + args[0] + " &cis not online."));
                return;
            }
        } else {
            // The console has no hand of its own, so it must name a target.
            if (!(sender instanceof Player self)) {
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&7Usage: &e/repair [player]"));
                return;
            }
            target = self;
        }

        ItemStack held = target.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            sender.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&c"
                            + (target.equals(sender) ? "You are" : target.getName() + " is")
                            + " not holding an item."));
            return;
        }

        ItemMeta meta = held.getItemMeta();
        // Only items whose meta tracks durability can be repaired. Damage 0 means full durability.
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(0);
            // The meta is a copy, so the zero damage only sticks once it is written back.
            held.setItemMeta(meta);
            target.sendMessage(TextUtil.toComponent(
                    plugin.getConfigManager().getPrefix() + "&7Your held item has been repaired."));
            // This keeps a self-repair from producing two messages.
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
        // An empty argument array means "clear the sender's own inventory".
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
                // For an offline target, the clear is recorded by UUID instead of being applied
                // now.
                plugin.addPendingInventoryClear(targetUuid);
                sender.sendMessage(TextUtil.toComponent(
                        plugin.getConfigManager().getPrefix() + "&e" + targetName + " &7is offline. Their inventory will be cleared when they next join."));
                // Only the queued offline case is written to the audit log in this method. Online
                // clears report by message alone.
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

        // A null type means every non-player living entity in every loaded world.
        String entityType = args.length > 0 ? args[0] : null;
        int killed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Players are never touched, whatever type name is given.
                if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    // The argument is matched against the entity type's enum name, ignoring case.
                    // "zombie" matches ZOMBIE, while multi-word types need their underscores, as
                    // in "cave_spider". An unknown name matches nothing and reports 0.
                    if (entityType == null || entity.getType().name().equalsIgnoreCase(entityType)) {
                        // remove() takes the entity out of the world directly instead of damaging
                        // it.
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

        // With no second argument, the duration defaults to 5 seconds.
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

        // Fire time is measured in ticks at 20 per second, so 5 seconds becomes 100 ticks.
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

        // This is a real lightning strike at the target's position, not a visual-only effect.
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

        // Health is raised to the target's own maximum, not a fixed value.
        target.setHealth(target.getMaxHealth());
        // 20 is a full food bar.
        target.setFoodLevel(20);
        // Putting out the fire keeps burning from eating into the health just restored.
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

        target.setFoodLevel(20);
        // Saturation is set equal to the full food level of 20.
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
        // Whether spying is on or off is kept by the spy manager, not here.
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
        // Subcommands are matched without regard to case. An unrecognised one falls through with
        // no reply.
        switch (args[0].toLowerCase()) {
            case "toggle" -> {
                // A player toggles through a per-player call. The console, which has no player to
                // attach state to, flips the global alert flag and is told the new value.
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
                // on and off always set the global flag, whoever sends them.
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

        // The toggle reads the entity's own invulnerable flag, so no separate god-mode record is
        // kept.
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
        // Only the sender's current world changes. Each outcome has an alias, and a value matching
        // no case leaves the weather as it was.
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
        // The reply repeats the argument exactly as it was typed.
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
        // Times are world ticks in a 24000-tick day: day 1000, noon 6000, night 13000, midnight
        // 18000. Only the sender's current world is set.
        switch (args[0].toLowerCase()) {
            case "day" -> time = 1000;
            case "noon" -> time = 6000;
            case "night" -> time = 13000;
            case "midnight" -> time = 18000;
            default -> {
                try {
                    // A raw tick count is passed through as given, for example "/time 23000".
                    time = Long.parseLong(args[0]);
                } catch (NumberFormatException e) {
                    // Text that is neither a keyword nor a number falls back to day (1000).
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
            // With no argument, a player kills themselves. The console is shown the usage instead.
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
        // Setting health to 0 kills the player through the normal death path.
        target.setHealth(0);
        sender.sendMessage(TextUtil.toComponent(
                plugin.getConfigManager().getPrefix() + "&e" + target.getName() + " &7has been killed."));
    }

}
