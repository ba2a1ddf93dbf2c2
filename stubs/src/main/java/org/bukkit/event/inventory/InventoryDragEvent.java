/* Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent (the stand-in server has no console line that drags). */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A player drags items across slots of the inventory they have open; cancelling undoes the drag. */
public class InventoryDragEvent extends Event {

    private final Inventory inventory;
    /**
     * Only ever set here, unlike Bukkit, which also reads it through isCancelled.
     */
    private boolean cancelled;

    public InventoryDragEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    /** The top inventory of the open view. */
    public Inventory getInventory() {
        return inventory;
    }

    /** Cancels (or un-cancels) the drag. */
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
