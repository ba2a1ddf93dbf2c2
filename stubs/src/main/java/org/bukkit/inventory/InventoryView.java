/* Stand-in for Paper's org.bukkit.inventory.InventoryView: a concrete class holding the open (top) inventory,
   its title and the item on the cursor. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a player has open: the top inventory, the title it was opened with, and the cursor.
 */
public class InventoryView {

    private final Inventory top;
    private final Component title;
    private ItemStack cursor;

    /** A view of {@code top} shown under {@code title}. */
    public InventoryView(@NotNull Inventory top, @NotNull Component title) {
        this.top   = top;
        this.title = title;
    }

    /** The inventory shown at the top. */
    public @NotNull Inventory getTopInventory() { return top; }

    /** The title the view was opened with. */
    public @NotNull Component title() { return title; }

    /** The stack on the cursor, or null. */
    public @Nullable ItemStack getCursor() { return cursor; }

    /** Puts a stack on the cursor (null empties it). */
    public void setCursor(@Nullable ItemStack item) { this.cursor = item; }
}
