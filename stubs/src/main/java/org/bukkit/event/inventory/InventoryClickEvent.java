/* Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: fired by the stand-in server's `click` line. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A player clicks a slot of the inventory they have open; cancelling keeps the item in place. */
public class InventoryClickEvent extends Event {

    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private final int rawSlot;
    private final boolean rightClick;
    private boolean cancelled;

    /** A left or right click by {@code whoClicked} on {@code rawSlot} of the open (top) {@code inventory}. */
    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, int rawSlot, boolean rightClick) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    /** The player who clicked. */
    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** The top inventory of the open view. */
    public Inventory getInventory() {
        return inventory;
    }

    /** The clicked slot, counted over the whole view (the top inventory's slots come first). */
    public int getRawSlot() {
        return rawSlot;
    }

    /** Whether it was a right click. */
    public boolean isRightClick() {
        return rightClick;
    }

    /** Whether it was a left click. */
    public boolean isLeftClick() {
        return !rightClick;
    }

    /** Whether a listener cancelled the click. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancels (or un-cancels) the click. */
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
