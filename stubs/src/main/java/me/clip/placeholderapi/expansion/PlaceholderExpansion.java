/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion (not the real program). Written from
 * InviteMe's InviteMeExpansion (which overrides getIdentifier, getAuthor, getVersion, persist
 * and onRequest) and InviteMe's call of register().
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A placeholder provider answering {@code %<identifier>_<params>%}. */
public abstract class PlaceholderExpansion {

    /** The identifier before the first underscore of the placeholders it answers. */
    public abstract @NotNull String getIdentifier();

    /** Who wrote the expansion. */
    public abstract @NotNull String getAuthor();

    /** The expansion's version. */
    public abstract @NotNull String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for the params, or null to leave the placeholder as it is. */
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return null;
    }

    /** Puts the expansion in PlaceholderAPI's registry by identifier. */
    public boolean register() {
        return PlaceholderAPIPlugin.getInstance().registerExpansion(this);
    }
}
