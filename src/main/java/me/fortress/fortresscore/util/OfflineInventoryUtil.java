/*
 * Reads a player's gzip-compressed NBT data file into an in-memory tag tree, turns its "Inventory"
 * and "EnderItems" lists into Bukkit item arrays, and writes edited arrays back into a copy of
 * that tree. loadPlayerData finds the file, either through getPlayerDataFile or in a given world's
 * folder. readNbtFile, readTag and readTagPayload decode it, and parsePlayerData builds an
 * OfflinePlayerData holding the arrays, the untouched root tree and the source file.
 * savePlayerData needs that same object: it copies rawNbt, replaces only the two item lists, pairs
 * each item with the tag it was read from so unread data carries over, and swaps the file through
 * .bak and .tmp files. resolveUUID maps a name to a UUID through several sources in turn, and the
 * create* methods build labelled display items.
 */
package me.fortress.fortresscore.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.fortress.fortresscore.FortressCore;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Utility for manipulating offline player inventories and ender chests.
 * Reads and writes the raw NBT player data files directly.
 */
public final class OfflineInventoryUtil {

    /**
     * The private constructor keeps the class from being instantiated; every method of the outer
     * class is static.
     */
    private OfflineInventoryUtil() {}

    // ===== NBT DATA CLASSES =====

    public abstract static class NbtTag {
        /**
         * Each subclass returns a fixed NBT type id from 0 (end) to 12 (long array).
         * readTagPayload, writeTagPayload and copyTag switch on this id, and NbtCompound.contains
         * compares against it.
         */
        public abstract int getTypeId();
    }

    /**
     * Marks the end of a compound in the byte stream. readTagPayload returns one for type 0, and
     * writeTag emits only the type byte for it.
     */
    public static class NbtEnd extends NbtTag {
        @Override
        public int getTypeId() {
            return 0;
        }
    }

    public static class NbtByte extends NbtTag {
        private final byte value;

        public NbtByte(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 1;
        }
    }

    public static class NbtShort extends NbtTag {
        private final short value;

        public NbtShort(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 2;
        }
    }

    public static class NbtInt extends NbtTag {
        private final int value;

        public NbtInt(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 3;
        }
    }

    public static class NbtLong extends NbtTag {
        private final long value;

        public NbtLong(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 4;
        }
    }

    public static class NbtFloat extends NbtTag {
        private final float value;

        public NbtFloat(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 5;
        }
    }

    public static class NbtDouble extends NbtTag {
        private final double value;

        public NbtDouble(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 6;
        }
    }

    /**
     * Holds the array it is given without cloning it; only copyTag makes a separate array.
     */
    public static class NbtByteArray extends NbtTag {
        private final byte[] value;

        public NbtByteArray(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 7;
        }
    }

    public static class NbtString extends NbtTag {
        private final String value;

        public NbtString(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 8;
        }
    }

    /**
     * List elements are stored without names or per-element type bytes. The single elementType is
     * what the reader uses to decode every element's payload.
     */
    public static class NbtList extends NbtTag {
        private final List<NbtTag> value;
        /**
         * The type id shared by all elements; it is written ahead of the count. The item lists
         * that savePlayerData builds use 10 (compound).
         */
        private final int elementType;

        public NbtList(List<NbtTag> value, int elementType) {
            this.value = value;
            this.elementType = elementType;
        }

        public List<NbtTag> getValue() {
            return value;
        }

        public int getElementType() {
            return elementType;
        }

        public int size() {
            return value.size();
        }

        /**
         * Appends without comparing the tag's type to elementType, so callers must keep the two
         * consistent.
         */
        public void add(NbtTag tag) {
            this.value.add(tag);
        }

        @Override
        public int getTypeId() {
            return 9;
        }
    }

    /**
     * Children live in a LinkedHashMap, so reading keeps the file's order and copying and writing
     * keep insertion order. Putting an existing name replaces its value but keeps its original
     * position.
     */
    public static class NbtCompound extends NbtTag {
        private final Map<String, NbtTag> tags = new LinkedHashMap<>();

        public void put(String name, NbtTag tag) {
            tags.put(name, tag);
        }

        public void putByte(String name, byte value) {
            tags.put(name, new NbtByte(value));
        }

        public void putShort(String name, short value) {
            tags.put(name, new NbtShort(value));
        }

        public void putString(String name, String value) {
            tags.put(name, new NbtString(value));
        }

        public void putInt(String name, int value) {
            tags.put(name, new NbtInt(value));
        }

        public void putLong(String name, long value) {
            tags.put(name, new NbtLong(value));
        }

        /**
         * Returns null for a missing name; callers test contains first so their casts do not fail.
         */
        public NbtTag get(String name) {
            return tags.get(name);
        }

        /**
         * True only when the name is present with exactly this type id. For example,
         * contains("count", 3) is false when the count is stored as a byte, which is how
         * nbtToBukkitItemStack picks between "count" and "Count".
         */
        public boolean contains(String name, int type) {
            NbtTag tag = tags.get(name);
            return tag != null && tag.getTypeId() == type;
        }

        /**
         * Returns the live map, not a copy, so changes made through it alter this compound.
         */
        public Map<String, NbtTag> getAll() {
            return tags;
        }

