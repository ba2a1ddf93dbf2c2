package com.fenretec.inviteme.gui;

import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.models.PairStats;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Everything one {@link InviteGUI} screen is drawn from: the invite records, the page,
 * the view (own or admin), the pair stats, the favourites and the filter state, and the
 * viewer's own inviter. Immutable; a redraw opens a new screen from a changed copy.
 *
 * @param records          invites shown (newest first), before the favourites filter
 * @param page             zero-based page
 * @param adminView        whether this is the admin view of all invites
 * @param pairStatsMap     pair stats of the viewer with each invited player, keyed by invited UUID string
 * @param mutualSet        invited UUID strings that invited their inviter back
 * @param favorites        the viewer's favourite players
 * @param filterActive     whether only favourites are shown
 * @param inviterRecord    the invite that brought the viewer in, or null
 * @param inviterPairStats pair stats of the viewer with their inviter
 */
public record GUIContext(List<InviteRecord> records,
                         int page,
                         boolean adminView,
                         Map<String, PairStats> pairStatsMap,
                         Set<String> mutualSet,
                         Set<UUID> favorites,
                         boolean filterActive,
                         @Nullable InviteRecord inviterRecord,
                         PairStats inviterPairStats) {

    /** This context on another page. */
    public GUIContext withPage(int newPage) {
        return new GUIContext(records, newPage, adminView, pairStatsMap, mutualSet, favorites,
                filterActive, inviterRecord, inviterPairStats);
    }

    /** This context with the favourites filter on or off, back on the first page. */
    public GUIContext withFilter(boolean active) {
        return new GUIContext(records, 0, adminView, pairStatsMap, mutualSet, favorites,
                active, inviterRecord, inviterPairStats);
    }

    /** This context with other favourites. */
    public GUIContext withFavorites(Set<UUID> newFavorites) {
        return new GUIContext(records, page, adminView, pairStatsMap, mutualSet, newFavorites,
                filterActive, inviterRecord, inviterPairStats);
    }

    /** This context with other records (e.g. after an uninvite). */
    public GUIContext withRecords(List<InviteRecord> newRecords) {
        return new GUIContext(newRecords, page, adminView, pairStatsMap, mutualSet, favorites,
                filterActive, inviterRecord, inviterPairStats);
    }
}
