/* Stand-in for Bukkit's org.bukkit.entity.HumanEntity: the type of InventoryClickEvent.getWhoClicked(); the only human is Player. */
package org.bukkit.entity;

/** A human that can click in inventories. */
public interface HumanEntity {
}