        /**
         * Builds a deep copy: arrays are cloned, and lists and compounds are rebuilt child by
         * child. Strings are shared because they are immutable. savePlayerData edits such a copy,
         * so rawNbt stays as it was read.
         */
        public NbtCompound copy() {
            NbtCompound copy = new NbtCompound();
            for (Map.Entry<String, NbtTag> entry : tags.entrySet()) {
                copy.put(entry.getKey(), copyTag(entry.getValue()));
            }
            return copy;
        }

        private static NbtTag copyTag(NbtTag tag) {
            switch (tag.getTypeId()) {
                case 0: return new NbtEnd();
                case 1: return new NbtByte(((NbtByte) tag).getValue());
                case 2: return new NbtShort(((NbtShort) tag).getValue());
                case 3: return new NbtInt(((NbtInt) tag).getValue());
                case 4: return new NbtLong(((NbtLong) tag).getValue());
                case 5: return new NbtFloat(((NbtFloat) tag).getValue());
                case 6: return new NbtDouble(((NbtDouble) tag).getValue());
                case 7: return new NbtByteArray(((NbtByteArray) tag).getValue().clone());
                case 8: return new NbtString(((NbtString) tag).getValue());
                case 9:
                    NbtList list = (NbtList) tag;
                    List<NbtTag> copied = new ArrayList<>();
                    for (NbtTag t : list.getValue()) {
                        copied.add(copyTag(t));
                    }
                    return new NbtList(copied, list.getElementType());
                case 10:
                    NbtCompound compound = new NbtCompound();
                    for (Map.Entry<String, NbtTag> e : ((NbtCompound) tag).getAll().entrySet()) {
                        compound.put(e.getKey(), copyTag(e.getValue()));
                    }
                    return compound;
                case 11: return new NbtIntArray(((NbtIntArray) tag).getValue().clone());
                case 12: return new NbtLongArray(((NbtLongArray) tag).getValue().clone());
                // Any type id outside 0..12 gets the same instance back instead of a copy.
                default: return tag;
            }
        }

        @Override
        public int getTypeId() {
            return 10;
        }

        public void remove(String name) {
            tags.remove(name);
        }
    }

    public static class NbtIntArray extends NbtTag {
        private final int[] value;

        public NbtIntArray(int[] value) {
            this.value = value;
        }

