/* Stand-in for Paper's org.bukkit.inventory.ItemStack: type, item meta (copied in and out, as Bukkit does)
   and data components. */
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.items.SimpleItemMeta;

/**
 * A stack of items of one type.
 */
public class ItemStack {

    private final Material type;
    private ItemMeta meta;
    private final Map<DataComponentType, Object> data = new HashMap<>();

    /** One item of the given type. */
    public ItemStack(@NotNull Material type) {
        this.type = type;
        this.meta = SimpleItemMeta.forType(type);
    }

    /** The item type. */
    public @NotNull Material getType() { return type; }

    /** A copy of this stack's meta; changes apply only through {@link #setItemMeta}. */
    public @Nullable ItemMeta getItemMeta() {
        return meta.clone();
    }

    /** Stores a copy of the given meta. */
    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        this.meta = itemMeta.clone();
        return true;
    }

    /** Sets a valued data component on this stack. */
    public <T> void setData(@NotNull DataComponentType.Valued<T> type, @NotNull T value) {
        data.put(type, value);
    }
}
