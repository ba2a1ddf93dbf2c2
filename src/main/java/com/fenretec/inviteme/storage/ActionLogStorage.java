package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.ActionLogEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Storage contract for persistent action logging (audit trail).
 */
public interface ActionLogStorage {

    /** Logs an action with an optional reason. */
    void logAction(String actionType, String actorName, String actorUuid,
                   String targetName, String targetUuid, String reason);

    /**
     * Imports a pre-built entry during a migration from another storage format.
     *
     * <p>The default implementation falls back to
     * {@link #logAction(String, String, String, String, String, String)}.</p>
     */
    default void importAction(ActionLogEntry entry) {
        // logAction takes no timestamp, so this fallback does not pass entry.getTimestamp(); the
        // stored time is whatever logAction assigns.
        logAction(entry.getActionType(), entry.getActorName(), entry.getActorUuid(),
                entry.getTargetName(), entry.getTargetUuid(), entry.getReason());
    }

    /** Returns the most recent {@code limit} actions. */
    List<ActionLogEntry> getLog(int limit);

    /**
     * Returns up to {@code limit} entries where {@code playerUuid} is either the actor
     * or the target.
     */
    List<ActionLogEntry> getPlayerLog(String playerUuid, int limit);

    /**
     * Exports all log entries to a CSV file.
     * Creates parent directories when they are missing.
     *
     * @throws IOException if the file cannot be written.
     */
    default void exportToCsv(File file) throws IOException {
        // A limit of 0 is passed to request every entry. getLog implementations must treat 0 as no
        // limit for the export to be complete.
        writeCsv(file, getLog(0));
    }

    /**
     * Exports all log entries for a specific player to a CSV file.
     * Creates parent directories when they are missing.
     *
     * @throws IOException if the file cannot be written.
     */
    default void exportPlayerToCsv(String playerUuid, File file) throws IOException {
        writeCsv(file, getPlayerLog(playerUuid, 0));
    }

    private void writeCsv(File file, List<ActionLogEntry> entries) throws IOException {
        File parentFile = file.getParentFile();
        // A null parent means a bare file name in the working directory. A false result from
        // mkdirs becomes an IOException.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("Could not create directory: " + parentFile.getAbsolutePath());
        }

        // FileWriter truncates an existing file. Try-with-resources flushes and closes it even if
        // a row throws.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write("timestamp,action_type,actor_name,actor_uuid,target_name,target_uuid,reason");
            bw.newLine();
            for (ActionLogEntry e : entries) {
                bw.write(csvRow(e));
                bw.newLine();
            }
        }
    }

    private static String csvRow(ActionLogEntry e) {
        // Only the names and the reason pass through csvEsc. The date, action type and UUIDs are
        // written raw, so they must not contain commas.
        return String.join(",",
                e.getFormattedDate(),
                e.getActionType(),
                csvEsc(e.getActorName()),
                e.getActorUuid(),
                csvEsc(e.getTargetName()),
                e.getTargetUuid(),
                e.getReason() != null ? csvEsc(e.getReason()) : ""
        );
    }

    /** Wraps a CSV field in double-quotes when it contains a comma, double-quote, or newline. */
    private static String csvEsc(String v) {
        if (v == null) return "";
        if (v.contains(",") || v.contains("\"") || v.contains("\n")) {
            // Embedded quotes are doubled inside the quoted field, so a"b becomes "a""b".
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }

    /** Returns the total number of recorded log entries. */
    int getTotalEntries();

    /**
     * Returns the number of times {@code actorUuid} performed {@code actionType}.
     */
    int countActions(String actionType, String actorUuid);

    /**
     * Returns the Unix-epoch timestamp of the most recent {@code actionType} by
     * {@code actorUuid}, or {@link Optional#empty()} if none exists.
     */
    Optional<Long> getLastActionTimestamp(String actionType, String actorUuid);

    /** Loads data from storage (creates empty structures if needed). */
    void load();

    /** Closes any open connections. */
    void close();
}
