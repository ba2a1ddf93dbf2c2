/* Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: a named profile property such as
   "textures". */
package com.destroystokyo.paper.profile;

import org.jetbrains.annotations.NotNull;

/**
 * A property of a player profile (name and value).
 */
public final class ProfileProperty {

    private final String name;
    private final String value;

    /** A property with this name and value, unsigned. */
    public ProfileProperty(@NotNull String name, @NotNull String value) {
        this.name  = name;
        this.value = value;
    }

    /** The property's name, e.g. {@code textures}. */
    public @NotNull String getName() { return name; }
}
