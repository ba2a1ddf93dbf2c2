package com.fenretec.inviteme.models;

/**
 * Immutable snapshot of the shared-XP and boost-time data between
 * two players, from <em>one player's perspective</em>.
 *
 * <ul>
 *   <li>{@link #getXpGiven()}        – XP player A gave to player B</li>
 *   <li>{@link #getXpReceived()}     – XP player A received from player B</li>
 *   <li>{@link #getBoostTimeSeconds()} – XP-boost seconds shared between A and B</li>
 * </ul>
 *
 * Use {@link #EMPTY} when no data exists yet.
 */
public class PairStats {

    /** A zero-value instance for the "no data yet" case. */
    public static final PairStats EMPTY = new PairStats(0L, 0L, 0L);

    /**
     * Fields are final and there are no setters, so no holder can change the shared EMPTY
     * instance. Seen from the other player, xpGiven and xpReceived swap, while boostTimeSeconds
     * stays the same.
     */
    private final long xpGiven;
    private final long xpReceived;
    private final long boostTimeSeconds;

    public PairStats(long xpGiven, long xpReceived, long boostTimeSeconds) {
        this.xpGiven         = xpGiven;
        this.xpReceived      = xpReceived;
        this.boostTimeSeconds = boostTimeSeconds;
    }

    /** XP this player gave to the other player. */
    public long getXpGiven()         { return xpGiven; }

    /** XP this player received from the other player. */
    public long getXpReceived()      { return xpReceived; }

    /** XP-boost seconds shared between these two players. */
    public long getBoostTimeSeconds() { return boostTimeSeconds; }
}
