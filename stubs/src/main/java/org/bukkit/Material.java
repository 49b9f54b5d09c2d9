// Stand-in for the game server's API (org.bukkit): the materials the plug-in and the stand-in world name, plus common items.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    // kind: 0 air, 1 solid block, 2 other block, 3 item; then max stack size and durability
    AIR(0), CAVE_AIR(0), VOID_AIR(0),
    STONE(1), DEEPSLATE(1), COBBLESTONE(1), COBBLED_DEEPSLATE(1), BEDROCK(1), DIRT(1), GRASS_BLOCK(1),
    SAND(1), GRAVEL(1), TUFF(1), NETHERRACK(1), OBSIDIAN(1), GLASS(1), OAK_LOG(1), OAK_PLANKS(1),
    COAL_ORE(1), DEEPSLATE_COAL_ORE(1), IRON_ORE(1), DEEPSLATE_IRON_ORE(1), GOLD_ORE(1), DEEPSLATE_GOLD_ORE(1),
    DIAMOND_ORE(1), DEEPSLATE_DIAMOND_ORE(1), EMERALD_ORE(1), DEEPSLATE_EMERALD_ORE(1), LAPIS_ORE(1),
    DEEPSLATE_LAPIS_ORE(1), REDSTONE_ORE(1), DEEPSLATE_REDSTONE_ORE(1), COPPER_ORE(1), DEEPSLATE_COPPER_ORE(1),
    NETHER_GOLD_ORE(1), NETHER_QUARTZ_ORE(1), ANCIENT_DEBRIS(1), DIAMOND_BLOCK(1), IRON_BLOCK(1), GOLD_BLOCK(1),
    CHEST(1), ENDER_CHEST(1), CRAFTING_TABLE(1), FURNACE(1), TNT(1),
    WATER(2), LAVA(2), TORCH(2), GRAY_STAINED_GLASS_PANE(2), PLAYER_HEAD(2),
    DIAMOND(3), IRON_INGOT(3), GOLD_INGOT(3), EMERALD(3), COAL(3), STICK(3), ARROW(3), BREAD(3), APPLE(3),
    COOKED_BEEF(3), GOLDEN_APPLE(3), BOOK(3), PAPER(3), ENDER_PEARL(3, 16, 0), SNOWBALL(3, 16, 0),
    ENCHANTED_BOOK(3, 1, 0), TOTEM_OF_UNDYING(3, 1, 0), COMPASS(3), CLOCK(3),
    WOODEN_SWORD(3, 1, 59), STONE_SWORD(3, 1, 131), IRON_SWORD(3, 1, 250), DIAMOND_SWORD(3, 1, 1561),
    NETHERITE_SWORD(3, 1, 2031), WOODEN_PICKAXE(3, 1, 59), STONE_PICKAXE(3, 1, 131), IRON_PICKAXE(3, 1, 250),
    DIAMOND_PICKAXE(3, 1, 1561), NETHERITE_PICKAXE(3, 1, 2031), DIAMOND_AXE(3, 1, 1561), DIAMOND_SHOVEL(3, 1, 1561),
    BOW(3, 1, 384), CROSSBOW(3, 1, 465), TRIDENT(3, 1, 250), MACE(3, 1, 500), SHIELD(3, 1, 336),
    FISHING_ROD(3, 1, 64), ELYTRA(3, 1, 432), IRON_HELMET(3, 1, 165), IRON_CHESTPLATE(3, 1, 240),
    IRON_LEGGINGS(3, 1, 225), IRON_BOOTS(3, 1, 195), DIAMOND_HELMET(3, 1, 363), DIAMOND_CHESTPLATE(3, 1, 528),
    DIAMOND_LEGGINGS(3, 1, 495), DIAMOND_BOOTS(3, 1, 429), NETHERITE_HELMET(3, 1, 407),
    NETHERITE_CHESTPLATE(3, 1, 592), NETHERITE_LEGGINGS(3, 1, 555), NETHERITE_BOOTS(3, 1, 481);

    private final int kind;
    private final int maxStack;
    private final int durability;

    Material(int kind) { this(kind, 64, 0); }

    Material(int kind, int maxStack, int durability) {
        this.kind = kind;
        this.maxStack = maxStack;
        this.durability = durability;
    }

    public boolean isAir() { return kind == 0; }
    public boolean isBlock() { return kind <= 2; }
    public boolean isSolid() { return kind == 1; }
    public boolean isItem() { return kind != 0 && this != WATER && this != LAVA; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return (short) durability; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** By name as typed ("diamond_sword", "DIAMOND SWORD", "minecraft:diamond_sword"); null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here; Bukkit's Material.matchMaterial throws
        // IllegalArgumentException for it.
        if (name == null) return null;
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
