/*
 * Covers the item commands (hat, more, repair, skull, trash and enchant), the x-ray vein test and
 * nicknames. Each is checked through show output, direct reads of item meta and world blocks, and
 * saved files. The vein tests put Bob at 0, -30, 0; ores() finds the spawned gold ore around him,
 * and at() turns each block into the "x y z" a break line takes.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Item utilities, enchant, the x-ray vein test, nicknames: Alice is an owner, Bob a member. */
class ItemToolsTest extends PluginTest {

    @BeforeEach
    void players() {
        ownerAndMembers("Bob");
    }

    /** The ore blocks within 24 blocks of (0, -30, 0), where Bob stands for the vein tests. */
    private static List<Block> ores() {
        World w = Bukkit.getWorld("world");
        List<Block> out = new ArrayList<>();
        // The box reaches 24 blocks every way from Bob, so y runs from -54 to -6 (-30 ± 24). Every
        // GOLD_ORE inside it is counted as part of the spawned vein.
        for (int x = -24; x <= 24; x++)
            for (int y = -54; y <= -6; y++)
                for (int z = -24; z <= 24; z++)
                    if (w.getBlockAt(x, y, z).getType() == Material.GOLD_ORE) out.add(w.getBlockAt(x, y, z));
        return out;
    }

    private static String at(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    @Test
    void hatMoreRepairSkullAndTrash() {
        // /hat moves the helmet from slot 0 into armour slot 39, and the stone later lands in slot
        // 0, where /more fills it to 64. The sword then takes slot 1.
        run("give Alice DIAMOND_HELMET", "Alice /hat", "give Alice STONE 5", "Alice /more", "give Alice DIAMOND_SWORD");
        ItemStack sword = Bukkit.getPlayerExact("Alice").getInventory().getItem(1);
        Damageable meta = (Damageable) sword.getItemMeta();
        // Damage 200 is set through the API so /repair has something to reset, checked below as 0.
        meta.setDamage(200);
        sword.setItemMeta(meta);
        has(run("show Alice"), "0=STONE x64", "1=DIAMOND_SWORD x1 {damage=200}", "39=DIAMOND_HELMET");
        has(run("Alice hold 1", "Alice /repair", "Alice /skull Bob", "Alice /trash", "show Alice"),
                "Your held item has been repaired", "PLAYER_HEAD x1 {name=\"Bob's Head\" owner=Bob}",
                "open inventory \"Trash Bin\" (27 slots)");
        assertEquals(0, ((Damageable) Bukkit.getPlayerExact("Alice").getInventory().getItem(1).getItemMeta()).getDamage());
        // Slot 0 holds stone, which cannot be repaired, and slot 8 is empty, so /hat is refused
        // there.
        has(run("Alice close", "Alice hold 0", "Alice /repair", "Alice hold 8", "Alice /hat", "Alice /repair Nobody", "Bob /hat"),
                "That item cannot be repaired", "You must be holding an item", "Player Nobody is not online",
                "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void enchantAddListAndRemove() {
        run("give Alice DIAMOND_SWORD", "give Bob DIAMOND_PICKAXE");
        // "u" resolves to unbreaking. The eff request at 300 is over the 255 cap and is refused,
        // so the efficiency on Bob's pickaxe comes only from the fourth line.
        has(run("Alice /enchant sharpness 5", "Alice /enc u 3", "Alice /enchantitem eff 300 Bob", "Alice /enchant efficiency 4 Bob"),
                "Applied sharpness 5 to Alice's diamond_sword", "Maximum enchantment level is 255",
                "[Bob] [FortressCore] [Enchant] Your diamond_pickaxe has been enchanted with efficiency 4");
        has(run("show Alice", "show Bob"), "{enchants=[sharpness 5, unbreaking 3]}", "{enchants=[efficiency 4]}");
        // The second removal finds nothing to remove.
        has(run("Alice /enchant remove sharpness", "Alice /enchant remove sharpness", "show Alice"),
                "Removed sharpness from Alice's held item", "Item does not have sharpness", "{enchants=[unbreaking 3]}");
        // Page 99 is past the end and is shown as the last page, 5 of 5.
        has(run("console enchant list 99"), "Enchantments (page 5/5)");
        has(run("Alice /enchant bogus 1", "Alice /enchant sharpness 0", "console enchant sharpness 1", "Bob /enchant list"),
                "Unknown enchantment: bogus", "Level must be at least 1", "Console must specify a target player",
                "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void minedTestVeinAlertsStaffOnly() throws Exception {
        run("Bob tp 0 -30 0");
        has(run("Alice /veintest Bob gold 2"), "Spawned 2 gold_ore blocks near Bob");
        List<Block> vein = ores();
        assertEquals(2, vein.size());
        String first = run("Bob break " + at(vein.get(0)), "Alice /spawnvein list");
        assertFalse(first.contains("XRAY"), first);
        has(first, "- Bob | ore: gold_ore | mined: 1/2");
        // The second break completes the two-block vein. Alice gets the alert, the list is then
        // empty, and the audit log records XRAY_ALERT, while Bob sees no alert line.
        String alert = run("Bob break " + at(vein.get(1)), "Alice /spawnvein list", "wait 1");
        has(alert, "[Alice] [XRAY ALERT] Bob mined the entire test vein!", "Amount: 2", "No active vein tests");
        assertFalse(alert.contains("[Bob] [XRAY"), alert);
        assertTrue(Files.readString(dataFile("logs/audit-log.yml").toPath()).contains("XRAY_ALERT"));
    }

    @Test
    void cancelledVeinIsRestoredAndMistakesAreTold() {
        run("Bob tp 0 -30 0", "Alice /xraytest Bob gold 3");
        List<Block> vein = ores();
        assertEquals(3, vein.size());
        // A second test on Bob is refused while one is active. Cancelling restores the three
        // blocks, which the loop then checks read as DEEPSLATE, and a second cancel finds nothing.
        has(run("Alice /spawnvein Bob gold", "Alice /spawnvein cancel Bob", "Alice /spawnvein cancel Bob"),
                "already an active vein test for Bob", "Cancelled and restored 3 blocks for Bob", "No active vein test for Bob");
        for (Block b : vein) assertEquals(Material.DEEPSLATE, b.getType());
        // 65 is one over the 1–64 range. After Bob moves up to y 64, no hidden location is found
        // for the diamond vein.
        has(run("Alice /spawnvein Nobody gold", "Alice /spawnvein Bob banana", "Alice /spawnvein Bob gold 65",
                "Bob tp 0 64 0", "Alice /spawnvein Bob diamond", "Bob /spawnvein list"),
                "Player not found", "Unknown ore: banana", "Amount must be between 1 and 64",
                "Could not find a valid hidden location", "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void nicknamesSetShownListedAndRemoved() throws Exception {
        run("Alice /nick Captain", "Alice /nick Bob Bobby", "wait 1");
        // The display name joins the role prefix with the nickname, and chat shows the nickname
        // alone.
        has(run("show Alice", "show Bob", "Bob hi all", "Alice /nick list"), "display name \"[Owner] Captain\"",
                "list name \"[Member] Bobby", "[Alice] [Member] Bobby: hi all", "Alice → Captain", "Bob → Bobby");
        assertTrue(Files.readString(dataFile("playerdata/alice.yml").toPath()).contains("nickname: Captain"));
        // The refusals in turn: three letters is the minimum, "Bob" is another player's username,
        // "Captain" is already Alice's nickname, "@" and "!" are invalid characters, and Bob lacks
        // the node.
        has(run("Alice /nick ab", "Alice /nick Bob", "Alice /nick Bob Captain", "Alice /nick b@d!", "Bob /nick Robert"),
                "at least 3 characters", "another player's real username", "already taken by another player",
                "invalid characters", "[Bob] [FortressCore] You don't have permission");
        // "off" removes Bob's nickname and leaves Alice's entry in the list.
        run("Alice /nick Bob off", "wait 1");
        has(run("show Bob", "Alice /nick list"), "display name \"[Member] Bob\"", "Alice → Captain");
    }
}
