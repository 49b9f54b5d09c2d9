// Stand-in server engine: player data as the game server keeps it. <world>/playerdata/<uuid>.dat (gzip NBT; inventory
// slots 0-35, armour 100-103 and off hand -106, items with id, count and components) and usercache.json (name -> uuid).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

final class PlayerStore {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final File userCache;
    private final World world;
    private final Map<UUID, String> names = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    PlayerStore(File serverFolder, World world) {
        this.userCache = new File(serverFolder, "usercache.json");
        this.world = world;
        if (userCache.exists()) {
            try {
                Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(userCache.toPath()));
                if (o instanceof List<?> l) {
                    for (Object e : l) {
                        Map<String, Object> m = (Map<String, Object>) e;
                        names.put(UUID.fromString(String.valueOf(m.get("uuid"))), String.valueOf(m.get("name")));
                    }
                }
            } catch (Exception e) {
                Bukkit.getLogger().warning("Could not read usercache.json: " + e);
            }
        }
    }

    synchronized String nameOf(UUID uuid) { return names.get(uuid); }

    synchronized UUID uuidOf(String name) {
        for (Map.Entry<UUID, String> e : names.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    synchronized void remember(String name, UUID uuid) {
        names.remove(uuid);
        names.put(uuid, name);
        String expires = ZonedDateTime.now().plusMonths(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT));
        StringBuilder sb = new StringBuilder("[");
        List<UUID> order = new ArrayList<>(names.keySet());
        for (int i = order.size() - 1; i >= 0; i--) {
            UUID u = order.get(i);
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"name\":\"").append(names.get(u)).append("\",\"uuid\":\"").append(u)
              .append("\",\"expiresOn\":\"").append(expires).append("\"}");
        }
        sb.append(']');
        try {
            Files.writeString(userCache.toPath(), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Bukkit.getLogger().warning("Could not write usercache.json: " + e);
        }
    }

    File datFile(UUID uuid) { return new File(world.getWorldFolder(), "playerdata/" + uuid + ".dat"); }

    /** The saved root compound, or null when there is none or it cannot be read. */
    Map<String, Object> read(UUID uuid) {
        File f = datFile(uuid);
        if (!f.exists()) return null;
        try {
            return Nbt.read(f);
        } catch (IOException e) {
            Bukkit.getLogger().warning("Could not read player data " + f + ": " + e);
            return null;
        }
    }

    static long lastPlayed(Map<String, Object> root, String key) {
        return root != null && root.get("bukkit") instanceof Map<?, ?> b && b.get(key) instanceof Long l ? l : 0L;
    }

    Location location(Map<String, Object> root) {
        if (root != null && root.get("Pos") instanceof Nbt.ListTag pos && pos.values().size() == 3) {
            float yaw = 0, pitch = 0;
            if (root.get("Rotation") instanceof Nbt.ListTag r && r.values().size() == 2) {
                yaw = (Float) r.values().get(0);
                pitch = (Float) r.values().get(1);
            }
            return new Location(world, (Double) pos.values().get(0), (Double) pos.values().get(1), (Double) pos.values().get(2), yaw, pitch);
        }
        return world.getSpawnLocation();
    }

    @SuppressWarnings("unchecked")
    void apply(Player p, Map<String, Object> root) {
        if (root == null) return;
        if (root.get("Health") instanceof Float h && h > 0) p.setHealth(Math.min(h, p.getMaxHealth()));
        if (root.get("foodLevel") instanceof Integer f) p.setFoodLevel(f);
        if (root.get("foodSaturationLevel") instanceof Float s) p.setSaturation(s);
        if (root.get("Fire") instanceof Short f) p.setFireTicks(Math.max(0, f));
        if (root.get("playerGameType") instanceof Integer g && GameMode.getByValue(g) != null) p.setGameMode(GameMode.getByValue(g));
        if (root.get("SelectedItemSlot") instanceof Integer s && s >= 0 && s <= 8) p.getInventory().setHeldItemSlot(s);
        if (root.get("abilities") instanceof Map<?, ?> a) {
            p.setInvulnerable(Byte.valueOf((byte) 1).equals(a.get("invulnerable")));
            p.setAllowFlight(Byte.valueOf((byte) 1).equals(a.get("mayfly")));
            if (p.getAllowFlight()) p.setFlying(Byte.valueOf((byte) 1).equals(a.get("flying")));
            if (a.get("flySpeed") instanceof Float f) p.setFlySpeed(f);
            if (a.get("walkSpeed") instanceof Float f) p.setWalkSpeed(f);
        }
        readItems(root.get("Inventory"), p.getInventory());
        readItems(root.get("EnderItems"), p.getEnderChest());
    }

    @SuppressWarnings("unchecked")
    private static void readItems(Object list, Inventory inv) {
        if (!(list instanceof Nbt.ListTag l)) return;
        for (Object o : l.values()) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> tag = (Map<String, Object>) o;
            if (!(tag.get("Slot") instanceof Byte b)) continue;
            // As the game server: 0-35 storage, 100-103 armour (36-39 here), -106 off hand (40); others are dropped
            int slot = b == -106 ? 40 : b >= 100 && b <= 103 ? b - 64 : b >= 36 ? 255 : b & 0xFF;
            ItemStack it = item(tag);
            if (slot < inv.getSize() && it != null) inv.setItem(slot, it);
        }
    }

    /**
     * Each save starts from an empty compound and writes only the fields below. Anything else an
     * earlier file held is therefore lost, including experience, active effects and attributes,
     * which the game server saves.
     */
    void save(Player p) {
        Map<String, Object> root = new LinkedHashMap<>();
        Location l = p.getLocation();
        // The data version and dimension are fixed here, whereas the game server writes its own
        // current data version and the player's real dimension. Because location() ignores
        // Dimension and always uses this world, a player saved elsewhere comes back in this world.
        root.put("DataVersion", 3955);
        root.put("Dimension", "minecraft:overworld");
        root.put("Pos", new Nbt.ListTag(6, List.of(l.getX(), l.getY(), l.getZ())));
        root.put("Rotation", new Nbt.ListTag(5, List.of(l.getYaw(), l.getPitch())));
        root.put("Health", (float) p.getHealth());
        root.put("foodLevel", p.getFoodLevel());
        root.put("foodSaturationLevel", p.getSaturation());
        root.put("Fire", (short) p.getFireTicks());
        root.put("playerGameType", p.getGameMode().getValue());
        root.put("SelectedItemSlot", p.getInventory().getHeldItemSlot());
        Map<String, Object> abilities = new LinkedHashMap<>();
        abilities.put("invulnerable", (byte) (p.isInvulnerable() ? 1 : 0));
        abilities.put("mayfly", (byte) (p.getAllowFlight() ? 1 : 0));
        abilities.put("flying", (byte) (p.isFlying() ? 1 : 0));
        abilities.put("flySpeed", p.getFlySpeed());
        abilities.put("walkSpeed", p.getWalkSpeed());
        root.put("abilities", abilities);
        root.put("Inventory", items(p.getInventory()));
        root.put("EnderItems", items(p.getEnderChest()));
        Map<String, Object> bukkit = new LinkedHashMap<>();
        bukkit.put("lastKnownName", p.getName());
        bukkit.put("firstPlayed", p.getFirstPlayed());
        bukkit.put("lastPlayed", System.currentTimeMillis());
        root.put("bukkit", bukkit);
        File f = datFile(p.getUniqueId());
        f.getParentFile().mkdirs();
        try {
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            Nbt.write(tmp, root);
            Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Bukkit.getLogger().severe("Failed to save player data for " + p.getName() + ": " + e);
        }
    }

    private static Nbt.ListTag items(Inventory inv) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) out.add(itemTag(it, inv instanceof PlayerInventory && i >= 36 ? (i == 40 ? -106 : i + 64) : i));
        }
        return new Nbt.ListTag(10, out);
    }

    /**
     * Names and lore are stored as a single plain text component holding § colour codes, whereas
     * the game server stores styled components with the colours as component properties.
     */
    private static String json(String text) {
        return "{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"}";
    }

    /** The "text" of a {"text":"..."} JSON component (as the plug-in writes them), or the input itself. */
    private static String text(String json) {
        int i = json.indexOf("\"text\":\"");
        if (i < 0) return json;
        StringBuilder sb = new StringBuilder();
        boolean esc = false;
        for (int k = i + 8; k < json.length(); k++) {
            char c = json.charAt(k);
            if (esc) { sb.append(c == 'n' ? '\n' : c); esc = false; }
            else if (c == '\\') esc = true;
            else if (c == '"') break;
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Only custom name, lore, enchantments, damage and a skull owner's name are written. The game
     * server writes every component, and for a profile it also writes the id and properties, so
     * skull textures do not survive a save here.
     */
    static Map<String, Object> itemTag(ItemStack it, int slot) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("Slot", (byte) slot);
        tag.put("id", it.getType().getKey().toString());
        tag.put("count", it.getAmount());
        if (it.hasItemMeta()) {
            ItemMeta meta = it.getItemMeta();
            Map<String, Object> comp = new LinkedHashMap<>();
            if (meta.hasDisplayName()) comp.put("minecraft:custom_name", json(LEGACY.serialize(meta.displayName())));
            if (meta.hasLore()) {
                List<Object> lore = new ArrayList<>();
                for (Component c : meta.lore()) lore.add(json(LEGACY.serialize(c)));
                comp.put("minecraft:lore", new Nbt.ListTag(8, lore));
            }
            if (meta.hasEnchants()) {
                Map<String, Object> levels = new LinkedHashMap<>();
                meta.getEnchants().forEach((e, lvl) -> levels.put(e.getKey().toString(), lvl));
                Map<String, Object> ench = new LinkedHashMap<>();
                ench.put("levels", levels);
                comp.put("minecraft:enchantments", ench);
            }
            if (meta instanceof Damageable d && d.hasDamage()) comp.put("minecraft:damage", d.getDamage());
            if (meta instanceof SkullMeta s && s.hasOwner() && s.getOwningPlayer().getName() != null) {
                Map<String, Object> profile = new LinkedHashMap<>();
                profile.put("name", s.getOwningPlayer().getName());
                comp.put("minecraft:profile", profile);
            }
            if (!comp.isEmpty()) tag.put("components", comp);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    static ItemStack item(Map<String, Object> tag) {
        if (!(tag.get("id") instanceof String id)) return null;
        Material m = Registry.MATERIAL.get(NamespacedKey.fromString(id));
        if (m == null) m = Material.matchMaterial(id);
        if (m == null || m.isAir()) return null;
        int count = tag.get("count") instanceof Integer c ? c : tag.get("Count") instanceof Byte b ? b & 0xFF : 1;
        ItemStack it = new ItemStack(m, Math.max(1, count));
        if (tag.get("components") instanceof Map<?, ?> raw) {
            Map<String, Object> comp = (Map<String, Object>) raw;
            ItemMeta meta = it.getItemMeta();
            if (comp.get("minecraft:custom_name") instanceof String n) meta.displayName(LEGACY.deserialize(text(n)));
            if (comp.get("minecraft:lore") instanceof Nbt.ListTag lore) {
                List<Component> lines = new ArrayList<>();
                for (Object o : lore.values()) lines.add(LEGACY.deserialize(text(String.valueOf(o))));
                meta.lore(lines);
            }
            if (comp.get("minecraft:enchantments") instanceof Map<?, ?> ench && ench.get("levels") instanceof Map<?, ?> levels) {
                for (Map.Entry<?, ?> e : levels.entrySet()) {
                    Enchantment en = Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(e.getKey())));
                    if (en != null && e.getValue() instanceof Integer lvl) meta.addEnchant(en, lvl, true);
                }
            }
            if (meta instanceof Damageable d && comp.get("minecraft:damage") instanceof Integer dmg) d.setDamage(dmg);
            if (meta instanceof SkullMeta s && comp.get("minecraft:profile") instanceof Map<?, ?> prof && prof.get("name") instanceof String owner) {
                s.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
            }
            it.setItemMeta(meta);
        }
        return it;
    }
}
