package com.fenretec.inviteme.models;

import java.util.Locale;

/**
 * Holds per-player statistics for XP boosting and sharing.
 */
public class PlayerStats {
    private final String playerUuid;
    private long boostedVanillaXp; // boosted vanilla XP (base XP for plugin scoring)
    private long boostTimeSeconds; // total seconds spent boosting
    // Net-boost XP, stored for detailed tracking only — plugin score uses boostedVanillaXp instead.
    private long netBoostXp;

    // Shared XP
    private long sharedXpGiven;
    private long sharedXpReceived;

    /**
     * Every counter starts at zero. The three-argument form also leaves net and shared XP at zero.
     */
    public PlayerStats(String playerUuid) {
        this.playerUuid = playerUuid;
        this.boostedVanillaXp = 0;
        this.boostTimeSeconds = 0;
        this.netBoostXp = 0;
        this.sharedXpGiven = 0;
        this.sharedXpReceived = 0;
    }

    public PlayerStats(String playerUuid, long boostedVanillaXp, long boostTimeSeconds) {
        this.playerUuid = playerUuid;
        this.boostedVanillaXp = boostedVanillaXp;
        this.boostTimeSeconds = boostTimeSeconds;
        this.netBoostXp = 0;
        this.sharedXpGiven = 0;
        this.sharedXpReceived = 0;
    }

    public PlayerStats(String playerUuid, long boostedVanillaXp, long boostTimeSeconds,
                       long netBoostXp, long sharedXpGiven, long sharedXpReceived) {
        this.playerUuid = playerUuid;
        this.boostedVanillaXp = boostedVanillaXp;
        this.boostTimeSeconds = boostTimeSeconds;
        this.netBoostXp = netBoostXp;
        this.sharedXpGiven = sharedXpGiven;
        this.sharedXpReceived = sharedXpReceived;
    }

    /**
     * Returns the plugin score: boosted vanilla XP (10 XP = 1 pt) + time bonus (1 pt per minute).
     */
    public long getPluginXp() {
        // Integer division truncates each part separately. For example, 125 XP and 190 seconds
        // give 12 + 3 = 15 points, dropping 5 XP and 10 seconds.
        return (boostedVanillaXp / 10) + (boostTimeSeconds / 60);
    }

    /** Returns formatted boost time (e.g., "2h 15m"). */
    public String getFormattedBoostTime() {
        return formatBoostSeconds(boostTimeSeconds, "full");
    }

    /** Returns formatted boost time with custom style. */
    public String getFormattedBoostTime(String format) {
        return formatBoostSeconds(boostTimeSeconds, format);
    }

    /** Formats raw seconds into a human-readable string. */
    public static String formatBoostSeconds(long boostTimeSeconds, String format) {
        // Leftover seconds under a minute are dropped. For 8100 s, "full" gives "2h 15m", "short"
        // gives "2h15m" and "compact" gives "2.3h"; for 7200 s, "compact" gives "2h".
        long h = boostTimeSeconds / 3600;
        long m = (boostTimeSeconds % 3600) / 60;
        // A null format throws NullPointerException from the string switch. Any unknown value
        // falls through to the "full" layout.
        switch (format) {
            case "short":   return h > 0 ? h + "h" + m + "m" : m + "m";
            case "compact":
                double hours = boostTimeSeconds / 3600.0;
                // Locale.ROOT keeps the decimal separator a '.', which the regex needs in order to
                // strip a trailing ".0".
                String hStr = String.format(Locale.ROOT, "%.1f", hours).replaceAll("\\.0$", "");
                return hStr + "h";
            default: return h > 0 ? h + "h " + m + "m" : m + "m";
        }
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public long getBoostedVanillaXp() {
        return boostedVanillaXp;
    }

    public long getBoostTimeSeconds() {
        return boostTimeSeconds;
    }

    public long getNetBoostXp() {
        return netBoostXp;
    }

    public void addBoostedVanillaXp(long xp) {
        this.boostedVanillaXp += xp;
    }

    public void addBoostTimeSeconds(long secs) {
        this.boostTimeSeconds += secs;
    }

    public void addNetBoostXp(long xp) {
        this.netBoostXp += xp;
    }

    public long getSharedXpGiven() {
        return sharedXpGiven;
    }

    public long getSharedXpReceived() {
        return sharedXpReceived;
    }

    public void addSharedXpGiven(long xp) {
        this.sharedXpGiven += xp;
    }

    public void addSharedXpReceived(long xp) {
        this.sharedXpReceived += xp;
    }
}
