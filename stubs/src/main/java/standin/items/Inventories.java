/* Stand-in helper (no Paper counterpart): prints an inventory slot by slot so a person can read the GUI. */
package standin.items;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text views of inventories.
 */
public final class Inventories {

    private Inventories() {}

    /**
     * One line per non-empty slot: {@code   13: PLAYER_HEAD[Bob] "Bob Online" | lore line | lore line}
     * (the skull's profile name in brackets when it has one).
     */
    public static @NotNull List<String> describe(@NotNull Inventory inventory) {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) lines.add("  " + slot(slot, item));
        }
        return lines;
    }

    /** One slot as {@code 13: PLAYER_HEAD[Bob] "Bob Online" | lore line}, or {@code 13: empty}. */
    public static @NotNull String slot(int slot, @Nullable ItemStack item) {
        StringBuilder line = new StringBuilder().append(slot).append(": ");
        if (item == null) return line.append("empty").toString();
        line.append(item.getType());
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof SkullMeta skull && skull.getPlayerProfile() != null) {
            String owner = skull.getPlayerProfile().getName();
            if (owner != null && !owner.isEmpty()) line.append('[').append(owner).append(']');
        }
        if (meta != null && meta.displayName() != null) {
            line.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            for (Component loreLine : meta.lore()) line.append(" | ").append(plain(loreLine));
        }
        return line.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
