package com.fenretec.inviteme.utils;

import java.util.regex.Pattern;

/**
 * Formats version strings the way people expect to see them in a sentence.
 */
public final class Versions {

    private Versions() {}

    /**
     * The human-facing label of a version: "v" + the version when it starts with
     * at least three dot-separated numbers (5.6.1 -> "v5.6.1"), untouched for
     * anything else (null, "unknown", a version that already starts with "v").
     */
    public static String label(String version) {
        // lookingAt needs only a prefix match, so "5.6.0-SNAPSHOT" becomes "v5.6.0-SNAPSHOT",
        // while two-part "1.20" stays as it is.
        return version != null && NUMERIC_VERSION.matcher(version).lookingAt()
                ? "v" + version
                : version;
    }

    /**
     * Three or more dot-separated numbers — "5.6.0", "5.6.0.1".
     */
    private static final Pattern NUMERIC_VERSION =
            Pattern.compile("\\d+(\\.\\d+){2,}");
}
