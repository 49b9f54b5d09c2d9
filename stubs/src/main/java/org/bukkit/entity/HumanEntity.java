// Stand-in for the game server's API (org.bukkit.entity): a human (player body): name, game mode, inventories, open view, cursor.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    protected final String name;
    protected final PlayerInventory inventory;
    protected final Inventory enderChest;
    private final InventoryView craftingView;
    private volatile InventoryView openView;
    private ItemStack cursor;
    private volatile GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.enderChest = new Inventory(this, 27, "Ender Chest");
        this.craftingView = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, this, "Crafting", true);
        this.openView = craftingView;
    }

    @Override public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public InventoryView getOpenInventory() { return openView; }
    public boolean hasOpenInventory() { return openView != craftingView; }
    /**
     * Starts as null and is null again after a close; Bukkit never returns null here, giving an
     * AIR stack for an empty cursor.
     */
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** Closes the open view first (firing InventoryCloseEvent), then shows the new one. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        String title = inv.getTitle();
        openView = new InventoryView(inv, inventory, this, title);
        inv.addViewer(this);
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == craftingView) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().removeViewer(this);
        if (openView == view) openView = craftingView;
        if (cursor != null && !cursor.getType().isAir()) inventory.addItem(cursor);
        cursor = null;
    }
}
