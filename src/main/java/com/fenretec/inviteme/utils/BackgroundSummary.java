package com.fenretec.inviteme.utils;

/**
 * Holds the results of the slow startup probes (whitelist sync, skin load,
 * version check) and prints them once, as a single console status line.
 * <p>
 * Each probe resolves independently and in any order. Whichever fills the
 * last open slot prints the summary; a timeout fills any slot still open as
 * pending, and a disabled probe starts out filled.
 */
public final class BackgroundSummary {

    private final Messages messages;
    private final ConsoleLogger console;

    /**
     * A null slot is still open. Any text means it is filled. printed makes sure the summary
     * prints at most once.
     */
    private String sync;
    private String skins;
    private String version;
    private VersionChecker.UpdateStatus versionStatus;
    private boolean printed;

    public BackgroundSummary(Messages messages, ConsoleLogger console,
                             boolean syncExpected, boolean versionExpected) {
        this.messages = messages;
        this.console = console;
        // A disabled probe starts out filled, so the summary never waits for it.
        if (!syncExpected) {
            this.sync = messages.get("console.bg_sync_off");
        }
        if (!versionExpected) {
            this.version = messages.get("console.bg_version_off");
        }
    }

    public synchronized void syncDone(int added, int removed) {
        // The first result wins. A late result after a timeout already filled the slot as pending
        // is dropped.
        if (sync != null) {
            return;
        }
        sync = messages.get("console.bg_sync",
                "added", added,
                "removed", removed);
        printIfComplete();
    }

    public synchronized void skinsQueued(int count) {
        if (skins != null) {
            return;
        }
        // A queue of 0 skins reads as ready rather than as loading 0.
        skins = count == 0
                ? messages.get("console.bg_skins_ready")
                : messages.get("console.bg_skins_loading", "count", count);
        printIfComplete();
    }

    /**
     * Records the version check's outcome.
     *
     * @return {@code true} if the outcome was recorded, {@code false} if the
     *         summary had already been printed
     */
    public synchronized boolean versionChecked(VersionChecker.UpdateStatus status) {
        // Unlike the other slots, version is overwritten by any answer until the summary prints,
        // including a prefilled "off".
        if (printed) {
            return false; // timed out first — the late answer has no slot left
        }
        // Kept so printIfComplete can pick the marker. It stays null when the slot was filled by
        // prefill or timeout.
        versionStatus = status;
        version = describeVersion(messages, status);
        printIfComplete();
        return true;
    }

    /**
     * Prints whatever has arrived and marks anything still open as pending.
     */
    public synchronized void timeout() {
        if (printed) {
            return;
        }
        if (sync == null) {
            sync = messages.get("console.bg_sync_pending");
        }
        if (skins == null) {
            skins = messages.get("console.bg_skins_pending");
        }
        if (version == null) {
            version = messages.get("console.bg_version_pending");
        }
        // At this point every slot is filled, so this call always prints.
        printIfComplete();
    }

    public static String describeVersion(Messages messages, VersionChecker.UpdateStatus status) {
        // An error takes precedence over state, so a failed check always reads as failed.
        if (status.error() != null) {
            return messages.get("console.bg_version_failed", "error", status.error());
        }
        return switch (status.state()) {
            case DISABLED -> messages.get("console.bg_version_off");
            case NOT_CHECKED -> messages.get("console.bg_version_pending");
            case UP_TO_DATE -> messages.get("console.bg_version_up_to_date",
                    "version", Versions.label(status.currentVersion()));
            case NOT_LISTED -> messages.get("console.bg_version_not_listed",
                    "version", Versions.label(status.bestVersion().versionNumber()),
                    "mc_version", status.currentMCVersion());
            case UPDATE_AVAILABLE -> messages.get("console.bg_version_update",
                    "version", Versions.label(status.bestVersion().versionNumber()),
                    "count", status.versionsBehind());
        };
    }

    /**
     * Called only from synchronized methods, so the slot checks and the printed flag change under
     * the same lock.
     */
    private void printIfComplete() {
        if (printed || sync == null || skins == null || version == null) {
            return;
        }
        printed = true;

        String block = messages.get("console.background",
                "sync", sync, "skins", skins, "version", version);

        // The status marker stands for the whole line, so it surfaces a failed
        // check or an available update
        VersionChecker.UpdateStatus status = versionStatus;
        // A null status, from prefill or timeout, falls through to the OK marker.
        if (status != null && status.error() != null) {
            console.status(ConsoleLogger.Mark.WARN, block);
            console.fix(messages.get("console.update_check_fix"));
        } else if (status != null && status.updateAvailable()) {
            console.status(ConsoleLogger.Mark.WARN, block);
            console.fix(messages.get("console.update_download",
                    "url", status.bestVersion().pageUrl()));
        } else {
            console.status(ConsoleLogger.Mark.OK, block);
        }
    }
}
