/* Stand-in for Paper's org.bukkit.inventory.Inventory; the stand-in's implementation is standin.items.SimpleInventory. */
package org.bukkit.inventory;

import org.jetbrains.annotations.Nullable;

/**
 * Slots holding item stacks.
 */
public interface Inventory {

    /** Number of slots. */
    int getSize();

    /** The stack in a slot, or null when the slot is empty. */
    @Nullable ItemStack getItem(int index);

    /** Puts a stack into a slot (null empties it). */
    void setItem(int index, @Nullable ItemStack item);

    /** The owner given when the inventory was created, or null. */
    @Nullable InventoryHolder getHolder();
}
