package me.fortress.fortresscore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.util.OfflineInventorySession;
import me.fortress.fortresscore.util.OfflineInventoryUtil;
import me.fortress.fortresscore.util.TextUtil;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listens for inventory interactions on offline player inventory GUIs.
 * Handles view switching, click/drag cancellation, and saving on close.
 */
public class OfflineInvseeListener implements Listener {

    private final FortressCore plugin;

    // viewer UUID -> active session
    private final Map<UUID, OfflineInventorySession> openSessions = new ConcurrentHashMap<>();

    public OfflineInvseeListener(FortressCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Register a session when an offline inv view is opened.
     */
    public void registerSession(Player viewer, OfflineInventorySession session) {
        openSessions.put(viewer.getUniqueId(), session);
    }

    /**
     * Remove a session.
     */
    public void unregisterSession(UUID viewerUuid) {
        openSessions.remove(viewerUuid);
    }

    /**
     * Check whether a player has an active offline invsee session.
     */
    public boolean hasSession(UUID viewerUuid) {
        return openSessions.containsKey(viewerUuid);
    }

    /**
     * Get active session for a viewer (null if none).
     */
    public OfflineInventorySession getSession(UUID viewerUuid) {
        return openSessions.get(viewerUuid);
    }

    // ===== EVENT HANDLERS =====

    /**
     * Cancel clicks in the offline GUI's own slots. Allow moving items
     * in open slots while still preventing nav buttons from being taken.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;

        OfflineInventorySession session = openSessions.get(viewer.getUniqueId());
        if (session == null) return;

        // The clicked inventory is null for clicks outside the window.
        if (event.getClickedInventory() == null) return;

        // Mark as modified for ANY item-containing click (including rejected clicks)
        if (event.getCurrentItem() != null && !isNavItem(event.getCurrentItem())) {
            session.getData().markModified();
        }

        // Only protect slots in our top inventory (the offline GUI)
        boolean isTopInventory = event.getClickedInventory().equals(event.getView().getTopInventory());
        // Nav slots exist only in the top GUI, so bottom-inventory clicks skip the slot checks.
        if (!isTopInventory) return; // Clicking bottom inventory (player's own hotbar) — always allow

        int slot = event.getSlot();

        if (session.isEnderChest()) {
            // Ender chest: only slot 26 is nav (back button)
            if (isEnderChestNavSlot(session, slot)) {
                event.setCancelled(true);
                if (slot == 26) {
                    // Back button = index 26
                    switchToMainInventory(viewer, session);
                }
                return;
            }
        } else {
            // Main inventory nav slots: 41-44 (reserved), 45 (ender chest), 46-52 (filler), 53 (head)
            if (isMainInvNavSlot(session, slot)) {
                event.setCancelled(true);
                // Only slot 45 acts. The other nav slots (41-44, 46-53) are just cancelled.
                if (slot == 45) {
                    switchToEnderChest(viewer, session);
                }
                return;
            }
        }

        // Cancel if the clicked OR cursor item is a nav item
        ItemStack clicked = event.getCurrentItem();
        // Nav items are also matched by name wherever they are, so one that reached another slot
        // or the cursor still cannot be moved.
        if (clicked != null && isNavItem(clicked)) { event.setCancelled(true); return; }
        ItemStack cursor = event.getCursor();
        if (cursor != null && isNavItem(cursor)) { event.setCancelled(true); return; }
    }

    /**
     * Cancel drags into nav slots. Also check which viewer is dragging.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;

        OfflineInventorySession session = openSessions.get(viewer.getUniqueId());
        if (session == null) return;

        // Check if any dragged slot is a nav slot
        for (Integer rawSlot : event.getRawSlots()) {
            // Raw slot in top inventory?
            if (rawSlot < event.getView().getTopInventory().getSize()) {
                if (session.isEnderChest()) {
                    if (isEnderChestNavSlot(session, rawSlot)) {
                        event.setCancelled(true);
                        return;
                    }
                } else {
                    if (isMainInvNavSlot(session, rawSlot)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }

        // Also check that the dragged items themselves aren't nav items
        for (Map.Entry<Integer, ItemStack> entry : event.getNewItems().entrySet()) {
            if (isNavItem(entry.getValue())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Prevent dropping nav items.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onItemDrop(PlayerDropItemEvent event) {
        // This handler does not check for a session. Every player is blocked from dropping any
        // item that isNavItem matches.
        if (isNavItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /**
     * On inventory close: if the close was intentional (switching view), don't save.
     * Otherwise, save changes if modified.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player viewer)) return;

        OfflineInventorySession session = openSessions.get(viewer.getUniqueId());
        if (session == null) return;

        // If we're intentionally switching views, do NOT save
        if (session.isSwitchingView()) {
            // Sync the closing inventory back to the data model
            syncInventoryFromGui(event.getInventory(), session);
            session.setSwitchingView(false);
            return;
        }

        // Remove from active sessions — we're done with this session
        openSessions.remove(viewer.getUniqueId());

        // Check if player came online while offline GUI was open
        Player onlinePlayer = Bukkit.getPlayerExact(session.getTargetName());
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            plugin.getAuditLogger().log("INVSEE_ONLINE_CONFLICT", viewer.getName(),
                    session.getTargetName() + " came online during offline edit – save skipped");
            viewer.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&eWarning: " + session.getTargetName() + " came online. Changes were not saved " +
                    "to avoid conflict. Use /invsee " + session.getTargetName() + " to edit their live inventory."));
            return;
        }

        // Save player data (only if modified)
        syncInventoryFromGui(event.getInventory(), session);
        // The modified flag is set by clicks, not by comparing contents. A session with no
        // qualifying click reports "No changes" even if a drag changed items.
        if (session.getData().isModified()) {
            saveSession(viewer, session);
        } else {
            plugin.getAuditLogger().log("INVSEE_OFFLINE_VIEW", viewer.getName(),
                    "viewed offline inv of " + session.getTargetName());
            viewer.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&7Viewed offline inventory of &f" + session.getTargetName() + "&7. No changes made."));
        }
    }

    // ===== VIEW MANAGEMENT =====

    /**
     * Open the main inventory view for this session.
     */
    public void openMainInventoryView(Player viewer, OfflineInventorySession session) {
        OfflineInventoryUtil.OfflinePlayerData data = session.getData();

        // Layout of the 54 slots: 0-26 main storage, 27-35 hotbar, 36-39 armour, 40 offhand, 41-53
        // nav and filler.
        Inventory gui = Bukkit.createInventory(viewer, 54, TextUtil.toComponent("&8[Offline] &f" +
                session.getTargetName() + "&8's Inventory"));

        // Populate from data model
        ItemStack[] sourceInv = data.inventory;

        // Main slots 9-35 -> GUI 0-26
        for (int playerSlot = 9; playerSlot <= 35; playerSlot++) {
            // Player slot 9 maps to GUI 0, and 35 maps to GUI 26.
            int guiSlot = playerSlot - 9; // GUI slots 0-26
            if (sourceInv[playerSlot] != null && sourceInv[playerSlot].getType() != Material.AIR) {
                // Items are cloned, so GUI edits reach the data model only through
                // syncInventoryFromGui.
                gui.setItem(guiSlot, sourceInv[playerSlot].clone());
            }
        }

        // Hotbar 0-8 -> GUI 27-35
        for (int playerSlot = 0; playerSlot <= 8; playerSlot++) {
            // Hotbar slot 0 maps to GUI 27, and 8 maps to GUI 35.
            int guiSlot = playerSlot + 27; // GUI slots 27-35
            if (sourceInv[playerSlot] != null && sourceInv[playerSlot].getType() != Material.AIR) {
                gui.setItem(guiSlot, sourceInv[playerSlot].clone());
            }
        }

        // Equipment: boots(36), legs(37), chest(38), helmet(39) -> GUI 36,37,38,39
        for (int i = 0; i < 4; i++) {
            int playerSlot = 36 + i; // boots, legs, chest, helmet
            if (sourceInv[playerSlot] != null && sourceInv[playerSlot].getType() != Material.AIR) {
                gui.setItem(36 + i, sourceInv[playerSlot].clone());
            }
        }

        // Offhand (40) -> GUI 40
        if (sourceInv[40] != null && sourceInv[40].getType() != Material.AIR) {
            gui.setItem(40, sourceInv[40].clone());
        }

        // Fill remaining nav slots with filler + buttons
        ItemStack filler = OfflineInventoryUtil.createFillerItem();

        // Slots 41-44: filler (reserved)
        for (int i = 41; i <= 44; i++) {
            gui.setItem(i, filler.clone());
        }

        // Slot 45: Ender Chest button
        gui.setItem(45, OfflineInventoryUtil.createEnderChestButton());

        // Slots 46-52: filler
        for (int i = 46; i <= 52; i++) {
            gui.setItem(i, filler.clone());
        }

        // Slot 53: Player info head
        OfflinePlayer offline = Bukkit.getOfflinePlayer(session.getTargetName());
        // "Unknown" is used when the target never joined or has no recorded time. The date is
        // formatted in the server's default time zone.
        String lastSeen = offline.hasPlayedBefore() && offline.getLastPlayed() > 0 ?
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(offline.getLastPlayed())) : "Unknown";
        gui.setItem(53, OfflineInventoryUtil.createInfoHead(session.getTargetName(), lastSeen));

        viewer.openInventory(gui);
        // This runs after openInventory, so during the close event of the previous view
        // isEnderChest still describes that view. The sync decides by GUI size anyway.
        session.setEnderChest(false);
        session.setInventoryReference(gui);

        // This replaces any session already stored for the viewer. On a view switch it is the same
        // object again.
        registerSession(viewer, session);
    }

