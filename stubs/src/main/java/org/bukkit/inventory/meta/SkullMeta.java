/* Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (the meta of a PLAYER_HEAD). */
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/**
 * A player head's meta: whose profile (skin) it shows.
 */
public interface SkullMeta extends ItemMeta {

    /** The profile the head shows, or null. */
    @Nullable PlayerProfile getPlayerProfile();

    /** Sets the profile the head shows (null removes it). */
    void setPlayerProfile(@Nullable PlayerProfile profile);
}
