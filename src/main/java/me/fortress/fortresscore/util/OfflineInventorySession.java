/*
 * Holds the state of one view onto a player's stored inventory data: the target's UUID and name
 * stay fixed, while the loaded data, the main-or-ender-chest choice and the open Inventory can all
 * be replaced through setters. This lets one session carry on across a switch between views.
 */
package me.fortress.fortresscore.util;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

public class OfflineInventorySession {

    private final UUID targetUuid;
    private final String targetName;
    /**
     * Not final, unlike the UUID and name, so setData can swap in new data while the session keeps
     * its target identity.
     */
    private OfflineInventoryUtil.OfflinePlayerData data;
    private boolean isEnderChest;
    private Inventory inventoryReference;
    
    // Set while the view is being switched
    private volatile boolean switchingView = false;

    public OfflineInventorySession(UUID targetUuid, String targetName, OfflineInventoryUtil.OfflinePlayerData data, boolean isEnderChest, Inventory inventoryReference) {
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.data = data;
        this.isEnderChest = isEnderChest;
        this.inventoryReference = inventoryReference;
    }

    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public OfflineInventoryUtil.OfflinePlayerData getData() { return data; }
    public void setData(OfflineInventoryUtil.OfflinePlayerData data) { this.data = data; }
    public boolean isEnderChest() { return isEnderChest; }
    public void setEnderChest(boolean enderChest) { isEnderChest = enderChest; }
    public Inventory getInventoryReference() { return inventoryReference; }
    public void setInventoryReference(Inventory inventoryReference) { this.inventoryReference = inventoryReference; }
    
    public boolean isSwitchingView() { return switchingView; }
    /**
     * The field is volatile, so a value written here by one thread is seen by any other thread
     * that calls isSwitchingView, with no extra locking needed.
     */
    public void setSwitchingView(boolean switchingView) { this.switchingView = switchingView; }
}
