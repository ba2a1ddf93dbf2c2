/* Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile; the stand-in's implementation is in
   standin.items.Profiles and resolves names by offline-mode rules, without network. */
package com.destroystokyo.paper.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player's game profile: unique id, name and properties (the skin).
 */
public interface PlayerProfile {

    /** The unique id, or null when not known. */
    @Nullable UUID getId();

    /** The name, or null when not known. */
    @Nullable String getName();

    /** Sets a property, replacing one of the same name. */
    void setProperty(@NotNull ProfileProperty property);

    /** Fills in what is missing; true when the profile is then complete. */
    boolean complete();

    /** A new, completed-as-far-as-possible copy of this profile. */
    @NotNull CompletableFuture<PlayerProfile> update();
}
