/* Stand-in for Paper's org.bukkit.inventory.InventoryView: a concrete class holding the open (top) inventory
   and the item on the cursor. */
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a player has open: the top inventory and the cursor.
 */
public class InventoryView {

    private final Inventory top;
    private ItemStack cursor;

    /** A view of {@code top}. */
    public InventoryView(@NotNull Inventory top) {
        this.top = top;
    }

    /** The inventory shown at the top. */
    public @NotNull Inventory getTopInventory() { return top; }

    /** The stack on the cursor, or null. */
    public @Nullable ItemStack getCursor() { return cursor; }

    /** Puts a stack on the cursor (null empties it). */
    public void setCursor(@Nullable ItemStack item) { this.cursor = item; }
}
