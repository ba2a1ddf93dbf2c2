package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.InviteRecord;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Storage contract for invite data.
 * <p>
 * Accepts UUID for inviter/invited and persists as strings.
 */
public interface InviteStorage {

    /**
     * Adds an invite for the given players.
     *
     * @param inviterUuid inviter's UUID
     * @param inviterName inviter's name for display
     * @param invitedUuid player being invited
     * @param invitedName name of the player being invited for display
     * @param expiresAt   expiration timestamp in epoch seconds, or null for permanent invitation
     * @param inviteDepth depth of the invite chain
     */
    void addInvite(UUID inviterUuid, String inviterName, UUID invitedUuid, String invitedName, Long expiresAt, int inviteDepth);

    /**
     * Binds parameters 1–7 of an invite INSERT: inviter UUID and name, invited UUID and name,
     * current epoch seconds, expiry and invite depth.
     */
    static void bindInviteParams(PreparedStatement ps, UUID inviterUuid, String inviterName, UUID invitedUuid,
                                 String invitedName, Long expiresAt, int inviteDepth) throws SQLException {
        // Parameter order must match the column order of the caller's INSERT. Both UUIDs must be
        // non-null, since toString() is called on them.
        ps.setString(1, inviterUuid.toString());
        ps.setString(2, inviterName);
        ps.setString(3, invitedUuid.toString());
        ps.setString(4, invitedName);
        // The invite time is taken at bind time, not passed in, so each row gets the time of its
        // own bind call.
        ps.setLong(5, Instant.now().getEpochSecond());
        // setObject lets a null Long through for a permanent invite, where setLong would unbox it
        // and throw NullPointerException.
        ps.setObject(6, expiresAt);
        ps.setInt(7, inviteDepth);
    }

    /**
     * Adds a direct invite (depth 0) with the given expiration.
     *
     * @param expiresAt expiration timestamp in epoch seconds, or null for permanent invitation
     */
    default void addInvite(UUID inviterUuid, String inviterName, UUID invitedUuid, String invitedName, Long expiresAt) {
        // Expiring direct invite, with the depth fixed at 0.
        addInvite(inviterUuid, inviterName, invitedUuid, invitedName, expiresAt, 0);
    }

    /**
     * Adds a permanent invite for the given players.
     *
     * @param inviterUuid inviter's UUID
     * @param inviterName inviter's name for display
     * @param invitedUuid player being invited
     * @param invitedName name of the player being invited for display
     */
    default void addInvite(UUID inviterUuid, String inviterName, UUID invitedUuid, String invitedName) {
        // Permanent direct invite, with a null expiry and depth 0.
        addInvite(inviterUuid, inviterName, invitedUuid, invitedName, null, 0);
    }

    /**
     * Returns the invite depth for a player.
     */
    int getInviteDepth(UUID playerUuid);

    /**
     * Returns all expired invites.
     */
    List<InviteRecord> getExpiredInvites();

    /**
     * Marks an invite as joined by the player.
     *
     * @param invitedUuid the UUID of the player who joined
     */
    void markInviteAsJoined(UUID invitedUuid);

    /**
     * Returns invites considered inactive relative to the given cutoff.
     *
     * @param olderThanTimestamp cutoff timestamp
     */
    List<InviteRecord> getInactiveInvites(long olderThanTimestamp);

    /**
     * Removes a single invite by invitedUuid.
     *
     * @param invitedUuid The UUID of the person to uninvite
     * @return {@code true} if an invite was removed
     */
    boolean removeInvite(UUID invitedUuid);

    /**
     * Returns all invite records for an inviter.
     */
    List<InviteRecord> getInvites(UUID inviterUuid);

    /**
     * Returns the number of invites for an inviter.
     */
    int getInviteCount(UUID inviterUuid);

    /**
     * Returns true if the player was ever invited.
     */
    boolean wasInvited(UUID invitedUuid);

    /**
     * Returns the set of all invited UUIDs.
     */
    Set<UUID> getInvitedUuids();

    /**
     * Returns the inviter's name for a player.
     */
    Optional<String> getInviter(UUID invitedUuid);

    /**
     * Retrieves an InviteRecord for a player.
     *
     * @param invitedUuid the UUID of the invited player
     * @return Optional containing InviteRecord if found
     */
    Optional<InviteRecord> getInviterRecord(UUID invitedUuid);

    /**
     * Returns the total number of invites in the system.
     */
    int getTotalInvites();

    /**
     * Returns the total number of invited players.
     */
    int getTotalInvitedPlayers();

    /**
     * Returns the top N inviters by invite count.
     *
     * @param limit the maximum number of results to return
     * @return list of entries (inviter name -> invite count)
     */
    List<Map.Entry<String, Integer>> getTopInviters(int limit);

    /**
     * Returns a list of all invited player names.
     *
     * @return list of all invited player names
     */
    List<String> getAllInvitedPlayers();

    /**
     * Returns all invites grouped by inviter name.
     *
     * @return map of inviter names to their invite records
     */
    Map<String, List<InviteRecord>> getAllInvites();

    /**
     * Removes invites whose players are not in the given set of valid UUIDs.
     *
     * @param validUUIDs the set of valid player UUIDs
     * @return number of rows deleted
     */
    int cleanupOrphaned(Set<UUID> validUUIDs);

    /**
     * Removes orphaned invites, optionally collecting the names of affected players into
     * {@code removedNames}. The default implementation only delegates to
     * {@link #cleanupOrphaned(Set)} and leaves the list untouched.
     */
    default int cleanupOrphanedWithNames(Set<UUID> validUUIDs, List<String> removedNames) {
        return cleanupOrphaned(validUUIDs);
    }

    /**
     * Loads data from storage (creates empty structures if needed).
     */
    void load();

    /**
     * Closes any open connections.
     */
    void close();
}