    /**
     * Open the ender chest view for this session.
     */
    public void openEnderChestView(Player viewer, OfflineInventorySession session) {
        OfflineInventoryUtil.OfflinePlayerData data = session.getData();

        Inventory gui = Bukkit.createInventory(viewer, 27, TextUtil.toComponent("&8[Offline] &f" +
                session.getTargetName() + "&8's Ender Chest"));

        // Populate ender chest items
        ItemStack[] sourceEc = data.enderChest;
        // Bounded by the source length so a shorter ender chest array is read safely. Missing
        // slots stay empty.
        for (int i = 0; i < 27 && i < sourceEc.length; i++) {
            if (sourceEc[i] != null && sourceEc[i].getType() != Material.AIR) {
                gui.setItem(i, sourceEc[i].clone());
            }
        }

        // Slot 26: Back to Inventory button
        gui.setItem(26, OfflineInventoryUtil.createBackButton());

        viewer.openInventory(gui);
        session.setEnderChest(true);
        session.setInventoryReference(gui);

        registerSession(viewer, session);
    }

    // ===== VIEW SWITCH HELPERS =====

    /**
     * Switch to main inventory view via the Back button.
     */
    private void switchToMainInventory(Player viewer, OfflineInventorySession session) {
        // The flag must be set before opening the next view. Opening it fires InventoryCloseEvent
        // for the current GUI, and the close handler uses the flag to sync that GUI into the data
        // and keep the session, rather than removing and saving it.
        session.setSwitchingView(true);
        openMainInventoryView(viewer, session);
    }

