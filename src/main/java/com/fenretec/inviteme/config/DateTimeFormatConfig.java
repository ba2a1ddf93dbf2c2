/*
 * Reads date, expiry and boost-duration formatting options from the plugin config and turns
 * epoch-second timestamps and boost durations into display strings. loadConfig runs from the
 * constructor and can be called again to pick up config changes. It resolves the time zone first,
 * then builds both formatters against that zone. Whenever a value is invalid it logs a warning and
 * falls back to the server zone, the default pattern or the "full" boost format.
 */
package com.fenretec.inviteme.config;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.PlayerStats;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeFormatConfig {
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final InviteMe plugin;
    private DateTimeFormatter dateFormatter;
    private DateTimeFormatter expiryFormatter;
    private String boostTimeFormat;
    /** Resolved time zone used by {@link #dateFormatter} / {@link #expiryFormatter}. */
    private ZoneId zone;

    public DateTimeFormatConfig(InviteMe plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        String datePattern = plugin.getConfig().getString("date-time-formatting.date-pattern", DEFAULT_DATE_PATTERN);
        // Without its own setting, the expiry pattern reuses the date pattern, so both render
        // alike.
        String expiryPattern = plugin.getConfig().getString("date-time-formatting.expiry-pattern", datePattern);
        boostTimeFormat = plugin.getConfig().getString("date-time-formatting.boost-time-format", "full");
        // time zone the timestamps are rendered in
        String tz = plugin.getConfig().getString("date-time-formatting.timezone", "system");
        // The zone has to be assigned before the formatters are built, because createFormatter
        // reads this field; building them first would bind them to the zone from the previous
        // load, or to none on the first.
        zone = parseZoneId(tz);

        dateFormatter = createFormatter(datePattern);
        expiryFormatter = createFormatter(expiryPattern);

        if (!isValidBoostTimeFormat(boostTimeFormat)) {
            plugin.getLogger().warning(
                    "Invalid boost-time-format: '" + boostTimeFormat + "'. Valid options: full, short, compact. Using 'full'.");
            boostTimeFormat = "full";
        }
    }

    /** Resolves the configured time zone (or the server default for "system"/empty/invalid). */
    private ZoneId parseZoneId(String tz) {
        if (tz == null || tz.isEmpty() || "system".equalsIgnoreCase(tz)) return ZoneId.systemDefault();
        try {
            // Any parse failure is caught, so an unknown region such as "Mars/Base" logs a warning
            // and falls back to the server zone instead of aborting the load.
            return ZoneId.of(tz);
        } catch (Exception e) {
            plugin.getLogger().warning(
                    "Invalid timezone '" + tz + "': " + e.getMessage() + ". Using server timezone (" + ZoneId.systemDefault() + ").");
            return ZoneId.systemDefault();
        }
    }
    
    /** Creates a formatter with fallback to default pattern if invalid */
    private DateTimeFormatter createFormatter(String pattern) {
        if (pattern == null) {
            plugin.getLogger().warning("Date pattern is null, using default '" + DEFAULT_DATE_PATTERN + "'.");
            return DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN).withZone(zone);
        }
        try {
            return DateTimeFormatter.ofPattern(pattern).withZone(zone);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(
                    "Invalid date pattern '" + pattern + "': " + e.getMessage() + ". Using default pattern '" + DEFAULT_DATE_PATTERN + "'.");
            return DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN).withZone(zone);
        }
    }

    /** The time zone the timestamps are rendered in (the server default unless overridden). */
    public ZoneId getZone() {
        return zone;
    }

    private boolean isValidBoostTimeFormat(String format) {
        // Matching is exact and case-sensitive, so "Full" or "SHORT" is rejected and replaced with
        // "full".
        return "full".equals(format) || "short".equals(format) || "compact".equals(format);
    }

    public String formatDate(long epochSeconds) {
        // Input is seconds, not milliseconds; with the default pattern and a UTC zone, 0 renders
        // as "1970-01-01 00:00:00".
        return dateFormatter.format(Instant.ofEpochSecond(epochSeconds));
    }

    /** Formats an expiration timestamp using the config-driven {@code expiry-pattern}. */
    public String formatExpiry(long epochSeconds) {
        return expiryFormatter.format(Instant.ofEpochSecond(epochSeconds));
    }

    public String formatBoostTime(long boostTimeSeconds) {
        return PlayerStats.formatBoostSeconds(boostTimeSeconds, boostTimeFormat);
    }

    public DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }

    public DateTimeFormatter getExpiryFormatter() {
        return expiryFormatter;
    }

    public String getBoostTimeFormat() {
        return boostTimeFormat;
    }
}
