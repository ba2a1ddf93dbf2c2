package com.fenretec.inviteme.models;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Represents a single entry in the action log (audit trail).
 * Records an action with actor, target, timestamp, and an optional human-readable reason.
 */
public class ActionLogEntry {

    /** Sentinel UUID used when an entry has no associated player (e.g. console actions). */
    public static final String CONSOLE_UUID = "00000000-0000-0000-0000-000000000000";

    // -------------------------------------------------------------------------
    // Default date formatter (system timezone).
    // -------------------------------------------------------------------------
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final String actionType;
    private final String actorName;
    private final String actorUuid;
    private final String targetName;
    private final String targetUuid;
    /**
     * Epoch seconds, not milliseconds: both formatters read it with Instant.ofEpochSecond, so a
     * millisecond value would print a date far in the future.
     */
    private final long timestamp;
    /** Human-readable explanation of why this action was performed. May be {@code null}. */
    private final String reason;

    /**
     * No field is checked here. Only reason is documented as nullable, and an actor with no player
     * carries CONSOLE_UUID as actorUuid.
     */
    public ActionLogEntry(String actionType, String actorName, String actorUuid,
                          String targetName, String targetUuid, long timestamp, String reason) {
        this.actionType = actionType;
        this.actorName  = actorName;
        this.actorUuid  = actorUuid;
        this.targetName = targetName;
        this.targetUuid = targetUuid;
        this.timestamp  = timestamp;
        this.reason     = reason;
    }

    public String getActionType() { return actionType; }
    public String getActorName()  { return actorName; }
    public String getActorUuid()  { return actorUuid; }
    public String getTargetName() { return targetName; }
    public String getTargetUuid() { return targetUuid; }
    public long getTimestamp()    { return timestamp; }
    public String getReason()     { return reason; }

    /** Returns the timestamp as a {@code yyyy-MM-dd HH:mm:ss} string in the system timezone. */
    public String getFormattedDate() {
        return FORMATTER.format(Instant.ofEpochSecond(timestamp));
    }

    /** Returns the timestamp using a caller-supplied formatter. */
    public String getFormattedDate(DateTimeFormatter formatter) {
        // The supplied formatter must carry a zone, because an Instant has no calendar fields; one
        // built from a bare pattern throws when formatting.
        return formatter.format(Instant.ofEpochSecond(timestamp));
    }
}