    /**
     * Switch to ender chest view via the Ender Chest button.
     */
    private void switchToEnderChest(Player viewer, OfflineInventorySession session) {
        // Set before opening for the same reason as in switchToMainInventory: the close event of
        // the main view must see the flag.
        session.setSwitchingView(true);
        openEnderChestView(viewer, session);
    }

    // ===== SAVE HELPERS =====

    /**
     * Sync the GUI's current state back into the session's data model.
     */
    private void syncInventoryFromGui(Inventory gui, OfflineInventorySession session) {
        // Views are told apart only by size: 27 is the ender chest and anything else is the
        // 54-slot main view. A new view of either size would break this.
        if (gui.getSize() == 27) {
            // Ender chest
            ItemStack[] ec = Arrays.copyOf(session.getData().enderChest, 27);
            for (int i = 0; i < 26 && i < gui.getSize(); i++) { // slot 26 is the back button; the stored item stays
                ItemStack item = gui.getItem(i);
                ec[i] = (item != null && item.getType() != Material.AIR) ? item : null;
            }
            session.getData().enderChest = ec;
        } else {
            // Main inventory: rebuild player slots from the GUI
            ItemStack[] inv = new ItemStack[41];

            // GUI 0-26 -> player slots 9-35
            for (int guiSlot = 0; guiSlot <= 26; guiSlot++) {
                ItemStack item = gui.getItem(guiSlot);
                // The inverse of the open mapping: GUI 0 goes back to player slot 9, and GUI 27
                // goes back to slot 0.
                int playerSlot = guiSlot + 9;
                inv[playerSlot] = (item != null && item.getType() != Material.AIR) ? item : null;
            }
            // GUI 27-35 -> player slots 0-8
            for (int guiSlot = 27; guiSlot <= 35; guiSlot++) {
                ItemStack item = gui.getItem(guiSlot);
                int playerSlot = guiSlot - 27;
                inv[playerSlot] = (item != null && item.getType() != Material.AIR) ? item : null;
            }
            // GUI 36-39 -> boots(36), legs(37), chest(38), helmet(39)
            for (int guiSlot = 36; guiSlot <= 39; guiSlot++) {
                ItemStack item = gui.getItem(guiSlot);
                int playerSlot = guiSlot;
                inv[playerSlot] = (item != null && item.getType() != Material.AIR) ? item : null;
            }
            // GUI 40 -> offhand
            ItemStack offhand = gui.getItem(40);
            inv[40] = (offhand != null && offhand.getType() != Material.AIR) ? offhand : null;

            // The rebuilt array always has 41 entries (0-40) and holds the GUI's own ItemStack
            // objects, not copies.
            session.getData().inventory = inv;
        }
    }