        public int[] getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 11;
        }
    }

    public static class NbtLongArray extends NbtTag {
        private final long[] value;

        public NbtLongArray(long[] value) {
            this.value = value;
        }

        public long[] getValue() {
            return value;
        }

        @Override
        public int getTypeId() {
            return 12;
        }
    }

    /**
     * Pairs the editable item arrays with the tree and file they came from. savePlayerData reads
     * sourceFile, rawNbt and both arrays by index. The public array fields may be replaced, and
     * only their lengths bound what gets written.
     */
    public static class OfflinePlayerData {
        private final UUID uuid;
        private final String playerName;
        public ItemStack[] inventory;
        public ItemStack[] enderChest;
        public final NbtCompound rawNbt;
        public final File sourceFile;
        public boolean modified = false;

        public OfflinePlayerData(UUID uuid, String playerName, ItemStack[] inventory,
                                 ItemStack[] enderChest, NbtCompound rawNbt, File sourceFile) {
            this.uuid = uuid;
            // A null or empty name becomes "unknown", the same placeholder parsePlayerData uses
            // when the tag is absent.
            this.playerName = playerName != null && !playerName.isEmpty() ? playerName : "unknown";
            // There are 41 inventory slots: 0-35 main, 36-39 armour and 40 off hand, matching the
            // remapping in parseInventoryList. The ender chest has 27 slots.
            this.inventory = inventory != null ? inventory : new ItemStack[41];
            this.enderChest = enderChest != null ? enderChest : new ItemStack[27];
            this.rawNbt = rawNbt;
            this.sourceFile = sourceFile;
        }

        public UUID getUuid() { return uuid; }
        public String getPlayerName() { return playerName; }

        // Modification flag
        public boolean isModified() { return modified; }
        public void setModified(boolean modified) { this.modified = modified; }
        public void markModified() { this.modified = true; }
    }

    // ===== MAIN LOADING / SAVING METHODS =====

    /**
     * Loads an offline player's data, searching the known player data folders.
     */
    public static OfflinePlayerData loadPlayerData(UUID uuid) throws IOException {
        // getPlayerDataFile always returns a path, even when no file exists yet, so this existence
        // check is what turns "not found" into an IOException.
        File dataFile = getPlayerDataFile(uuid);

        if (!dataFile.exists()) {
            throw new IOException("No saved data found for " + uuid);
        }

        NbtCompound rootTag = readNbtFile(dataFile);
        return parsePlayerData(rootTag, uuid, dataFile);
    }

    /**
     * Loads an offline player's data from a specific world's 'playerdata' folder.
     */
    public static OfflinePlayerData loadPlayerData(UUID uuid, World world) throws IOException {
        // Looks only in <world>/playerdata, not in the other subfolders that getPlayerDataFile
        // tries.
        File playerDataDir = new File(world.getWorldFolder(), "playerdata");
        File dataFile = new File(playerDataDir, uuid.toString() + ".dat");

        if (!dataFile.exists()) {
            throw new IOException("No saved data found for " + uuid);
        }

        NbtCompound rootTag = readNbtFile(dataFile);
        return parsePlayerData(rootTag, uuid, dataFile);
    }

    private static NbtCompound readNbtFile(File file) throws IOException {
        // The root must be a compound; any other root type fails the cast with a
        // ClassCastException. The root's name is read and discarded by readTag.
        try (DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            return (NbtCompound) readTag(dis);
        }
    }

    private static NbtTag readTag(DataInputStream dis) throws IOException {
        // Reads the type byte. Unless the tag is End, it then reads a big-endian short length and
        // that many name bytes, only to advance the stream past the name.
        int type = dis.readUnsignedByte();

        if (type != 0) {
            short nameLength = dis.readShort();
            byte[] nameBytes = new byte[nameLength];
            dis.readFully(nameBytes);
        }

        return readTagPayload(dis, type);
    }

    /**
     * Reads payloads only; names have already been consumed by the caller. All multi-byte numbers
     * and length prefixes are big-endian, as DataInputStream reads them.
     */
    private static NbtTag readTagPayload(DataInputStream dis, int type) throws IOException {
        switch (type) {
            case 0: return new NbtEnd();
            case 1: return new NbtByte(dis.readByte());
            case 2: return new NbtShort(dis.readShort());
            case 3: return new NbtInt(dis.readInt());
            case 4: return new NbtLong(dis.readLong());
            case 5: return new NbtFloat(dis.readFloat());
            case 6: return new NbtDouble(dis.readDouble());
            case 7:
                int length = dis.readInt();
                byte[] bytes = new byte[length];
                dis.readFully(bytes);
                return new NbtByteArray(bytes);
            case 8:
                // The short prefix counts UTF-8 bytes, not characters.
                short strLen = dis.readShort();
                byte[] strBytes = new byte[strLen];
                dis.readFully(strBytes);
                return new NbtString(new String(strBytes, StandardCharsets.UTF_8));
            case 9:
                // The list header is an element-type byte followed by an int count. Each element
                // is then read as a bare payload of that type.
                int listType = dis.readUnsignedByte();
                int listSize = dis.readInt();
                List<NbtTag> list = new ArrayList<>(listSize);
                for (int i = 0; i < listSize; i++) {
                    list.add(readTagPayload(dis, listType));
                }
                return new NbtList(list, listType);
            // Each child is a type byte, a UTF-8 name and a payload, and the loop stops at the
            // first type-0 byte. If a name appears twice, put keeps the later value.
            case 10:
                NbtCompound compound = new NbtCompound();
                while (true) {
                    int childType = dis.readUnsignedByte();
                    if (childType == 0) break;
                    short childNameLen = dis.readShort();
                    byte[] childNameBytes = new byte[childNameLen];
                    dis.readFully(childNameBytes);
                    String childName = new String(childNameBytes, StandardCharsets.UTF_8);
                    compound.put(childName, readTagPayload(dis, childType));
                }
                return compound;
            case 11:
                int intArrLen = dis.readInt();
                int[] ints = new int[intArrLen];
                for (int i = 0; i < intArrLen; i++) ints[i] = dis.readInt();
                return new NbtIntArray(ints);
            case 12:
                int longArrLen = dis.readInt();
                long[] longs = new long[longArrLen];
                for (int i = 0; i < longArrLen; i++) longs[i] = dis.readLong();
                return new NbtLongArray(longs);
            default:
                throw new IOException("Unknown NBT tag type: " + type);
        }
    }

    private static void writeNbtFile(File file, NbtCompound root) throws IOException {
        // Writes the root with an empty name. Closing the stream through try-with-resources
        // finishes the gzip trailer, so the file is complete only after the block exits.
        try (DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            writeTag(dos, root, "");
        }
    }

    /**
     * Mirrors readTag: it writes the type byte and stops there for End. Otherwise it writes the
     * name's byte length and bytes, then the payload. A null name is written as zero-length.
     */
    private static void writeTag(DataOutputStream dos, NbtTag tag, String name) throws IOException {
        dos.writeByte(tag.getTypeId());
        if (tag.getTypeId() == 0) return;

        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        dos.writeShort(nameBytes.length);
        dos.write(nameBytes);
        writeTagPayload(dos, tag);
    }

    /**
     * End (0) and unrecognised ids write no payload bytes.
     */
    private static void writeTagPayload(DataOutputStream dos, NbtTag tag) throws IOException {
        switch (tag.getTypeId()) {
            case 1: dos.writeByte(((NbtByte) tag).getValue()); break;
            case 2: dos.writeShort(((NbtShort) tag).getValue()); break;
            case 3: dos.writeInt(((NbtInt) tag).getValue()); break;
            case 4: dos.writeLong(((NbtLong) tag).getValue()); break;
            case 5: dos.writeFloat(((NbtFloat) tag).getValue()); break;
            case 6: dos.writeDouble(((NbtDouble) tag).getValue()); break;
            case 7:
                byte[] bytes = ((NbtByteArray) tag).getValue();
                dos.writeInt(bytes.length); dos.write(bytes); break;
            case 8:
                byte[] strBytes = ((NbtString) tag).getValue().getBytes(StandardCharsets.UTF_8);
                dos.writeShort(strBytes.length); dos.write(strBytes); break;
            case 9:
                NbtList list = (NbtList) tag;
                // Writes the element type and count header that readTagPayload expects before the
                // elements.
                dos.writeByte(list.getElementType());
                dos.writeInt(list.size());
                for (NbtTag item : list.getValue()) {
                    writeTagPayload(dos, item);
                }
                break;
            case 10:
                NbtCompound compound = (NbtCompound) tag;
                for (Map.Entry<String, NbtTag> entry : compound.getAll().entrySet()) {
                    writeTag(dos, entry.getValue(), entry.getKey());
                }
                // This terminating 0 byte is what stops the reading loop in readTagPayload;
                // without it, the next bytes would be read as further children.
                dos.writeByte(0);
                break;
            case 11:
                int[] ints = ((NbtIntArray) tag).getValue();
                dos.writeInt(ints.length);
                for (int i : ints) dos.writeInt(i);
                break;
            case 12:
                long[] longs = ((NbtLongArray) tag).getValue();
                dos.writeInt(longs.length);
                for (long l : longs) dos.writeLong(l);
                break;
            default:
                break;
        }
    }

    /**
     * If "Inventory" or "EnderItems" is missing or is not a list, the arrays stay empty at 41 and
     * 27 slots. The root tree is passed through untouched as rawNbt.
     */
    private static OfflinePlayerData parsePlayerData(NbtCompound rootTag, UUID uuid, File sourceFile) {
        String playerName = rootTag.contains("PlayerName", 8)
                ? ((NbtString) rootTag.get("PlayerName")).getValue() : "unknown";

        ItemStack[] inventory = new ItemStack[41];
        if (rootTag.contains("Inventory", 9)) {
            NbtList inventoryList = (NbtList) rootTag.get("Inventory");
            inventory = parseInventoryList(inventoryList, 41);
        }

        ItemStack[] enderChest = new ItemStack[27];
        if (rootTag.contains("EnderItems", 9)) {
            NbtList enderItemsList = (NbtList) rootTag.get("EnderItems");
            enderChest = parseInventoryList(enderItemsList, 27);
        }

        return new OfflinePlayerData(uuid, playerName, inventory, enderChest, rootTag, sourceFile);
    }

    private static ItemStack[] parseInventoryList(NbtList items, int size) {
        ItemStack[] result = new ItemStack[size];
        if (items == null) return result;

        // Each entry is cast to a compound with a byte "Slot". If two entries share a slot, the
        // later one wins.
        for (NbtTag tag : items.getValue()) {
            NbtCompound itemTag = (NbtCompound) tag;
            // The slot byte is masked to 0..255. Armour slots 100-103 become 36-39 and the off hand's
            // stored -106 (150) becomes 40; any slot not below size is skipped.
            int slot = ((NbtByte) itemTag.get("Slot")).getValue() & 0xFF;
            if (slot >= 100 && slot <= 103) slot -= 64;
            if (slot == 150) slot = 40;
            // In the 27-slot ender chest, remapped armour values 36-39 and 40 are at least 27, so
            // they are skipped.
            if (slot >= 0 && slot < size) {
                result[slot] = nbtToBukkitItemStack(itemTag);
            }
        }
        return result;
    }

    /**
     * Resolves the string "id" to a NamespacedKey and then to a Material. The count comes from an
     * int "count" or an unsigned byte "Count"; for example, a Count byte of -1 gives 255.
     */
    private static ItemStack nbtToBukkitItemStack(NbtCompound itemTag) {
        ItemStack item = null;
        try {
            // An entry without an id becomes AIR, and savePlayerData leaves AIR slots out, so such
            // an entry is not written back.
            if (!itemTag.contains("id", 8)) return new ItemStack(Material.AIR);

            String id = ((NbtString) itemTag.get("id")).getValue();
            int count = 1;
            if (itemTag.contains("count", 3)) count = ((NbtInt) itemTag.get("count")).getValue();
            else if (itemTag.contains("Count", 1)) count = ((NbtByte) itemTag.get("Count")).getValue() & 0xFF;

            NamespacedKey key = NamespacedKey.fromString(id);
            if (key == null) return new ItemStack(Material.AIR);

            // The registry lookup comes first; Material.matchMaterial is tried on the raw id
            // string if it fails.
            Material material = Registry.MATERIAL.get(key);
            if (material == null) material = Material.matchMaterial(id);
            if (material == null || material.isAir()) return new ItemStack(Material.AIR);

            // A count of 0 or below becomes a stack of 1.
            item = new ItemStack(material, Math.max(1, count));
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Both formats are applied when present. The legacy "tag" compound is parsed
                // second, so its name and lore replace those taken from "components".
                if (itemTag.contains("components", 10)) {
                    NbtCompound componentsData = (NbtCompound) itemTag.get("components");
                    parseComponents(meta, componentsData);
                }
                if (itemTag.contains("tag", 10)) {
                    NbtCompound tagData = (NbtCompound) itemTag.get("tag");
                    parseItemTag(meta, tagData);
                }
                // getItemMeta hands out a separate meta object, so changes take effect only once
                // it is set back on the item.
                item.setItemMeta(meta);
            }

            return item;
        } catch (Exception e) {
            // Data of an unexpected type leaves the item without its meta, and savePlayerData writes
            // its stored tag back.
            return item != null ? item : new ItemStack(Material.AIR);
        }
    }

    /**
     * Reads the legacy "tag" layout. Display strings pass through extractTextFromJson and then
     * legacy section-code deserialization. An enchantment entry missing "id" or "lvl", or storing
     * them with other types, throws; the exception reaches the catch in nbtToBukkitItemStack.
     */
    private static void parseItemTag(ItemMeta meta, NbtCompound tagData) {
        if (tagData.contains("display", 10)) {
            NbtCompound display = (NbtCompound) tagData.get("display");
            if (display.contains("Name", 8)) {
                String name = ((NbtString) display.get("Name")).getValue();
                try {
                    // If the name cannot be turned into a component, the display name is left
                    // unset.
                    meta.displayName(LegacyComponentSerializer.legacySection().deserialize(extractTextFromJson(name)));
                } catch (Exception ignored) {}
            }
            if (display.contains("Lore", 9)) {
                NbtList loreList = (NbtList) display.get("Lore");
                List<Component> lore = new ArrayList<>();
                for (NbtTag line : loreList.getValue()) {
                    try {
                        lore.add(LegacyComponentSerializer.legacySection().deserialize(extractTextFromJson(((NbtString) line).getValue())));
                    } catch (Exception ignored) {}
                }
                // Lore is set even when every line failed, which leaves an empty lore list.
                meta.lore(lore);
            }
        }

        if (tagData.contains("Enchantments", 9)) {
            NbtList enchList = (NbtList) tagData.get("Enchantments");
            for (NbtTag enchTag : enchList.getValue()) {
                NbtCompound ench = (NbtCompound) enchTag;
                String enchId = ((NbtString) ench.get("id")).getValue();
                short lvl = ((NbtShort) ench.get("lvl")).getValue();
                NamespacedKey key = NamespacedKey.fromString(enchId);
                if (key != null) {
                    org.bukkit.enchantments.Enchantment enchType = Registry.ENCHANTMENT.get(key);
                    // Unknown enchantment keys are skipped. Passing true lets levels above the
                    // normal maximum through.
                    if (enchType != null) meta.addEnchant(enchType, lvl, true);
                }
            }
        }
    }

    /**
     * Reads the data-component layout: "minecraft:custom_name" and "minecraft:lore" hold JSON
     * strings, and "minecraft:enchantments" holds a "levels" compound.
     */
    private static void parseComponents(ItemMeta meta, NbtCompound components) {
        if (components.contains("minecraft:custom_name", 8)) {
            String jsonName = ((NbtString) components.get("minecraft:custom_name")).getValue();
            String plainName = extractTextFromJson(jsonName);
            // A null or empty extracted name leaves the display name unset.
            if (plainName != null && !plainName.isEmpty()) {
                try {
                    meta.displayName(LegacyComponentSerializer.legacySection().deserialize(plainName));
                } catch (Exception ignored) {}
            }
        }

        if (components.contains("minecraft:lore", 9)) {
            NbtList loreList = (NbtList) components.get("minecraft:lore");
            List<Component> lore = new ArrayList<>();
            for (NbtTag lineTag : loreList.getValue()) {
                try {
                    String jsonLine = ((NbtString) lineTag).getValue();
                    String plainLine = extractTextFromJson(jsonLine);
                    if (plainLine != null) lore.add(LegacyComponentSerializer.legacySection().deserialize(plainLine));
                } catch (Exception ignored) {}
            }
            meta.lore(lore);
        }

        if (components.contains("minecraft:enchantments", 10)) {
            NbtCompound enchComponent = (NbtCompound) components.get("minecraft:enchantments");
            if (enchComponent.contains("levels", 10)) {
                // Each key is an enchantment id and each value an int level. A level stored as
                // another type fails the cast, and the exception reaches the caller's catch.
                NbtCompound levels = (NbtCompound) enchComponent.get("levels");
                for (Map.Entry<String, NbtTag> entry : levels.getAll().entrySet()) {
                    NamespacedKey key = NamespacedKey.fromString(entry.getKey());
                    if (key != null) {
                        org.bukkit.enchantments.Enchantment enchType = Registry.ENCHANTMENT.get(key);
                        if (enchType != null) {
                            int lvl = ((NbtInt) entry.getValue()).getValue();
                            meta.addEnchant(enchType, lvl, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first "text":" (8 characters, hence the +8) and copies characters up to the next
     * unescaped quote. A backslash is dropped and the character after it is kept, so
     * {"text":"A\"B"} gives A"B. A string without that key, such as Sword, is returned unchanged.
     * Null or empty input returns null.
     */
    private static String extractTextFromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            int textIdx = json.indexOf("\"text\":\"");
            if (textIdx >= 0) {
                int start = textIdx + 8;
                StringBuilder sb = new StringBuilder();
                boolean escaped = false;
                for (int i = start; i < json.length(); i++) {
                    char c = json.charAt(i);
                    if (escaped) { sb.append(c); escaped = false; }
                    else if (c == '\\') { escaped = true; }
                    else if (c == '"') break;
                    else sb.append(c);
                }
                return sb.toString();
            }
            return json;
        } catch (Exception e) {
            return json;
        }
    }

    private static NbtCompound bukkitToNbtTag(ItemStack bukkitItem, int slot, Map<NbtCompound, ItemStack> originals) {
        // An item like one as read whose count is not all written yet starts from that item's tag,
        // so it keeps what this class does not read: durability, contents, custom data.
        NbtCompound kept = null;
        // Picks the first original with a remaining amount above 0 that isSimilar, which ignores
        // amount, and subtracts what is being written. For example, a 64 stack read once and saved
        // as 32 + 32: the first takes it to 32, the second to 0, and a third similar stack finds
        // no match and gets a fresh tag.
        for (Map.Entry<NbtCompound, ItemStack> original : originals.entrySet()) {
            ItemStack read = original.getValue();
            if (read.getAmount() > 0 && read.isSimilar(bukkitItem)) {
                read.setAmount(read.getAmount() - bukkitItem.getAmount());
                kept = original.getKey();
                break;
            }
        }
        // The matched tag is copied so setting Slot, id and count here does not alter rawNbt or
        // the originals map.
        NbtCompound tag = kept != null ? kept.copy() : new NbtCompound();
        // The slot is stored as a byte: armour 36-39 as 100-103 and the off hand 40 as -106, as
        // the server keeps them.
        tag.putByte("Slot", (byte) (slot == 40 ? -106 : slot >= 36 ? slot + 64 : slot));
        // The id is always the material's namespaced key, and the count is always written as an
        // int "count".
        tag.putString("id", bukkitItem.getType().getKey().toString());
        tag.putInt("count", bukkitItem.getAmount());

        // Meta is converted only for items with no matched original. Editing an item's meta makes
        // isSimilar fail, so edited items take this branch, while matched items keep their copied
        // tag as it was.
        if (bukkitItem.hasItemMeta() && kept == null) {
            ItemMeta meta = bukkitItem.getItemMeta();
            NbtCompound components = new NbtCompound();

            if (meta.hasDisplayName()) {
                // Plain-text serialization drops colours and formatting. The text is wrapped as
                // {"text":"..."}, the shape extractTextFromJson reads back.
                String name = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
                components.putString("minecraft:custom_name", "{\"text\":\"" + escapeJsonString(name) + "\"}");
            }

            if (meta.hasLore() && meta.lore() != null && !meta.lore().isEmpty()) {
                NbtList loreList = new NbtList(new ArrayList<>(), 8); // 8 = string type
                for (Component line : meta.lore()) {
                    String lineText = PlainTextComponentSerializer.plainText().serialize(line);
                    loreList.add(new NbtString("{\"text\":\"" + escapeJsonString(lineText) + "\"}"));
                }
                components.put("minecraft:lore", loreList);
            }

            if (meta.hasEnchants() && !meta.getEnchants().isEmpty()) {
                NbtCompound enchantmentsComponent = new NbtCompound();
                NbtCompound levels = new NbtCompound();
                for (Map.Entry<org.bukkit.enchantments.Enchantment, Integer> ench : meta.getEnchants().entrySet()) {
                    // Keys such as "minecraft:sharpness" map to int levels, the same shape
                    // parseComponents reads from "levels".
                    levels.putInt(ench.getKey().getKey().toString(), ench.getValue());
                }
                enchantmentsComponent.put("levels", levels);
                components.put("minecraft:enchantments", enchantmentsComponent);
            }

            // Damage is written only when the meta reports some damage.
            if (meta instanceof Damageable damageable && damageable.hasDamage()) {
                components.putInt("minecraft:damage", damageable.getDamage());
            }

            // The "components" compound is added only when at least one of name, lore,
            // enchantments or damage was written.
            if (!components.getAll().isEmpty()) {
                tag.put("components", components);
            }
        }
        return tag;
    }

    private static String escapeJsonString(String input) {
        // Backslashes are escaped first so the backslashes added for quotes and control characters
        // are not doubled again. For example, a"b becomes a\"b.
        return input.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * The target path comes from data.sourceFile. The uuid is used only to name the .bak and .tmp
     * files and in messages.
     */
    public static void savePlayerData(UUID uuid, OfflinePlayerData data) throws IOException {
        File playerDataDir = data.sourceFile.getParentFile();
        File dataFile = data.sourceFile;

        if (!dataFile.exists()) {
            throw new IOException("No saved data found for " + uuid);
        }

        // Starts from a copy of the tree as read, so every other root tag is written back
        // unchanged.
        NbtCompound rootTag = data.rawNbt.copy();

        // Each item's tag with the item as read, parsed once; its amount is the count still to be
        // written. See bukkitToNbtTag.
        Map<NbtCompound, ItemStack> originals = new LinkedHashMap<>();
        // Originals are gathered from both lists, so an item moved between inventory and ender
        // chest still finds its tag.
        for (String list : new String[] {"Inventory", "EnderItems"}) {
            if (!data.rawNbt.contains(list, 9)) continue;
            for (NbtTag item : ((NbtList) data.rawNbt.get(list)).getValue()) {
                // Map keys are the read compounds themselves. NbtCompound does not override equals
                // or hashCode, so each entry is kept separately even when two tags are alike.
                originals.put((NbtCompound) item, nbtToBukkitItemStack((NbtCompound) item));
            }
        }

        // Only non-null, non-AIR slots are written, each tagged with its array index, and the
        // result replaces the old list entirely.
        NbtList inventoryItems = new NbtList(new ArrayList<>(), 10);
        for (int i = 0; i < data.inventory.length; i++) {
            if (data.inventory[i] != null && data.inventory[i].getType() != Material.AIR) {
                inventoryItems.add(bukkitToNbtTag(data.inventory[i], i, originals));
            }
        }
        // Putting over the existing key keeps "Inventory" at its original position in the root.
        rootTag.put("Inventory", inventoryItems);

        NbtList enderItems = new NbtList(new ArrayList<>(), 10);
        for (int i = 0; i < data.enderChest.length; i++) {
            if (data.enderChest[i] != null && data.enderChest[i].getType() != Material.AIR) {
                enderItems.add(bukkitToNbtTag(data.enderChest[i], i, originals));
            }
        }
        rootTag.put("EnderItems", enderItems);

        // Any old backup is deleted and the current file is renamed to .bak. Failures here are
        // only logged, and the write still goes ahead.
        File backupFile = new File(playerDataDir, uuid.toString() + ".dat.bak");
        if (backupFile.exists()) {
            if (!backupFile.delete()) {
                FortressCore.getInstance().getLogger().warning("Could not delete old backup file for " + uuid);
            }
        }
        if (!dataFile.renameTo(backupFile)) {
            FortressCore.getInstance().getLogger().warning("Could not create backup for " + uuid + ".dat");
        }

        // Writing to .tmp and renaming means a failed write leaves no partial file under the .dat
        // name.
        File tempFile = new File(playerDataDir, uuid.toString() + ".dat.tmp");
        try {
            writeNbtFile(tempFile, rootTag);
            if (tempFile.exists()) {
                if (!tempFile.renameTo(dataFile)) {
                    throw new IOException("Failed to replace player data file after write");
                }
            }
        } catch (IOException e) {
            // On failure, the temp file is removed and the backup is renamed back to the data file
            // before the exception is rethrown.
            if (tempFile.exists()) tempFile.delete();
            if (backupFile.exists()) backupFile.renameTo(dataFile);
            throw e;
        }
    }

    public static boolean hasPlayerData(UUID uuid) {
        // True only if one of the searched locations holds the file; the fallback path that
        // getPlayerDataFile builds exists only if the file is already there.
        return getPlayerDataFile(uuid).exists();
    }

    /**
     * Checks whether saved player data exists for the player with the given name.
     */
    public static boolean hasPlayerDataByName(String playerName) {
        UUID uuid = resolveUUID(playerName);
        // A name that cannot be resolved counts as having no data.
        if (uuid == null) return false;
        return hasPlayerData(uuid);
    }

    /**
     * Tries, in order, the exact online name, the plugin's YAML record, a scan of world .dat
     * files, usercache.json and Bukkit's offline lookup, and returns the first hit. The last two
     * are accepted only when a data file exists; null means nothing matched.
     */
    public static UUID resolveUUID(String playerName) {
        // 1. Try online player first
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) return online.getUniqueId();

        // 2. Plugin's own per-player YAML record
        File pluginDataFolder = FortressCore.getInstance().getDataFolder();
        // The YAML file is looked up by the lower-cased name. The "uuid" key wins; otherwise the
        // last entry of "uuid_history" is used. Malformed UUIDs are swallowed and the search moves
        // on.
        File playerDataFile = new File(pluginDataFolder, "playerdata/" + playerName.toLowerCase() + ".yml");
        if (playerDataFile.exists()) {
            try {
                org.bukkit.configuration.file.YamlConfiguration yml =
                        org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(playerDataFile);
                String uuidStr = yml.getString("uuid");
                if (uuidStr != null && !uuidStr.isEmpty()) {
                    return UUID.fromString(uuidStr);
                }
                List<String> history = yml.getStringList("uuid_history");
                if (!history.isEmpty()) return UUID.fromString(history.get(history.size() - 1));
            } catch (Exception ignored) {}
        }

        // 3. Search world playerdata folders for .dat files (each file = one UUID)
        //    and match by the PlayerName tag or bukkit.lastKnownName
        String[] subdirCandidates = {"playerdata", "players/data", "players"};
        // Folders come from loaded worlds first, then from every subdirectory of the world
        // container, so a loaded world's folders can appear twice.
        List<File> datDirs = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (String sub : subdirCandidates) {
                File d = new File(world.getWorldFolder(), sub);
                if (d.isDirectory()) datDirs.add(d);
            }
        }
        File worldContainer = Bukkit.getWorldContainer();
        if (worldContainer != null && worldContainer.isDirectory()) {
            File[] worldDirs = worldContainer.listFiles(File::isDirectory);
            if (worldDirs != null) {
                for (File worldDir : worldDirs) {
                    for (String sub : subdirCandidates) {
                        File d = new File(worldDir, sub);
                        if (d.isDirectory()) datDirs.add(d);
                    }
                }
            }
        }

        for (File playerDataDir : datDirs) {
            // Only files whose names end in ".dat" are scanned, so .tmp files are not read.
            File[] datFiles = playerDataDir.listFiles((dir, name) -> name.endsWith(".dat") && !name.endsWith(".dat.bak"));
            if (datFiles == null) continue;
            for (File dat : datFiles) {
                try {
                    // Removing ".dat" should leave the UUID. A file name that is not a UUID throws
                    // and is skipped by the catch.
                    String fname = dat.getName().replace(".dat", "");
                    UUID candidate = UUID.fromString(fname);
                    // Quick name check from NBT root
                    NbtCompound root = readNbtFileOrNull(dat);
                    if (root != null && root.contains("PlayerName", 8)) {
                        String storedName = ((NbtString) root.get("PlayerName")).getValue();
                        // Names are compared case-insensitively, matching the lower-cased YAML
                        // lookup above.
                        if (storedName.equalsIgnoreCase(playerName)) return candidate;
                    }
                    // Also check bukkit.lastKnownName
                    if (root != null && root.contains("bukkit", 10)) {
                        NbtCompound bukkit = (NbtCompound) root.get("bukkit");
                        if (bukkit != null && bukkit.contains("lastKnownName", 8)) {
                            String storedName = ((NbtString) bukkit.get("lastKnownName")).getValue();
                            if (storedName.equalsIgnoreCase(playerName)) return candidate;
                        }
                    }
                } catch (Exception ignored) {}
            }
        }

        // 4. Bukkit usercache.json — only trust it if the UUID also has player.dat on disk
        File usercache = new File("usercache.json");
        if (usercache.exists()) {
            try {
                String content = new String(java.nio.file.Files.readAllBytes(usercache.toPath()), StandardCharsets.UTF_8);
                String searchName = "\"name\":\"" + playerName + "\"";
                // The name is matched case-insensitively, and the first "uuid" value after that
                // match is taken. The +8 skips "uuid":" to the start of the value.
                int nameIdx = content.toLowerCase().indexOf(searchName.toLowerCase());
                if (nameIdx >= 0) {
                    int uuidIdx = content.indexOf("\"uuid\":\"", nameIdx);
                    if (uuidIdx >= 0) {
                        int start = uuidIdx + 8;
                        int end = content.indexOf("\"", start);
                        if (end > start) {
                            UUID cached = UUID.fromString(content.substring(start, end));
                            // Only trust it if we can actually find their player data
                            if (hasPlayerData(cached)) return cached;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // 5. Last resort: Bukkit's offline player lookup, only if its data exists on disk;
        //    otherwise return null and let the caller handle it
        org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        UUID fallback = offlinePlayer.getUniqueId();
        // The UUID Bukkit returns for the name is used only if a data file for it is found.
        if (hasPlayerData(fallback)) return fallback;

        return null;
    }

    // Reads an NBT file, returning null on any failure
    private static NbtCompound readNbtFileOrNull(File file) {
        try { return readNbtFile(file); } catch (Exception e) { return null; }
    }

    /**
     * Search order is loaded worlds, then world-container subdirectories, then the working
     * directory, with "playerdata", "players/data" and "players" tried under each. It never
     * returns null. When nothing is found, get(0) needs at least one loaded world.
     */
    public static File getPlayerDataFile(UUID uuid) {
        // The player data filename is the UUID itself, not the name.
        String filename = uuid.toString() + ".dat";

        // Sub-folders checked for player data files
        String[] candidates = {"playerdata", "players/data", "players"};

        // Search every loaded world directory first
        for (World world : Bukkit.getWorlds()) {
            for (String sub : candidates) {
                File f = new File(world.getWorldFolder(), sub + "/" + filename);
                if (f.exists()) return f;
            }
        }

        // Then search every directory in the world container
        File worldContainer = Bukkit.getWorldContainer();
        if (worldContainer != null && worldContainer.isDirectory()) {
            File[] worldDirs = worldContainer.listFiles(File::isDirectory);
            if (worldDirs != null) {
                for (File worldDir : worldDirs) {
                    for (String sub : candidates) {
                        File f = new File(worldDir, sub + "/" + filename);
                        if (f.exists()) return f;
                    }
                }
            }
        }

        // Also check relative to the working directory
        for (String sub : candidates) {
            File f = new File(sub + "/" + filename);
            if (f.exists()) return f;
        }

        // Nothing found — return path to create in primary world
        File primary = Bukkit.getWorlds().get(0).getWorldFolder();
        for (String sub : candidates) {
            File subDir = new File(primary, sub);
            if (subDir.isDirectory()) {
                return new File(subDir, filename);
            }
        }
        // Default: <primary world>/playerdata/
        return new File(primary, "playerdata/" + filename);
    }

    /**
     * The head's owner is looked up by name. & colour codes make the name yellow and the status
     * red, and lastSeen is inserted as given.
     */
    public static ItemStack createInfoHead(String playerName, String lastSeen) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(playerName));
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize("&e" + playerName));
            meta.lore(List.of(
                    LegacyComponentSerializer.legacyAmpersand().deserialize("&7Status: &cOffline"),
                    LegacyComponentSerializer.legacyAmpersand().deserialize("&7Last seen: &f" + lastSeen)
            ));
            head.setItemMeta(meta);
        }
        return head;
    }

    /**
     * The item is labelled only by its material, name and lore; it carries no other marker.
     */
    public static ItemStack createEnderChestButton() {
        ItemStack button = new ItemStack(Material.ENDER_CHEST);
        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize("&dView Ender Chest"));
            meta.lore(List.of(LegacyComponentSerializer.legacyAmpersand().deserialize("&7Click to switch to ender chest view")));
            button.setItemMeta(meta);
        }
        return button;
    }

    public static ItemStack createBackButton() {
        ItemStack button = new ItemStack(Material.ARROW);
        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize("&aReturn to Inventory"));
            meta.lore(List.of(LegacyComponentSerializer.legacyAmpersand().deserialize("&7Click to return to the main inventory view")));
            button.setItemMeta(meta);
        }
        return button;
    }

    public static ItemStack createFillerItem() {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            // A single-space name makes the pane show a blank name when hovered.
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(" "));
            glass.setItemMeta(meta);
        }
        return glass;
    }
}
