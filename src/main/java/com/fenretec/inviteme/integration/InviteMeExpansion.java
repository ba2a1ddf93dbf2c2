/*
 * Turns PlaceholderAPI tokens under the "inviteme" prefix into text for one player, using the
 * plugin's invite data, invite-limit checks, boost manager and message table. onRequest first
 * hands the token to UpdatePlaceholders for the version tokens. It then compares the token,
 * ignoring case, against each invite, leaderboard, boost and progress token in turn, and returns
 * on the first match. Tokens that need a limit or the unlimited check need the player to be
 * online, while tokens read from stored invite data work from the UUID of an offline player.
 * Private helpers turn counts into a ten-character bar and epoch-second timestamps into remaining
 * time, dates or elapsed days.
 */
package com.fenretec.inviteme.integration;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.utils.MutualBoostManager;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plugin reference is the only state, set once in the constructor and read on every request.
 */
public class InviteMeExpansion extends PlaceholderExpansion {

    private final InviteMe plugin;

    public InviteMeExpansion(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI strips this prefix, so %inviteme_used_invites% reaches onRequest with
        // params "used_invites".
        return "inviteme";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        // The version reported to PlaceholderAPI is the plugin's own metadata version, the same
        // value passed on to the version tokens below.
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Update-checker tokens
        var update = UpdatePlaceholders.resolve(params,
                plugin.getPluginMeta().getVersion(), plugin.getUpdateStatus());
        // resolve gives null for tokens it does not handle, so only then does control fall through
        // to the invite tokens below.
        if (update != null) return update;

        // %inviteme_max_invites% - Uses custom limit system
        if (params.equalsIgnoreCase("max_invites")) {
            // getPlayer is null when the player is offline, and the limit checks below take an
            // online Player.
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            // With no online player the plugin-wide value from getMaxInvites is shown instead of a
            // per-player limit.
            if (player == null) return String.valueOf(plugin.getMaxInvites());
            if (plugin.hasUnlimitedInvites(player)) return "∞";
            return String.valueOf(plugin.getCustomInviteLimit(player));
        }

        // %inviteme_used_invites%
        if (params.equalsIgnoreCase("used_invites")) {
            if (offlinePlayer == null) return "0";
            // Counts are read by UUID from stored data, so this token also works for offline
            // players.
            return String.valueOf(plugin.getInviteData().getInviteCount(offlinePlayer.getUniqueId()));
        }

        // %inviteme_remaining_invites%
        if (params.equalsIgnoreCase("remaining_invites")) {
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            if (player == null) return "0";

            if (plugin.hasUnlimitedInvites(player)) {
                return "∞";
            }

            int limit = plugin.getCustomInviteLimit(player);
            int used = plugin.getInviteData().getInviteCount(player.getUniqueId());
            // Clamps at zero when more invites were used than the current limit allows, e.g. limit
            // 3 and 5 used gives "0" rather than "-2".
            return String.valueOf(Math.max(0, limit - used));
        }

        // %inviteme_has_unlimited%
        if (params.equalsIgnoreCase("has_unlimited")) {
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            if (player == null) return "false";
            return String.valueOf(plugin.hasUnlimitedInvites(player));
        }

        // %inviteme_invited_players%
        if (params.equalsIgnoreCase("invited_players")) {
            if (offlinePlayer == null) return "0";
            // Returns the same count as used_invites.
            return String.valueOf(plugin.getInviteData().getInviteCount(offlinePlayer.getUniqueId()));
        }

        // %inviteme_invited_list%
        if (params.equalsIgnoreCase("invited_list")) {
            if (offlinePlayer == null) return plugin.getMessages().get("placeholders.none");

            List<InviteRecord> invites = plugin.getInviteData().getInvites(offlinePlayer.getUniqueId());
            if (invites.isEmpty()) return plugin.getMessages().get("placeholders.none");

            StringBuilder list = new StringBuilder();
            int count = 0;
            // Joins at most five names with ", " and then stops; with seven invites the result is
            // five names followed by " +2".
            for (InviteRecord record : invites) {
                if (count > 0) list.append(", ");
                list.append(record.getInvitedName());
                count++;
                if (count >= 5) {
                    // The suffix appears only when there are more than five records, so exactly
                    // five yields the five names alone.
                    if (invites.size() > 5) {
                        list.append(" +").append(invites.size() - 5);
                    }
                    break;
                }
            }
            return list.toString();
        }

        // %inviteme_is_invited%
        if (params.equalsIgnoreCase("is_invited")) {
            if (offlinePlayer == null) return "false";
            return String.valueOf(plugin.getInviteData().wasInvited(offlinePlayer.getUniqueId()));
        }

        // %inviteme_invited_by%
        if (params.equalsIgnoreCase("invited_by")) {
            if (offlinePlayer == null) return plugin.getMessages().get("placeholders.none");
            // An empty Optional means the player has no recorded inviter, and the "none" message
            // is shown.
            return plugin.getInviteData().getInviter(offlinePlayer.getUniqueId())
                    .orElse(plugin.getMessages().get("placeholders.none"));
        }

        // %inviteme_is_invited_temp%
        if (params.equalsIgnoreCase("is_invited_temp")) {
            if (offlinePlayer == null) return "false";
            // A record that is not temporary gives "false", the same as having no record.
            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .map(r -> String.valueOf(r.isTemporary()))
                    .orElse("false");
        }

        // %inviteme_invite_expires_in%
        if (params.equalsIgnoreCase("invite_expires_in")) {
            if (offlinePlayer == null) return "N/A";

            // A permanent invite and a missing record both show the "permanent" message; only
            // temporary records reach formatTimeRemaining.
            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .filter(InviteRecord::isTemporary)
                    .map(r -> formatTimeRemaining(r.getExpiresAt()))
                    .orElse(plugin.getMessages().get("placeholders.permanent"));
        }

        // %inviteme_invite_expires_formatted%
        if (params.equalsIgnoreCase("invite_expires_formatted")) {
            if (offlinePlayer == null) return "N/A";

            // This token filters on a non-null expiry rather than on isTemporary, so any record
            // that carries an expiry gets a date.
            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .filter(r -> r.getExpiresAt() != null)
                    .map(r -> formatExpiryDate(r.getExpiresAt()))
                    .orElse(plugin.getMessages().get("placeholders.permanent"));
        }

        // %inviteme_invite_date%
        if (params.equalsIgnoreCase("invite_date")) {
            if (offlinePlayer == null) return "N/A";

            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .map(r -> formatInviteDate(r.getTimestamp()))
                    .orElse("N/A");
        }

        // %inviteme_days_since_invite%
        if (params.equalsIgnoreCase("days_since_invite")) {
            if (offlinePlayer == null) return "0";

            // Whole days since the invite, rounded down by calculateDaysSince.
            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .map(r -> String.valueOf(calculateDaysSince(r.getTimestamp())))
                    .orElse("0");
        }

        // %inviteme_inviter_uuid%
        if (params.equalsIgnoreCase("inviter_uuid")) {
            if (offlinePlayer == null) return "N/A";

            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .map(InviteRecord::getInviterUuid)
                    .orElse("N/A");
        }

        // %inviteme_invite_timestamp%
        if (params.equalsIgnoreCase("invite_timestamp")) {
            if (offlinePlayer == null) return "0";

            return plugin.getInviteData().getInviterRecord(offlinePlayer.getUniqueId())
                    .map(r -> String.valueOf(r.getTimestamp()))
                    .orElse("0");
        }

        // %inviteme_total_invites%
        if (params.equalsIgnoreCase("total_invites")) {
            return String.valueOf(plugin.getInviteData().getTotalInvites());
        }

        // %inviteme_total_players%
        if (params.equalsIgnoreCase("total_players")) {
            return String.valueOf(plugin.getInviteData().getTotalInvitedPlayers());
        }

        // %inviteme_top_inviter%
        if (params.equalsIgnoreCase("top_inviter")) {
            // Only the single highest entry is requested; both a null and an empty list fall back
            // to the "none" message.
            List<Map.Entry<String, Integer>> top = plugin.getInviteData().getTopInviters(1);
            if (top == null || top.isEmpty()) return plugin.getMessages().get("placeholders.none");
            // The entry key is the inviter's name and its value is the invite count.
            return top.getFirst().getKey();
        }

        // %inviteme_top_inviter_count%
        if (params.equalsIgnoreCase("top_inviter_count")) {
            List<Map.Entry<String, Integer>> top = plugin.getInviteData().getTopInviters(1);
            if (top == null || top.isEmpty()) return "0";
            return String.valueOf(top.getFirst().getValue());
        }

        // %inviteme_boost_active% - Check if player has an active boost
        if (params.equalsIgnoreCase("boost_active")) {
            // Boost state is reported only for online players and only when a boost manager exists
            // and is enabled; otherwise the answer is "false".
            if (offlinePlayer == null || !offlinePlayer.isOnline()) return "false";
            var boostManager = plugin.getBoostManager();
            if (boostManager == null || !boostManager.isEnabled()) return "false";
            return String.valueOf(boostManager.hasActiveBoost(offlinePlayer.getUniqueId()));
        }

        // %inviteme_boost_partners% - Get number of active boost partners
        if (params.equalsIgnoreCase("boost_partners")) {
            if (offlinePlayer == null || !offlinePlayer.isOnline()) return "0";
            var boostManager = plugin.getBoostManager();
            if (boostManager == null || !boostManager.isEnabled()) return "0";
            return String.valueOf(boostManager.getBoostPartnerCount(offlinePlayer.getUniqueId()));
        }

        // %inviteme_boost_multiplier% - Get the effective multiplier (e.g., 1.5)
        if (params.equalsIgnoreCase("boost_multiplier")) {
            var boostManager = plugin.getBoostManager();
            // Unlike the other boost tokens, this one does not require the player to be online.
            // The value is formatted to one decimal place using the default locale, e.g. 1.5 gives
            // "1.5".
            if (offlinePlayer == null || boostManager == null || !boostManager.isEnabled()) return "1.0";
            double multiplier = boostManager.getEffectiveMultiplier(offlinePlayer.getUniqueId());
            return String.format("%.1f", multiplier);
        }

        // %inviteme_boost_percentage% - Get boost as percentage (e.g., "50%")
        if (params.equalsIgnoreCase("boost_percentage")) {
            var boostManager = plugin.getBoostManager();
            if (offlinePlayer == null || boostManager == null || !boostManager.isEnabled()) return "0%";
            double multiplier = boostManager.getEffectiveMultiplier(offlinePlayer.getUniqueId());
            // The cast truncates toward zero, so 1.5 gives 50 and 1.255 gives 25.
            int percentage = (int) ((multiplier - 1.0) * 100);
            return percentage + "%";
        }

        // %inviteme_invites_bar% - Visual progress bar of used invites (e.g., "█████░░░░░")
        if (params.equalsIgnoreCase("invites_bar")) {
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            // An offline player sees an empty bar of ten characters.
            if (player == null) return "░░░░░░░░░░";

            if (plugin.hasUnlimitedInvites(player)) {
                // Unlimited players see a full bar, because there is no limit to measure against.
                return "██████████";
            }

            int limit = plugin.getCustomInviteLimit(player);
            int used = plugin.getInviteData().getInviteCount(player.getUniqueId());

            // The bar is ten characters long; see createProgressBar for the rounding rules.
            return createProgressBar(used, limit, 10);
        }

        // %inviteme_invites_percentage% - Usage percentage (e.g., "50%")
        if (params.equalsIgnoreCase("invites_percentage")) {
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            if (player == null) return "0%";

            if (plugin.hasUnlimitedInvites(player)) {
                return "100%";
            }

            int limit = plugin.getCustomInviteLimit(player);
            int used = plugin.getInviteData().getInviteCount(player.getUniqueId());

            // A zero limit would divide by zero, so the code returns "0%" before computing.
            if (limit == 0) return "0%";
            // Truncated toward zero and not capped: 3 used of 4 gives 75%, and 5 of 4 gives 125%.
            int percentage = (int) ((used * 100.0) / limit);
            return percentage + "%";
        }

        // %inviteme_status% - Returns the unknown, unlimited, full or limited status message
        if (params.equalsIgnoreCase("status")) {
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            if (player == null) return plugin.getMessages().get("placeholders.unknown");

            if (plugin.hasUnlimitedInvites(player)) {
                return plugin.getMessages().get("placeholders.unlimited");
            }

            int limit = plugin.getCustomInviteLimit(player);
            int used = plugin.getInviteData().getInviteCount(player.getUniqueId());

            // Using ">=" means a player over the limit, or one with a limit of 0, is reported as
            // full.
            if (used >= limit) {
                return plugin.getMessages().get("placeholders.full");
            }
            return plugin.getMessages().get("placeholders.limited");
        }

        // %inviteme_rank% - Get player rank in top inviters leaderboard (1, 2, 3...)
        if (params.equalsIgnoreCase("rank")) {
            if (offlinePlayer == null) return "N/A";

            // Only the first 100 leaderboard entries are searched, so a player ranked lower, or
            // not listed at all, gets "N/A".
            List<Map.Entry<String, Integer>> topInviters = plugin.getInviteData().getTopInviters(100);
            String playerName = offlinePlayer.getName();

            for (int i = 0; i < topInviters.size(); i++) {
                // Names are compared exactly, including case. A player with no known name has
                // getName null, equals returns false, and the result is "N/A".
                if (topInviters.get(i).getKey().equals(playerName)) {
                    // List positions start at zero, so the first entry is rank 1.
                    return String.valueOf(i + 1);
                }
            }
            return "N/A";
        }

        // Returning null tells PlaceholderAPI the token is unknown, so it leaves the text
        // unparsed.
        return null;
    }

