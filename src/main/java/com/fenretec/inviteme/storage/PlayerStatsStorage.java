package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.PlayerStats;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Persistence interface for player stats (boosted vanilla XP, boost time) and favorites.
 */
public interface PlayerStatsStorage {

    /** Adds boosted vanilla XP — the base plugin XP score. */
    void addBoostedXp(UUID playerUuid, int xp);

    /** Adds net-boost XP. */
    void addNetBoostXp(UUID playerUuid, int xp);

    /** Adds XP given to other members while inside boost groups. */
    void addSharedXpGiven(UUID playerUuid, int xp);

    /** Adds XP received from other members while inside boost groups. */
    void addSharedXpReceived(UUID playerUuid, int xp);

    /** Adds boost-active seconds. */
    void addBoostTime(UUID playerUuid, long seconds);

    /** Returns a full stats snapshot for a player. */
    PlayerStats getStats(UUID playerUuid);

    /**
     * Sets a full stats snapshot for a player.
     */
    void setStats(UUID playerUuid, PlayerStats stats);

    /**
     * Returns all persisted per-player stats keyed by UUID string.
     */
    Map<String, PlayerStats> getAllStats();

    /** Flushes any buffered writes. */
    void flush();

    /** Loads data from storage (creates empty structures if needed). */
    void load();

    /** Closes the storage implementation. */
    void close();

    /** Adds a favorite pairing. */
    void addFavorite(UUID player, UUID target);

    /** Removes a favorite pairing. */
    void removeFavorite(UUID player, UUID target);

    /** Returns the set of favorited target UUIDs for a player. */
    Set<UUID> getFavorites(UUID player);

    /** Returns true if the pair is favorited. */
    boolean isFavorite(UUID player, UUID target);

    /** Toggles favorite status for the pair. */
    void toggleFavorite(UUID player, UUID target);

    /**
     * Removes a target from every player's favorites.
     */
    void removeFavoriteForAll(UUID target);

    /** Clears all persisted data for a player. */
    void clearStats(UUID playerUuid);
}
