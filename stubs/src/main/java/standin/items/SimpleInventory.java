/* Stand-in for Paper's inventory implementation (what Bukkit.createInventory returns): slots, holder and title. */
package standin.items;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inventory of {@code size} slots owned by a holder and shown under a title.
 */
public class SimpleInventory implements Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    /** An empty inventory (holder may be null). */
    public SimpleInventory(@Nullable InventoryHolder holder, int size, @NotNull Component title) {
        this.holder = holder;
        this.title  = title;
        this.slots  = new ItemStack[size];
    }

    /** The title the inventory was created with. */
    public @NotNull Component title() { return title; }

    @Override public int getSize() { return slots.length; }
    @Override public @Nullable ItemStack getItem(int index) { return slots[index]; }

    /** Puts a stack into a slot; like Paper's slot update to the client, players who have it open see the new slot. */
    @Override
    public void setItem(int index, @Nullable ItemStack item) {
        slots[index] = item;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            InventoryView view = viewer.openedView();
            if (view != null && view.getTopInventory() == this) {
                Bukkit.getServer().print("[" + viewer.getName() + "] updated " + Inventories.slot(index, item));
            }
        }
    }

    @Override public @Nullable InventoryHolder getHolder() { return holder; }
}
