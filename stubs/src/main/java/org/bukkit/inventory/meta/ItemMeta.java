/* Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta; the stand-in's implementation is standin.items.SimpleItemMeta. */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item's display name and lore.
 */
public interface ItemMeta extends Cloneable {

    /** The display name, or null when none is set. */
    @Nullable Component displayName();

    /** Sets the display name (null removes it). */
    void displayName(@Nullable Component displayName);

    /** The lore lines (a copy), or null when none are set. */
    @Nullable List<Component> lore();

    /** Sets the lore lines (null removes them). */
    void lore(@Nullable List<? extends Component> lore);

    /** An independent copy of this meta. */
    @NotNull ItemMeta clone();
}
