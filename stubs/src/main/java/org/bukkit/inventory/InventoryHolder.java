/* Stand-in for Paper's org.bukkit.inventory.InventoryHolder (the plugin's GUI implements it). */
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

/**
 * Something that owns an inventory.
 */
public interface InventoryHolder {

    /** The inventory this holder owns. */
    @NotNull Inventory getInventory();
}