    /**
     * Save the session data for the target player.
     */
    private void saveSession(Player viewer, OfflineInventorySession session) {
        try {
            OfflineInventoryUtil.savePlayerData(session.getTargetUuid(), session.getData());
            plugin.getAuditLogger().log("INVSEE_OFFLINE_EDIT", viewer.getName(),
                    "edited offline inv of " + session.getTargetName() + " – saved");
            viewer.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&aOffline inventory changes saved for &f" + session.getTargetName() + "&a."));
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save offline inventory for " +
                    session.getTargetName() + ": " + e.getMessage());
            e.printStackTrace();
            plugin.getAuditLogger().log("INVSEE_OFFLINE_FAIL", viewer.getName(),
                    "failed to save offline inv of " + session.getTargetName() + ": " + e.getMessage());
            viewer.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() +
                    "&cFailed to save offline inventory for &f" + session.getTargetName() +
                    "&c. Check console for details."));
        }
    }

    // ===== SLOT CHECK HELPERS =====

    /**
     * Check if a slot in the main inventory view is a nav/reserved slot.
     */
    private boolean isMainInvNavSlot(OfflineInventorySession session, int slot) {
        return slot == 45 || slot == 53 ||               // Ender Chest / Info head
                (slot >= 41 && slot <= 44) ||            // Reserved (unused)
                (slot >= 46 && slot <= 52);              // Filler (row 6)
    }

    /**
     * Check if a slot in the ender chest view is a nav slot.
     */
    private boolean isEnderChestNavSlot(OfflineInventorySession session, int slot) {
        return slot == 26;
    }

    /**
     * Check whether an item stack is one of our filler/button nav items.
     * Checks for single-space filler names or specific button names.
     */
    private boolean isNavItem(ItemStack item) {
        // hasItemMeta is checked first so getItemMeta is not called on plain items.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return false;
        String name = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        // Matching is on the plain-text display name only. Any item with one of these names,
        // whatever its origin, is treated as a nav item.
        return name.equals(" ") // filler items have name=" "
                || name.equals("View Ender Chest")
                || name.equals("Return to Inventory")
                || (name.contains("Status: ") && name.contains("Offline")); // info head
    }
}