    /**
     * Creates a visual progress bar.
     * @param current Current value
     * @param max Maximum value
     * @param length Length of the bar in characters
     * @return Progress bar string like "██████░░░░"
     */
    private String createProgressBar(int current, int max, int length) {
        // A zero maximum returns an empty bar before the division below can run.
        if (max == 0) return "░".repeat(length);

        // Integer division rounds down, e.g. 3 of 7 over 10 gives 30 / 7 = 4 filled cells. The cap
        // on the next line handles a current value above the maximum, e.g. 12 of 10 gives 12,
        // which is cut to 10.
        int filled = current * length / max;
        filled = Math.min(filled, length); // Cap at max length

        String filledBar = "█".repeat(filled);
        String emptyBar = "░".repeat(length - filled);

        return filledBar + emptyBar;
    }

    /**
     * Formats the time remaining until an expiration timestamp.
     * @param expiresAtSeconds Expiration timestamp in seconds (UNIX)
     * @return Formatted time string like "2 days" or "5 hours"
     */
    private String formatTimeRemaining(long expiresAtSeconds) {
        long now = Instant.now().getEpochSecond();
        long secondsRemaining = expiresAtSeconds - now;

        // Expiries at or before the current second show the "expired" message instead of a zero or
        // negative time.
        if (secondsRemaining <= 0) {
            return plugin.getMessages().get("placeholders.expired");
        }

        // Only the largest non-zero unit is shown: 90000 seconds is 1 day and 1 hour, which gives
        // "1 day".
        long days = secondsRemaining / 86400;
        long hours = (secondsRemaining % 86400) / 3600;
        long minutes = (secondsRemaining % 3600) / 60;

        if (days > 0) {
            return days + " " + plugin.getMessages().get(days == 1 ? "placeholders.time.day" : "placeholders.time.days");
        } else if (hours > 0) {
            return hours + " " + plugin.getMessages().get(hours == 1 ? "placeholders.time.hour" : "placeholders.time.hours");
        } else {
            // Less than a minute remaining, e.g. 30 seconds, is shown as "1 minute" rather than "0
            // minutes".
            minutes = Math.max(1, minutes);
            return minutes + " " + plugin.getMessages().get(minutes == 1 ? "placeholders.time.minute" : "placeholders.time.minutes");
        }
    }

