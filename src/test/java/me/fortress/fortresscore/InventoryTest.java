/*
 * Drives inventory viewing and editing through scripted click, drag and close lines. It covers
 * live views of an online player's inventory and ender chest, the offline editor that loads a
 * player who has quit and writes changes back on close, and clearing inventories now or at the
 * next join. Slot numbers in click lines are raw view slots: the opened inventory comes first,
 * then the viewer's 27 main slots, then their hotbar.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Inventory views, the offline editor, clear inventory: Alice is an owner, Bob a member. */
class InventoryTest extends PluginTest {

    @BeforeEach
    void players() {
        ownerAndMembers("Bob");
    }

    @Test
    void invseeAndEnderChestOfOnlinePlayers() {
        run("give Bob DIAMOND 5");
        has(run("Alice /invsee Bob", "show Alice"), "open inventory \"Bob's inventory\" (41 slots): 0=DIAMOND x5");
        // The first click picks up the stack at slot 0 and the second puts it at slot 10; because
        // the view is live, Bob's real inventory changes.
        has(run("Alice click 0", "Alice click 10", "Alice close", "show Bob"), "inventory (held slot 0): 10=DIAMOND x5");
        has(run("Alice /invsee Bob enderchest", "show Alice"), "open inventory \"Ender Chest\" (27 slots)");
        // Raw 54 is past the 27 chest slots and Alice's 27 main slots (27 + 27), which is her
        // first hotbar slot, where the emeralds sit. Clicking 3 puts them into Bob's ender chest.
        run("give Alice EMERALD 2", "Alice close", "Alice /ec Bob", "Alice click 54", "Alice click 3", "Alice close");
        has(run("show Bob"), "ender chest: 3=EMERALD x2");
        has(run("Bob /ec", "show Bob"), "open inventory \"Ender Chest\" (27 slots): 3=EMERALD x2");
        has(run("Bob close", "Alice /invsee", "Alice /invsee Nobody", "Alice /ec Nobody", "Bob /invsee Alice", "Bob /ec Alice"),
                "Usage: /invsee <player> [enderchest]", "Player 'Nobody' has never joined this server.",
                "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void offlineEditorSavesClicksAndDragsOnClose() {
        // In Bob's own ender chest view, raw 55 is his second hotbar slot, which holds the gold
        // ingot, and 26 is the chest's last slot.
        run("give Bob DIAMOND 6", "give Bob GOLD_INGOT", "Bob /ec", "Bob click 55", "Bob click 26", "Bob close", "give Alice EMERALD 4", "quit Bob");
        // The offline inventory is loaded before show, after the wait. Bob's hotbar diamonds
        // appear at editor slot 27, and slot 45 holds an ENDER_CHEST item.
        has(run("Alice /invsee Bob", "wait 1", "show Alice"), "Loading offline inventory for Bob",
                "\"[Offline] Bob's Inventory\" (54 slots): 27=DIAMOND x6,", "45=ENDER_CHEST");
        // The click on 42 is cancelled. The diamonds picked from 27 are dragged over editor slots
        // 2 and 3, which become inventory slots 11 and 12, three each. Clicking 45 switches to
        // Bob's ender chest in a 27-slot view.
        has(run("Alice click 42", "Alice click 27", "Alice drag 2 3", "Alice click 45", "show Alice"),
                "click on slot 42 by Alice cancelled", "\"[Offline] Bob's Ender Chest\" (27 slots): 26=ARROW");
        // Raw 54 is again Alice's first hotbar slot below the 27-slot view, holding her four
        // emeralds, which go to ender slot 5; closing writes the changes back.
        has(run("Alice click 54", "Alice click 5", "Alice close"), "Offline inventory changes saved for Bob.");
        String bob = run("join Bob", "show Bob");
        has(bob, "inventory (held slot 0): 11=DIAMOND x3, 12=DIAMOND x3\n", "ender chest: 5=EMERALD x4, 26=GOLD_INGOT x1\n");
        run("quit Bob");
        // Opening and closing with no clicks saves nothing and says so.
        has(run("Alice /ec Bob", "wait 1", "Alice close"), "Viewed offline inventory of Bob. No changes made.");
    }

    @Test
    void offlineEditKeepsArmourOffHandAndItemData() {
        // In Bob's own view, raw 36 is hotbar slot 0 and raw 5 the head slot, so the helmet ends
        // in armour slot 39; swap puts the shield into the off hand, slot 40.
        run("give Bob DIAMOND_HELMET", "Bob click 36", "Bob click 5", "give Bob SHIELD", "Bob swap", "give Bob IRON_SWORD", "give Alice IRON_PICKAXE");
        // Both held tools get damage 100 through the API, so the edited copy must keep item meta.
        for (String name : new String[] {"Alice", "Bob"}) {
            ItemStack tool = Bukkit.getPlayerExact(name).getInventory().getItem(0);
            Damageable meta = (Damageable) tool.getItemMeta();
            meta.setDamage(100);
            tool.setItemMeta(meta);
        }
        // Editor 27 holds the sword from hotbar 0, and editor 0 maps to inventory 9. Raw 81 is
        // past the 54-slot editor and Alice's 27 main slots, which is her first hotbar slot with
        // the pickaxe; editor 1 maps to inventory 10.
        run("quit Bob", "Alice /invsee Bob", "wait 1", "Alice click 27", "Alice click 0", "Alice click 81", "Alice click 1", "Alice close");
        has(run("join Bob", "show Bob"),
                "inventory (held slot 0): 9=IRON_SWORD x1 {damage=100}, 10=IRON_PICKAXE x1 {damage=100}, 39=DIAMOND_HELMET x1, 40=SHIELD x1\n");
    }

    @Test
    void offlineEditIsDroppedWhenThePlayerComesBack() {
        run("give Bob DIAMOND 6", "quit Bob", "Alice /invsee Bob", "wait 1", "Alice click 27", "Alice click 0");
        // Bob joining while the editor is open voids the edit, so his diamonds stay at slot 0.
        has(run("join Bob", "Alice close"), "Bob came online. Changes were not saved");
        has(run("show Bob"), "inventory (held slot 0): 0=DIAMOND x6\n");
    }

    @Test
    void clearInventoryNowOrAtNextJoin() {
        run("give Bob STONE 10", "give Alice DIRT 3");
        has(run("Alice /clearinv Bob", "Alice /ci", "show Bob", "show Alice"), "[Bob] [FortressCore] Your inventory has been cleared.",
                "Cleared Bob's inventory.", "[Alice] [FortressCore] Your inventory has been cleared.");
        // No slot-0 item appears anywhere in the output, so both shows after the clears reported
        // empty inventories.
        assertFalse(server.output().contains("inventory (held slot 0): 0="));
        run("give Bob STONE 10", "quit Bob");
        // Bob is offline when clearinvent runs, so the clear waits for his join, after which show
        // reports empty.
        has(run("console clearinvent Bob", "Alice /ci Nobody", "console ci", "join Bob", "show Bob", "Bob /ci"),
                "Bob is offline. Their inventory will be cleared when they next join.",
                "Player Nobody has never joined this server.", "Usage: /clearinventory [player]",
                "inventory (held slot 0): empty", "[Bob] [FortressCore] You don't have permission");
    }
}
