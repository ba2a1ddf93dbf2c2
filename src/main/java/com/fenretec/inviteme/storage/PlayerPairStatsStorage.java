package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.PairStats;

import java.util.UUID;

/**
 * Persistence interface for pairwise shared-XP and boost-time data.
 *
 * <p>Tracks two statistics at the player-pair level:</p>
 * <ul>
 *   <li>How much XP each player gave to another.</li>
 *   <li>How many seconds of XP-boost time were shared between each pair.</li>
 * </ul>
 */
public interface PlayerPairStatsStorage {

    /**
     * Records that <em>giverUuid</em> gave {@code amount} XP to
     * <em>receiverUuid</em>.
     */
    void addXpGiven(UUID giverUuid, UUID receiverUuid, int amount);

    /**
     * Records {@code seconds} of shared boost time for the pair
     * (playerUuid, otherUuid).
     */
    void addBoostTime(UUID playerUuid, UUID otherUuid, long seconds);

    /**
     * Returns an immutable snapshot of all shared stats for the given pair,
     * from the <strong>playerUuid</strong> perspective:
     * <ul>
     *   <li>xpGiven     — XP playerUuid gave to otherUuid</li>
     *   <li>xpReceived   — XP otherUuid gave to playerUuid</li>
     *   <li>boostTime    — seconds of boost time shared</li>
     * </ul>
     */
    PairStats getPairStats(UUID playerUuid, UUID otherUuid);

    /** Flushes any buffered writes and persists current state. */
    void flush();

    /** Clears all persisted data for a player. */
    void clearStats(UUID playerUuid);

    /** Loads data from storage (creates empty structures if needed). */
    void load();

    /** Closes the storage implementation. */
    void close();
}
