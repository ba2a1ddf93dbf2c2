package com.fenretec.inviteme.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and prints the plugin's startup report: a scannable checklist of what is on,
 * what is off, and what deserves attention, in plain language.
 *
 * <p>{@link #build(Snapshot, Messages)} reads only the snapshot it is handed into a list
 * of translated {@link Entry} lines — no Bukkit, no I/O. The plugin fills the
 * {@link Snapshot} upstream; the print methods hand the lines to a {@link ConsoleLogger}.
 */
public final class StartupReport {

    /** A locale file that had keys merged in, and whether the merged file was written back. */
    public record Patch(String file, int keysAdded, boolean written) {}

    /** Integration states the report distinguishes. */
    public enum LuckPermsState { DISABLED, ENABLED, MISSING }

    public enum PapiState { NOT_INSTALLED, REGISTERED, FAILED }

    /**
     * Everything the report needs to know, captured in the plugin. {@code unknownStorageType}
     * is null unless the configured backend was unrecognized; {@code migratedRecords} is
     * negative when no migration took place.
     */
    public record Snapshot(
            String language,
            int maxInvites,
            List<Patch> patches,
            String storageBackend,
            int invites,
            String unknownStorageType,
            int migratedRecords,
            boolean migrationRenamed,
            boolean pluginAccessMode,
            boolean whitelistOn,
            boolean syncEnabled,
            int syncIntervalMinutes,
            boolean boostEnabled,
            LuckPermsState luckPerms,
            String defaultGroup,
            PapiState papi,
            String papiError,
            boolean metricsEnabled,
            boolean updateChecksEnabled) {}

    /**
     * One line of the report. {@code text} is the already-translated message. {@code fix}
     * is the already-translated action sentence, shown on its own indented line under the
     * line whose {@code mark} is {@link ConsoleLogger.Mark#WARN}; null for a line with no
     * action.
     */
    public record Entry(ConsoleLogger.Mark mark, String text, String fix) {}

    /**
     * Static helpers only; never instantiated.
     */
    private StartupReport() {}

    /** Turns a {@link Snapshot} into the ordered, translated line list to print. */
    public static List<Entry> build(Snapshot s, Messages messages) {
        Lines lines = new Lines(messages);

        // Lines are emitted in exactly the order printed, so reordering these calls reorders the
        // report.
        lines.ok("console.config", "language", s.language(), "max", s.maxInvites());
        for (Patch patch : s.patches()) {
            // An unwritten patch still has its keys loaded in memory. The warning concerns only
            // the file on disk.
            if (patch.written()) {
                lines.ok("console.config_patched", "file", patch.file(), "count", patch.keysAdded());
            } else {
                lines.warn("console.locale_outdated", "console.locale_outdated_fix",
                        "file", patch.file(), "count", patch.keysAdded());
            }
        }

        lines.ok("console.storage", "backend", s.storageBackend(), "count", s.invites());
        if (s.unknownStorageType() != null) {
            lines.warn("console.storage_unknown", "console.storage_unknown_fix", "type", s.unknownStorageType());
        }
        // Zero counts as a migration that ran. Only a negative value means none took place.
        if (s.migratedRecords() >= 0) {
            if (s.migrationRenamed()) {
                lines.ok("console.storage_migrated", "count", s.migratedRecords());
            } else {
                lines.warn("console.storage_migrated_not_renamed", "console.storage_migrated_not_renamed_fix",
                        "count", s.migratedRecords());
            }
        }

        // Access and Sync are one conceptual block; in the common case they are one line.
        if (s.pluginAccessMode()) {
            lines.ok("console.access_plugin");
            // In plugin access mode, also having the whitelist on is reported as a double gate.
            if (s.whitelistOn()) {
                lines.warn("console.double_gate", "console.double_gate_fix");
            }
        } else {
            if (s.syncEnabled()) {
                lines.ok("console.access_native", "minutes", s.syncIntervalMinutes());
            } else {
                lines.ok("console.access_native_no_sync");
            }
            // Native mode can produce both warnings: open server and sync off.
            if (!s.whitelistOn()) {
                lines.warn("console.open_server", "console.open_server_fix");
            }
            // Native mode with auto-sync off gets its own warning.
            if (!s.syncEnabled()) {
                lines.warn("console.sync_off", "console.sync_off_fix");
            }
        }

        if (s.boostEnabled()) {
            lines.ok("console.boost_on");
        } else {
            lines.off("console.boost_off");
        }

        // A switch on a null enum throws NullPointerException, so luckPerms and papi must always
        // be set.
        switch (s.luckPerms()) {
            case DISABLED -> lines.off("console.luckperms_off");
            case ENABLED -> lines.ok("console.luckperms_on", "group", s.defaultGroup());
            case MISSING -> lines.warn("console.luckperms_missing", "console.luckperms_missing_fix");
        }

        switch (s.papi()) {
            case NOT_INSTALLED -> lines.off("console.papi_off");
            case REGISTERED -> lines.ok("console.papi_on");
            // A null papiError is rendered as the text "null" by the placeholder substitution.
            case FAILED -> lines.warn("console.papi_failed", "console.papi_failed_fix", "error", s.papiError());
        }

        if (s.metricsEnabled()) {
            lines.ok("console.metrics_on");
        } else {
            lines.off("console.metrics_off");
        }
        if (!s.updateChecksEnabled()) {
            lines.warn("console.updates_off", "console.updates_off_fix");
        }

        return lines.entries;
    }

    /** Accumulates translated lines; the fix line travels attached to its parent entry. */
    private static final class Lines {
        private final Messages messages;
        private final List<Entry> entries = new ArrayList<>();

        Lines(Messages messages) {
            this.messages = messages;
        }

        void ok(String key, Object... replacements) {
            // Translation happens at build time, so the list reflects the Messages instance passed
            // in. After a reload, build again.
            entries.add(new Entry(ConsoleLogger.Mark.OK, messages.get(key, replacements), null));
        }

        void off(String key, Object... replacements) {
            entries.add(new Entry(ConsoleLogger.Mark.OFF, messages.get(key, replacements), null));
        }

        void warn(String key, String fixKey, Object... replacements) {
            // Text and fix share one replacement list, so a fix sentence can use the same
            // placeholders as its status line.
            entries.add(new Entry(ConsoleLogger.Mark.WARN,
                    messages.get(key, replacements), messages.get(fixKey, replacements)));
        }
    }

    /** Number of blank lines printed before and after the startup report. */
    static final int SPACING = 2;

    /**
     * The startup report with breathing room and the title on top. The blank lines bracket
     * the whole title-plus-checklist group. Reloads call {@link #printReload}.
     *
     * @param headerLines the name/version, server and author lines, beside the logo when {@code drawLogo}
     */
    public static void printStartup(List<String> headerLines, boolean drawLogo,
                                    List<Entry> entries, ConsoleLogger console) {
        // With SPACING = 2, two blank lines come before the header and two after the checklist.
        for (int i = 0; i < SPACING; i++) {
            console.blank();
        }
        console.header(headerLines, drawLogo);
        print(entries, console);
        for (int i = 0; i < SPACING; i++) {
            console.blank();
        }
    }

    /** The reload echo: a one-line header plus the checklist, with none of the startup padding. */
    public static void printReload(String title, List<Entry> entries, ConsoleLogger console) {
        console.plain(title);
        print(entries, console);
    }

    /** The shared body: each status line with its indented fix sentence directly beneath. */
    public static void print(List<Entry> entries, ConsoleLogger console) {
        for (Entry entry : entries) {
            console.status(entry.mark(), entry.text());
            // Entries from ok() and off() carry a null fix and print as a single line.
            if (entry.fix() != null) {
                console.fix(entry.fix());
            }
        }
    }
}
