// Stand-in server engine: carries out the typed lines (syntax in Main's comment). Player actions fire the events the
// game server fires for them, on the threads it uses, and apply the result unless a listener cancelled it.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;

final class Lines {
    private static final Set<String> ACTIONS = Set.of("say", "move", "tp", "break", "place", "interact", "use", "hit",
            "damage", "drop", "consume", "swap", "fly", "hold", "click", "drag", "close", "die", "respawn", "tab");
    private final StandInServer s;
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });

    Lines(StandInServer server) { this.s = server; }

    void shutdown() { chatThread.shutdownNow(); }

    private void note(String text) { s.print("server", text); }

    private static void need(String[] w, int n, String usage) {
        if (w.length < n) throw new IllegalArgumentException("usage: " + usage);
    }

    private Player online(String name) {
        Player p = s.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static String rest(String line, int words) {
        String r = line;
        for (int i = 0; i < words; i++) r = r.replaceFirst("^\\S+\\s*", "");
        return r;
    }

    void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                need(w, 2, "join NAME [IP]");
                s.callOnMain(() -> s.join(w[1], w.length > 2 ? w[2] : "127.0.0.1"));
            }
            case "quit" -> {
                need(w, 2, "quit NAME");
                Player p = online(w[1]);
                s.runOnMain(() -> s.quit(p));
            }
            case "op", "deop" -> {
                need(w, 2, w[0] + " NAME");
                boolean op = w[0].equalsIgnoreCase("op");
                s.runOnMain(() -> {
                    OfflinePlayer target = s.getOfflinePlayer(w[1]);
                    target.setOp(op);
                    note(op ? "Made " + w[1] + " a server operator" : "Made " + w[1] + " no longer a server operator");
                });
            }
            case "console" -> {
                need(w, 2, "console COMMAND [ARGS]");
                String cmd = rest(line, 1);
                s.dispatchCommand(s.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
            }
            case "give" -> {
                need(w, 3, "give NAME MATERIAL [AMOUNT]");
                Player p = online(w[1]);
                Material m = Material.matchMaterial(w[2]);
                if (m == null || m.isAir()) throw new IllegalArgumentException("unknown material " + w[2]);
                int amount = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                s.runOnMain(() -> {
                    Map<Integer, ItemStack> left = p.getInventory().addItem(new ItemStack(m, amount));
                    int given = amount - left.values().stream().mapToInt(ItemStack::getAmount).sum();
                    note("Gave " + given + " " + m.name() + " to " + p.getName() + (given < amount ? " (inventory full)" : ""));
                });
            }
            case "spawn" -> {
                need(w, 5, "spawn TYPE X Y Z");
                EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
                Location at = new Location(s.world(), coord(w[2], 0), coord(w[3], 0), coord(w[4], 0));
                s.runOnMain(() -> {
                    Entity e = s.world().spawnEntity(at, type);
                    note("Spawned " + type + " #" + e.getEntityId() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
                });
            }
            case "target" -> {
                need(w, 3, "target ENTITY_ID NAME");
                Player p = online(w[2]);
                s.runOnMain(() -> {
                    Entity mob = entity(w[1]);
                    EntityTargetEvent ev = new EntityTargetEvent(p);
                    if (call(ev) || ev.getTarget() == null) note(mob.getName() + " #" + mob.getEntityId() + " does not target " + p.getName());
                });
            }
            case "show" -> {
                need(w, 2, "show NAME");
                Player p = online(w[1]);
                s.runOnMain(() -> show(p));
            }
            case "block" -> {
                need(w, 4, "block X Y Z");
                s.runOnMain(() -> {
                    Block b = s.world().getBlockAt((int) Math.floor(coord(w[1], 0)), (int) Math.floor(coord(w[2], 0)), (int) Math.floor(coord(w[3], 0)));
                    note("Block " + b.getX() + " " + b.getY() + " " + b.getZ() + " is " + b.getType());
                });
            }
            case "entities" -> s.runOnMain(() -> {
                List<String> out = new ArrayList<>();
                for (Entity e : s.world().getEntities()) out.add(e.getName() + " #" + e.getEntityId() + " (" + e.getType() + ") at " + pos(e.getLocation()));
                note("Entities: " + (out.isEmpty() ? "none" : String.join(", ", out)));
            });
            case "wait" -> {
                need(w, 2, "wait SECONDS");
                try {
                    Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "stop" -> s.stop();
            default -> {
                Player p = s.getPlayerExact(w[0]);
                if (p == null) throw new IllegalArgumentException("not a line form, nor an online player: " + w[0]);
                need(w, 2, "NAME /COMMAND | NAME TEXT | NAME ACTION ...");
                playerLine(p, w, rest(line, 1));
            }
        }
    }

    /** Fires the event; true when it ended cancelled. */
    private boolean call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return event instanceof org.bukkit.event.Cancellable c && c.isCancelled();
    }

    private static double coord(String text, double base) {
        if (text.startsWith("~")) return base + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0);
        return Double.parseDouble(text);
    }

    private Block block(Player p, String[] w, int from) {
        Location l = p.getLocation();
        return s.world().getBlockAt((int) Math.floor(coord(w[from], l.getX())), (int) Math.floor(coord(w[from + 1], l.getY())),
                (int) Math.floor(coord(w[from + 2], l.getZ())));
    }

    private Entity entity(String ref) {
        Player p = s.getPlayerExact(ref);
        if (p != null) return p;
        int id = Integer.parseInt(ref.startsWith("#") ? ref.substring(1) : ref);
        for (Entity e : s.world().getEntities()) if (e.getEntityId() == id) return e;
        throw new IllegalArgumentException("no entity #" + id);
    }

    private void playerLine(Player p, String[] w, String text) {
        String action = w[1].toLowerCase(Locale.ROOT);
        if (text.startsWith("/")) {
            s.runOnMain(() -> {
                PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, text);
                if (call(ev)) return;
                s.getLogger().info(p.getName() + " issued server command: " + ev.getMessage());
                s.dispatchCommand(ev.getPlayer(), ev.getMessage().substring(1));
            });
            return;
        }
        if (!ACTIONS.contains(action)) {
            chat(p, text);
            return;
        }
        if (action.equals("say")) {
            chat(p, rest(text, 1));
            return;
        }
        if (action.equals("tab")) {
            need(w, 3, "NAME tab /COMMAND [ARGS]");
            String cmd = text.substring(text.indexOf(w[2]));
            List<String> out = s.tabComplete(p, cmd.startsWith("/") ? cmd.substring(1) : cmd);
            s.print(p.getName(), "(tab) " + String.join(", ", out));
            return;
        }
        s.runOnMain(() -> action(p, action, w));
    }

    private void chat(Player p, String message) {
        try {
            chatThread.submit(() -> {
                Set<Player> recipients = new LinkedHashSet<>(s.online());
                AsyncPlayerChatEvent ev = new AsyncPlayerChatEvent(p, message, recipients);
                if (call(ev)) return;
                String formatted = String.format(ev.getFormat(), p.getDisplayName(), ev.getMessage());
                s.print("console", formatted);
                for (Player r : ev.getRecipients()) r.sendMessage(formatted);
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            s.getLogger().log(java.util.logging.Level.SEVERE, "Exception in the chat thread", e.getCause());
        }
    }

    private void action(Player p, String action, String[] w) {
        String name = p.getName();
        switch (action) {
            case "move", "tp" -> {
                need(w, 5, name + " " + action + " X Y Z [YAW PITCH]");
                Location from = p.getLocation();
                Location to = new Location(s.world(), coord(w[2], from.getX()), coord(w[3], from.getY()), coord(w[4], from.getZ()),
                        w.length > 6 ? (float) coord(w[5], from.getYaw()) : from.getYaw(), w.length > 6 ? (float) coord(w[6], from.getPitch()) : from.getPitch());
                if (action.equals("tp")) {
                    if (!p.teleport(to)) note("teleport of " + name + " cancelled");
                    return;
                }
                PlayerMoveEvent ev = new PlayerMoveEvent(p, from, to.clone());
                if (call(ev)) {
                    note("move of " + name + " cancelled, stays at " + pos(from));
                    return;
                }
                p.setLocationDirect(ev.getTo());
                if (!ev.getTo().equals(to)) note(name + " was moved to " + pos(ev.getTo()) + " instead");
            }
            case "break" -> {
                need(w, 5, name + " break X Y Z");
                Block b = block(p, w, 2);
                if (b.getType().isAir()) throw new IllegalArgumentException("nothing to break at " + b.getX() + " " + b.getY() + " " + b.getZ());
                // An uncancelled break here only sets the block to air: nothing drops and the held
                // tool plays no part, while the server drops the block's items for a survival
                // player.
                if (call(new BlockBreakEvent(b, p))) note("break of " + b.getType() + " by " + name + " cancelled");
                else b.setType(Material.AIR);
            }
            case "place" -> {
                need(w, 6, name + " place X Y Z MATERIAL");
                Block b = block(p, w, 2);
                Material m = Material.matchMaterial(w[5]);
                if (m == null || !m.isBlock() || m.isAir()) throw new IllegalArgumentException("not a block: " + w[5]);
                // The material comes from the line, not the hand, and nothing is taken from the
                // inventory; the server places the held block and uses one of it outside creative
                // mode.
                if (call(new BlockPlaceEvent(p))) note("place of " + m + " by " + name + " cancelled");
                else b.setType(m);
            }
            case "interact" -> {
                if (w.length >= 5) block(p, w, 2);
                if (call(new PlayerInteractEvent(p))) note("interact of " + name + " cancelled");
            }
            case "use" -> {
                need(w, 3, name + " use ENTITY_ID|NAME");
                entity(w[2]);
                if (call(new PlayerInteractEntityEvent(p))) note("use of " + w[2] + " by " + name + " cancelled");
            }
            case "hit" -> {
                need(w, 3, name + " hit ENTITY_ID|NAME [AMOUNT]");
                Entity target = entity(w[2]);
                damage(target, new EntityDamageByEntityEvent(p, target,
                        w.length > 3 ? Double.parseDouble(w[3]) : 1.0));
            }
            case "damage" -> {
                need(w, 3, name + " damage AMOUNT");
                damage(p, new EntityDamageEvent(p, Double.parseDouble(w[2])));
            }
            case "drop" -> {
                PlayerInventory inv = p.getInventory();
                ItemStack hand = inv.getItem(inv.getHeldItemSlot());
                if (hand == null) throw new IllegalArgumentException(name + " holds nothing");
                Item drop = new Item(p.getLocation(), hand.clone());
                if (call(new PlayerDropItemEvent(p, drop))) {
                    note("drop of " + hand.getType() + " by " + name + " cancelled");
                } else {
                    // The whole held stack is dropped at once; the game's plain drop key throws a
                    // single item and drops the full stack only on request.
                    inv.setItem(inv.getHeldItemSlot(), null);
                    s.world().addEntity(drop);
                }
            }
            case "consume" -> {
                PlayerInventory inv = p.getInventory();
                ItemStack hand = inv.getItem(inv.getHeldItemSlot());
                if (hand == null) throw new IllegalArgumentException(name + " holds nothing");
                // Only the held stack shrinks by one; the server also restores food or applies the
                // item's effects when a consume goes through.
                if (call(new PlayerItemConsumeEvent(p))) {
                    note("consume of " + hand.getType() + " by " + name + " cancelled");
                } else if (hand.getAmount() > 1) {
                    hand.setAmount(hand.getAmount() - 1);
                } else {
                    inv.setItem(inv.getHeldItemSlot(), null);
                }
            }
            case "swap" -> {
                PlayerInventory inv = p.getInventory();
                PlayerSwapHandItemsEvent ev = new PlayerSwapHandItemsEvent(p, inv.getItem(40), inv.getItem(inv.getHeldItemSlot()));
                if (call(ev)) {
                    note("swap of hands by " + name + " cancelled");
                } else {
                    inv.setItem(inv.getHeldItemSlot(), ev.getMainHandItem());
                    inv.setItem(40, ev.getOffHandItem());
                }
            }
            case "fly" -> {
                boolean want = !p.isFlying();
                if (want && !p.getAllowFlight()) throw new IllegalArgumentException(name + " may not fly");
                if (call(new PlayerToggleFlightEvent(p))) note("flight toggle of " + name + " cancelled");
                else if (p.getAllowFlight() || !want) p.setFlying(want);
            }
            case "hold" -> {
                need(w, 3, name + " hold SLOT(0-8)");
                p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            }
            case "click" -> {
                need(w, 3, name + " click RAW_SLOT");
                click(p, Integer.parseInt(w[2]));
            }
            case "drag" -> {
                need(w, 3, name + " drag RAW_SLOT RAW_SLOT...");
                int[] raws = Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray();
                drag(p, raws);
            }
            case "close" -> {
                if (!p.hasOpenInventory()) throw new IllegalArgumentException(name + " has no inventory open");
                p.closeInventory();
            }
            case "die" -> {
                if (p.isDead()) throw new IllegalArgumentException(name + " is dead already");
                p.setHealth(0);
            }
            case "respawn" -> {
                if (!p.isDead()) throw new IllegalArgumentException(name + " is not dead");
                s.respawn(p);
            }
            default -> throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private void damage(Entity target, EntityDamageEvent ev) {
        if (call(ev)) {
            note("damage to " + target.getName() + " cancelled");
            return;
        }
        if (!(target instanceof LivingEntity l) || target.isInvulnerable()) return;
        if (target instanceof Player p && p.isDead()) return;
        // Damage comes straight off health, with no armour, resistance, absorption or short
        // immunity after a hit, all of which the server applies before lowering health.
        double h = Math.max(0, l.getHealth() - ev.getDamage());
        l.setHealth(Math.min(h, l.getMaxHealth()));
    }

    private void click(Player p, int raw) {
        InventoryView v = p.getOpenInventory();
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= v.countSlots())) {
            throw new IllegalArgumentException("raw slot " + raw + " is not in the open view (0-" + (v.countSlots() - 1) + ", or -999 outside)");
        }
        if (call(new InventoryClickEvent(v, raw))) {
            note("click on slot " + raw + " by " + p.getName() + " cancelled");
            return;
        }
        if (raw == InventoryView.OUTSIDE) return;
        // Only a plain left click is imitated (pick up, put down, merge or swap with the cursor);
        // the server also handles right, shift, number-key and double clicks, each with its own
        // click type.
        ItemStack slot = v.getItem(raw), cursor = p.getItemOnCursor();
        if (cursor == null || cursor.getType().isAir()) {
            v.setItem(raw, null);
            p.setItemOnCursor(slot);
        } else if (slot == null) {
            v.setItem(raw, cursor);
            p.setItemOnCursor(null);
        } else if (slot.isSimilar(cursor)) {
            int n = Math.min(cursor.getAmount(), slot.getMaxStackSize() - slot.getAmount());
            slot.setAmount(slot.getAmount() + n);
            cursor.setAmount(cursor.getAmount() - n);
            if (cursor.getAmount() <= 0) p.setItemOnCursor(null);
        } else {
            v.setItem(raw, cursor);
            p.setItemOnCursor(slot);
        }
    }

    private void drag(Player p, int[] raws) {
        InventoryView v = p.getOpenInventory();
        ItemStack cursor = p.getItemOnCursor();
        if (cursor == null || cursor.getType().isAir()) throw new IllegalArgumentException(p.getName() + " has nothing on the cursor");
        int per = Math.max(1, cursor.getAmount() / raws.length);
        int left = cursor.getAmount();
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : raws) {
            if (raw < 0 || raw >= v.countSlots()) throw new IllegalArgumentException("raw slot " + raw + " is not in the open view");
            ItemStack there = v.getItem(raw);
            if (left <= 0 || (there != null && !there.isSimilar(cursor))) continue;
            int have = there == null ? 0 : there.getAmount();
            int n = Math.min(Math.min(per, left), cursor.getMaxStackSize() - have);
            if (n <= 0) continue;
            ItemStack put = cursor.clone();
            put.setAmount(have + n);
            added.put(raw, put);
            left -= n;
        }
        ItemStack newCursor = null;
        if (left > 0) {
            newCursor = cursor.clone();
            newCursor.setAmount(left);
        }
        if (call(new InventoryDragEvent(v, added))) {
            note("drag by " + p.getName() + " cancelled");
            return;
        }
        added.forEach(v::setItem);
        p.setItemOnCursor(newCursor);
    }

    // ------------------------------------------------------------------ show

    private static String pos(Location l) {
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    static String describe(ItemStack it) {
        String meta = it.hasItemMeta() ? " {" + it.getItemMeta() + "}" : "";
        return it.getType().name() + " x" + it.getAmount() + meta;
    }

    private static String contents(Inventory inv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) out.add(i + "=" + describe(it));
        }
        return out.isEmpty() ? "empty" : String.join(", ", out);
    }

    private void show(Player p) {
        Location l = p.getLocation();
        note(p.getName() + " (" + p.getUniqueId() + ", " + p.getAddress().getAddress().getHostAddress() + ") at " + pos(l)
                + " yaw " + l.getYaw() + " pitch " + l.getPitch() + ", mode " + p.getGameMode() + ", health " + p.getHealth()
                + "/" + p.getMaxHealth() + ", food " + p.getFoodLevel() + (p.isDead() ? ", dead" : ""));
        note("flags: op=" + p.isOp() + " flying=" + p.isFlying() + " allowFlight=" + p.getAllowFlight() + " invulnerable="
                + p.isInvulnerable() + " invisible=" + p.isInvisible() + " collidable=" + p.isCollidable() + " fireTicks="
                + p.getFireTicks() + " walkSpeed=" + p.getWalkSpeed() + " flySpeed=" + p.getFlySpeed() + " sleepingIgnored=" + p.isSleepingIgnored());
        List<String> effects = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) effects.add(e.getType().getKey().getKey() + " " + (e.getAmplifier() + 1));
        List<String> hidden = new ArrayList<>();
        for (UUID u : p.getHiddenPlayers()) hidden.add(String.valueOf(s.getOfflinePlayer(u).getName()));
        List<String> meta = new ArrayList<>();
        for (String key : p.getMetadataKeys()) {
            for (MetadataValue v : p.getMetadata(key)) meta.add(key + "=" + v.value());
        }
        note("display name \"" + StandInServer.strip(p.getDisplayName()) + "\", list name \"" + StandInServer.strip(p.getPlayerListName())
                + "\", effects " + (effects.isEmpty() ? "none" : String.join(", ", effects)) + ", hides " + (hidden.isEmpty() ? "nobody" : String.join(", ", hidden))
                + (meta.isEmpty() ? "" : ", metadata " + String.join(", ", meta)));
        org.bukkit.scoreboard.Objective side = p.getScoreboard().getObjective(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
        List<String> sideLines = new ArrayList<>();
        if (side != null) side.getScores().entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> sideLines.add(StandInServer.strip(e.getKey()).trim()));
        note("tab header \"" + StandInServer.plain(p.getPlayerListHeader()).replace("\n", " / ") + "\", footer \""
                + StandInServer.plain(p.getPlayerListFooter()).replace("\n", " / ") + "\", sidebar "
                + (side == null ? "none" : "\"" + StandInServer.plain(side.displayName()) + "\": " + String.join(" | ", sideLines)));
        note("inventory (held slot " + p.getInventory().getHeldItemSlot() + "): " + contents(p.getInventory()));
        note("ender chest: " + contents(p.getEnderChest()));
        if (p.hasOpenInventory()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            note("open inventory \"" + p.getOpenInventory().getTitle() + "\" (" + top.getSize() + " slots): " + contents(top));
        } else {
            note("open inventory: none");
        }
        if (p.getItemOnCursor() != null) note("cursor: " + describe(p.getItemOnCursor()));
    }
}
