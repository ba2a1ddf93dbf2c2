package com.fenretec.inviteme.integration;

import com.fenretec.inviteme.utils.VersionChecker;

/**
 * PlaceholderAPI tokens exposing update-checker state from the given status.
 * Returns {@code null} for any unknown token so PlaceholderAPI leaves it unparsed.
 */
final class UpdatePlaceholders {

    private UpdatePlaceholders() {}

    /**
     * Only these three states mean a check has completed, so latest_version reads "unknown" until
     * then.
     */
    static String resolve(String params, String installedVersion, VersionChecker.UpdateStatus status) {
        boolean known = status.state() == VersionChecker.State.UP_TO_DATE
                || status.state() == VersionChecker.State.UPDATE_AVAILABLE
                || status.state() == VersionChecker.State.NOT_LISTED;

        // Lower-casing makes tokens case-insensitive, matching equalsIgnoreCase in the caller.
        return switch (params.toLowerCase()) {
            case "version" -> installedVersion;
            case "latest_version" -> !known ? "unknown"
                    : (status.updateAvailable() ? status.bestVersion().versionNumber() : installedVersion);
            case "update_available" -> String.valueOf(status.updateAvailable());
            case "versions_behind" -> String.valueOf(status.updateAvailable() ? status.versionsBehind() : 0);
            default -> null;
        };
    }
}
