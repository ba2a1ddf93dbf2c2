/* Stand-in for Paper's item meta implementation: display name and lore, and for PLAYER_HEAD the skull's profile. */
package standin.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item meta of the stand-in; {@link Skull} is the meta of a player head.
 */
public class SimpleItemMeta implements ItemMeta {

    private Component displayName;
    private List<Component> lore;

    /** Empty meta for an item of this type ({@link SkullMeta} for a player head). */
    public static @NotNull ItemMeta forType(@NotNull Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new SimpleItemMeta();
    }

    @Override public @Nullable Component displayName() { return displayName; }
    @Override public void displayName(@Nullable Component displayName) { this.displayName = displayName; }

    @Override
    public @Nullable List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(@Nullable List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public @NotNull SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The meta of a player head: also the profile whose skin it shows.
     */
    public static final class Skull extends SimpleItemMeta implements SkullMeta {

        private PlayerProfile profile;

        @Override public @Nullable PlayerProfile getPlayerProfile() { return profile; }
        @Override public void setPlayerProfile(@Nullable PlayerProfile profile) { this.profile = profile; }
    }
}
