package com.fenretec.inviteme.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Short human durations: {@code 30m}, {@code 12h}, {@code 7d} in, {@code 2d 3h} out.
 */
public final class Durations {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR   = 60 * MINUTE;
    private static final long DAY    = 24 * HOUR;

    private static final long[]   UNIT_MILLIS = {DAY, HOUR, MINUTE, SECOND};
    private static final String[] UNIT_NAMES  = {"d", "h", "m", "s"};

    /** A positive amount followed by one unit: s, m, h or d. */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})([smhd])", Pattern.CASE_INSENSITIVE);

    private Durations() {}

    /**
     * Formats a duration with its two largest non-zero units ({@code 2d 3h}, {@code 5m 10s},
     * {@code 12s}); below one second it reads {@code 0s}.
     */
    public static String format(long millis) {
        List<String> parts = new ArrayList<>();
        long rest = millis;
        for (int i = 0; i < UNIT_MILLIS.length && parts.size() < 2; i++) {
            long amount = rest / UNIT_MILLIS[i];
            rest %= UNIT_MILLIS[i];
            if (amount > 0) parts.add(amount + UNIT_NAMES[i]);
        }
        return parts.isEmpty() ? "0s" : String.join(" ", parts);
    }

    /**
     * Parses {@code 30s}, {@code 30m}, {@code 12h} or {@code 7d} into milliseconds.
     *
     * @return the duration in milliseconds, or {@code null} when the text is not a positive duration
     */
    public static Long parse(String text) {
        Matcher m = DURATION.matcher(text);
        if (!m.matches()) return null;
        long amount = Long.parseLong(m.group(1));
        if (amount == 0) return null;
        int unit = List.of(UNIT_NAMES).indexOf(m.group(2).toLowerCase());
        return amount * UNIT_MILLIS[unit];
    }
}
