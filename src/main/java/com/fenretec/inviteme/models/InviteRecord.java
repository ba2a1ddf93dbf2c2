package com.fenretec.inviteme.models;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Set;

/**
 * Represents an invite record in the plugin.
 */
public class InviteRecord {

    /**
     * Same pattern and system zone as ActionLogEntry. DateTimeFormatter is immutable, so one
     * shared instance serves every caller.
     */
    private static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /** UUIDs that do not belong to a real player (e.g. the console sentinel UUID). */
    private static final Set<String> NON_PLAYER_UUIDS = Set.of(
            "00000000-0000-0000-0000-000000000000"
    );

    private final String invitedUuid;
    private final String invitedName;
    private final String inviterName;
    private final String inviterUuid; // null if unknown
    private final long timestamp;
    /**
     * Epoch seconds, compared against Instant.now().getEpochSecond().
     */
    private final Long expiresAt; // null = permanent
    /**
     * Depth 0 is a direct invite; every shorter constructor chains down with 0.
     */
    private final int inviteDepth;

    public InviteRecord(String invitedUuid, String invitedName, String inviterName, String inviterUuid,
                        long timestamp, Long expiresAt, int inviteDepth) {
        this.invitedUuid = invitedUuid;
        this.invitedName = invitedName;
        this.inviterName = inviterName;
        this.inviterUuid = inviterUuid;
        this.timestamp = timestamp;
        this.expiresAt = expiresAt;
        this.inviteDepth = inviteDepth;
    }

    /** Convenience constructor for direct invites (depth 0). */
    public InviteRecord(String invitedUuid, String invitedName, String inviterName, String inviterUuid,
                        long timestamp, Long expiresAt) {
        this(invitedUuid, invitedName, inviterName, inviterUuid, timestamp, expiresAt, 0);
    }

    /** Convenience constructor for invites without a known inviterUuid. */
    public InviteRecord(String invitedUuid, String invitedName, String inviterName,
                        long timestamp, Long expiresAt) {
        this(invitedUuid, invitedName, inviterName, null, timestamp, expiresAt);
    }

    /** Convenience constructor for invites without expiration or inviterUuid. */
    public InviteRecord(String invitedUuid, String invitedName, String inviterName, long timestamp) {
        this(invitedUuid, invitedName, inviterName, null, timestamp, null);
    }

    public String getInvitedUuid() {
        return invitedUuid;
    }

    public String getInvitedName() {
        return invitedName;
    }

    public String getInviterName() {
        return inviterName;
    }

    /**
     * Returns the inviter's UUID, or {@code null} if it is unknown.
     */
    public String getInviterUuid() {
        return inviterUuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public int getInviteDepth() {
        return inviteDepth;
    }

    /**
     * Returns true if the inviter is a real player (UUID is present
     * and is not a sentinel/non-player UUID).
     */
    public boolean isInviterPlayer() {
        // The null test must come first, since a Set.of set throws NullPointerException from
        // contains(null). The listed UUID is the same literal as ActionLogEntry.CONSOLE_UUID and
        // must change with it.
        return inviterUuid != null && !NON_PLAYER_UUIDS.contains(inviterUuid);
    }

    public boolean isTemporary() {
        return expiresAt != null;
    }

    public boolean isExpired() {
        // Uses >=, so a record already counts as expired during the second equal to expiresAt. A
        // null expiresAt never expires.
        return expiresAt != null && Instant.now().getEpochSecond() >= expiresAt;
    }

    /**
     * Returns the timestamp as a formatted date string (yyyy-MM-dd HH:mm:ss).
     */
    public String getFormattedDate() {
        return getFormattedDate(DEFAULT_FORMATTER);
    }

    /**
     * Returns the timestamp as a formatted date string using a custom formatter.
     */
    public String getFormattedDate(DateTimeFormatter formatter) {
        // Same zone rule as ActionLogEntry: the formatter must carry a zone, or formatting the
        // Instant throws.
        return formatter.format(Instant.ofEpochSecond(timestamp));
    }

    /**
     * Returns the expiration time as a formatted date string, or "never" if permanent.
     */
    public String getFormattedExpiry() {
        return getFormattedExpiry(DEFAULT_FORMATTER);
    }

    /**
     * Returns the expiration time as a formatted date string using a custom formatter.
     */
    public String getFormattedExpiry(DateTimeFormatter formatter) {
        if (expiresAt == null) {
            // The literal "never" is returned whatever formatter is passed.
            return "never";
        }
        return formatter.format(Instant.ofEpochSecond(expiresAt));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InviteRecord that = (InviteRecord) o;
        // equals and hashCode must use the same fields. inviterUuid and inviteDepth are in
        // neither, so records that differ only there are equal.
        return timestamp == that.timestamp &&
               Objects.equals(invitedUuid, that.invitedUuid) &&
               Objects.equals(invitedName, that.invitedName) &&
               Objects.equals(inviterName, that.inviterName) &&
               Objects.equals(expiresAt, that.expiresAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invitedUuid, invitedName, inviterName, timestamp, expiresAt);
    }

    @Override
    public String toString() {
        return "InviteRecord{" +
               "invitedUuid='" + invitedUuid + '\'' +
               ", invitedName='" + invitedName + '\'' +
               ", inviterName='" + inviterName + '\'' +
               ", timestamp=" + timestamp +
               ", expiresAt=" + expiresAt +
               '}';
    }
}