    /**
     * Formats an expiration timestamp as a readable date.
     * @param expiresAtSeconds Expiration timestamp in seconds (UNIX)
     * @return Formatted date string like "15 Jan"
     */
    private String formatExpiryDate(long expiresAtSeconds) {
        Instant expiry = Instant.ofEpochSecond(expiresAtSeconds);
        // Gives the day of the month without padding and a short month name in the default locale.
        // The zone comes from the plugin's date-time config, so the day can differ from UTC.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d MMM")
                .withZone(plugin.getDateTimeFormatConfig().getZone());
        return formatter.format(expiry);
    }

    /**
     * Formats an invite timestamp as a readable date.
     * @param timestampSeconds Invite timestamp in seconds (UNIX)
     * @return Formatted date string in the form "dd/MM/yyyy"
     */
    private String formatInviteDate(long timestampSeconds) {
        Instant invite = Instant.ofEpochSecond(timestampSeconds);
        // Uses the same configured zone as formatExpiryDate, so both dates agree on the day
        // boundary.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
                .withZone(plugin.getDateTimeFormatConfig().getZone());
        return formatter.format(invite);
    }

    /**
     * Calculates how many days ago an invite was sent.
     * @param timestampSeconds Invite timestamp in seconds (UNIX)
     * @return Number of days since the invite
     */
    private long calculateDaysSince(long timestampSeconds) {
        long now = Instant.now().getEpochSecond();
        long secondsElapsed = now - timestampSeconds;
        // Integer division truncates, so 172799 seconds gives 1 day. A timestamp later than now
        // gives zero or a negative count.
        return secondsElapsed / 86400; // Convert to days
    }
}
