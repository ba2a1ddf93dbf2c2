/* Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent (the stand-in server has no console line that drags). */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A player drags items across slots of the inventory they have open; cancelling undoes the drag. */
public class InventoryDragEvent extends Event implements Cancellable {

    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private boolean cancelled;

    public InventoryDragEvent(HumanEntity whoClicked, Inventory inventory) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
    }

    /** The player who dragged. */
    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** The top inventory of the open view. */
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
