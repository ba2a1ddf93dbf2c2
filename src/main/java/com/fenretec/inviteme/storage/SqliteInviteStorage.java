package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.InviteRecord;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * SQLite-backed implementation of {@link InviteStorage}.
 *
 * <p>Base schema:
 * <pre>
 * CREATE TABLE invites (
 *     id           INTEGER PRIMARY KEY AUTOINCREMENT,
 *     inviter_uuid TEXT NOT NULL,
 *     inviter_name TEXT NOT NULL,
 *     invited_uuid TEXT NOT NULL,
 *     invited_name TEXT NOT NULL,
 *     timestamp    INTEGER NOT NULL,
 *     expires_at   INTEGER           -- NULL = permanent invite
 * );
 * </pre>
 *
 * Automatic migrations added in {@link #load()}:
 * <ul>
 *   <li>{@code expires_at INTEGER} — temporary / batch invites</li>
 *   <li>{@code joined_at INTEGER} — tracks when the invited player first joins</li>
 *   <li>{@code invite_depth INTEGER NOT NULL DEFAULT 0} — depth in the invite chain</li>
 * </ul>
 * Columns that already exist are silently skipped via "duplicate column" detection.
 *
 * <p>Thread safety: the data-access methods are {@code synchronized} on {@code this}.
 * All SQL operations go through {@link #requireConnection()} which throws
 * a descriptive {@link SQLException} if the connection is absent or closed.
 */
public class SqliteInviteStorage implements InviteStorage {
    private static final String DB_FILE_NAME = "invites.db";

    private final File dbFile;
    private final Logger logger;
    private Connection connection;

    /**
     * The constructor only builds the file path; no database I/O happens until load().
     */
    public SqliteInviteStorage(File dataFolder, Logger logger) {
        this.dbFile = new File(dataFolder, DB_FILE_NAME);
        this.logger = logger;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void load() {
        // Any failure here is only logged. The connection may be left null, or left open with a
        // partially built schema. Later calls then either throw inside requireConnection, which
        // each method logs, or return empty results.
        try {
            Class.forName("org.sqlite.JDBC");
            // SQLite creates the database file if it is missing but not its parent folder, so
            // dataFolder must already exist.
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL");
                // FULL ensures no committed data is lost on hard crash.
                stmt.execute("PRAGMA synchronous=FULL");
                stmt.execute("""
                        CREATE TABLE IF NOT EXISTS invites (
                            id            INTEGER PRIMARY KEY AUTOINCREMENT,
                            inviter_uuid  TEXT NOT NULL,
                            inviter_name  TEXT NOT NULL,
                            invited_uuid  TEXT NOT NULL,
                            invited_name  TEXT NOT NULL,
                            timestamp     INTEGER NOT NULL,
                            expires_at    INTEGER
                        )""");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_inviter    ON invites(inviter_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_invited    ON invites(invited_uuid)");
                // This index backs the expires_at range filter in getExpiredInvites.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_expires_at ON invites(expires_at)");

                // Remove rows that would violate the uniqueness constraint,
                // keeping only the most recent invite per invited player.
                // This is idempotent: if no duplicates exist the DELETE is a no-op.
                stmt.execute("""
                        DELETE FROM invites WHERE id NOT IN (
                            SELECT MAX(id) FROM invites GROUP BY invited_uuid
                        )""");
                // Enforces the business rule: one player can be invited at most once.
                stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_invited ON invites(invited_uuid)");

                // Migration: add columns introduced after the base schema.
                String[][] migrations = {
                        {"expires_at", "ALTER TABLE invites ADD COLUMN expires_at   INTEGER"},
                        {"joined_at", "ALTER TABLE invites ADD COLUMN joined_at    INTEGER"},
                        // DEFAULT 0 gives existing rows an explicit depth.
                        {"invite_depth", "ALTER TABLE invites ADD COLUMN invite_depth INTEGER NOT NULL DEFAULT 0"},
                };
                // Each ALTER gets its own try, so one failing migration does not skip the rest. On
                // a fresh database expires_at already comes from CREATE TABLE, so that entry
                // always takes the duplicate-column path.
                for (String[] m : migrations) {
                    try {
                        stmt.execute(m[1]);
                    } catch (SQLException e) {
                        // SQLite throws "duplicate column" when the column already exists;
                        // that is the expected no-op path. Anything else is unexpected.
                        String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                        if (!msg.contains("duplicate column") && !msg.contains("already exists")) {
                            logger.log(Level.WARNING, "Unexpected error during '" + m[0] + "' migration", e);
                        }
                    }
                }
                // This index must be created after the migration loop, because on a database built
                // from the base schema the joined_at column only exists once its ALTER has run.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_joined_at  ON invites(joined_at)");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize SQLite storage", e);
        }
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            try {
                // Checkpoint before closing reduces the risk of uncheckpointed WAL data on a
                // sudden process crash mid-shutdown.
                try (Statement st = connection.createStatement()) {
                    st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                } catch (SQLException ignored) {
                    // Best-effort checkpoint.
                }
                connection.close();
            } catch (SQLException e) {
                logger.warning("Error closing SQLite connection: " + e.getMessage());
            } finally {
                // Always nullify so isOpen() returns false after close(), even if close() threw.
                connection = null;
            }
        }
    }

    /**
     * Returns the live connection or throws a descriptive {@link SQLException}.
     */
    private Connection requireConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            throw new SQLException("Database connection is not initialized or already closed");
        }
        return connection;
    }

    /**
     * Returns whether the connection is open and ready to use.
     * Unlike {@link #requireConnection()}, this does not throw and is safe to call
     * in guard paths where a connection failure should silently degrade.
     */
    private boolean isOpen() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Write operations
    // -------------------------------------------------------------------------

    @Override
    public synchronized void addInvite(
            UUID inviter, String inviterName,
            UUID invited, String invitedName,
            Long expiresAt, int inviteDepth) {
        // The column order here must match the order in which InviteStorage.bindInviteParams fills
        // the seven placeholders; timestamp is the fifth.
        String sql = "INSERT INTO invites (inviter_uuid, inviter_name, "
                + "invited_uuid, invited_name, timestamp, expires_at, invite_depth) "
                + "VALUES (?,?,?,?,?,?,?)";
        // The unique index on invited_uuid makes a second invite for the same player fail with a
        // constraint error. That error is only logged, and the caller gets no signal.
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            InviteStorage.bindInviteParams(
                    ps, inviter, inviterName, invited, invitedName, expiresAt, inviteDepth);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to add invite", e);
        }
    }

    @Override
    public synchronized boolean removeInvite(UUID invited) {
        String sql = "DELETE FROM invites WHERE invited_uuid = ?";
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            ps.setString(1, invited.toString());
            int rows = ps.executeUpdate();
            // The unique index allows at most one matching row, so rows is either 0 or 1.
            if (rows > 0) {
                logger.info("Removed invite record for UUID: " + invited);
                return true;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to remove invite", e);
        }
        return false;
    }

    /**
     * Stamps {@code joined_at} for the invite of the given player.
     * The {@code joined_at IS NULL} guard prevents overwriting an existing timestamp.
     */
    @Override
    public synchronized void markInviteAsJoined(UUID invitedUuid) {
        String sql = "UPDATE invites SET joined_at = ? WHERE invited_uuid = ? AND joined_at IS NULL";
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            // Stored in Unix seconds, the same unit used for timestamp and expires_at.
            ps.setLong(1, Instant.now().getEpochSecond());
            ps.setString(2, invitedUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to mark invite as joined", e);
        }
    }

    // -------------------------------------------------------------------------
    // Read operations
    // -------------------------------------------------------------------------

    @Override
    public synchronized int getInviteDepth(UUID invitedUuid) {
        // The unique index already limits the result to one row, so LIMIT 1 changes nothing.
        String sql = "SELECT invite_depth FROM invites WHERE invited_uuid = ? LIMIT 1";
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            ps.setString(1, invitedUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("invite_depth");
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to get invite depth for " + invitedUuid, e);
        }
        // A missing row and a failed query both return 0, which cannot be told apart from a stored
        // depth of 0.
        return 0;
    }

    @Override
    public synchronized List<InviteRecord> getInvites(UUID inviter) {
        // With this guard a closed or absent connection yields an empty list without logging.
        // Methods without it reach requireConnection, whose exception is logged as SEVERE.
        if (!isOpen()) return Collections.emptyList();
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth "
                + "FROM invites WHERE inviter_uuid = ?";
        List<InviteRecord> result = new ArrayList<>();
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            ps.setString(1, inviter.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get invites", e);
        }
        return result;
    }

    @Override
    public synchronized int getInviteCount(UUID inviter) {
        String sql = "SELECT COUNT(*) FROM invites WHERE inviter_uuid = ?";
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            ps.setString(1, inviter.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get invite count", e);
        }
        return 0;
    }

    @Override
    public synchronized Set<UUID> getInvitedUuids() {
        Set<UUID> result = new HashSet<>();
        try (Statement stmt = requireConnection().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT invited_uuid FROM invites")) {
            while (rs.next()) {
                // Only SQLException is converted here. A stored value that is not a valid UUID
                // makes UUID.fromString throw IllegalArgumentException out of this method.
                result.add(UUID.fromString(rs.getString("invited_uuid")));
            }
        } catch (SQLException e) {
            // Propagate instead of silently returning an empty set.
            throw new IllegalStateException("Failed to read invited UUIDs: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns {@code true} if the given UUID appears in the invites table as the invited player.
     * Uses a targeted {@code WHERE invited_uuid = ?} query with {@code LIMIT 1} for efficiency.
     */
    @Override
    public synchronized boolean wasInvited(UUID invited) {
        if (!isOpen()) return false;
        String sql = "SELECT 1 FROM invites WHERE invited_uuid = ? LIMIT 1";
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            ps.setString(1, invited.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to check wasInvited", e);
            return false;
        }
    }

    @Override
    public synchronized Optional<String> getInviter(UUID invited) {
        // getInviterRecord locks the same monitor again. Java locks are reentrant, so this does
        // not deadlock. A failure inside it yields an empty Optional.
        return getInviterRecord(invited).map(InviteRecord::getInviterName);
    }

    /**
     * Returns the full {@link InviteRecord} for the player who invited {@code invited},
     * or {@link Optional#empty()} if no such record exists.
     */
    @Override
    public synchronized Optional<InviteRecord> getInviterRecord(UUID invited) {
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth "
                + "FROM invites WHERE invited_uuid = ? LIMIT 1";
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            ps.setString(1, invited.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get inviter record", e);
        }
        return Optional.empty();
    }

    @Override
    public synchronized int getTotalInvites() {
        try (Statement stmt = requireConnection().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM invites")) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get total invites", e);
        }
        return 0;
    }

    @Override
    public synchronized int getTotalInvitedPlayers() {
        try (Statement stmt = requireConnection().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(DISTINCT invited_uuid) FROM invites")) {
            // The unique index on invited_uuid allows one row per invited player, so this equals
            // getTotalInvites.
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get total invited players", e);
        }
        return 0;
    }

    @Override
    public synchronized List<Map.Entry<String, Integer>> getTopInviters(int limit) {
        // inviter_name is not aggregated, so SQLite takes it from an arbitrary row of the group.
        // If an inviter's stored name differs between rows, either name may appear. Ties in cnt
        // come back in no defined order.
        String sql = "SELECT inviter_name, COUNT(*) as cnt FROM invites "
                + "GROUP BY inviter_uuid ORDER BY cnt DESC LIMIT ?";
        List<Map.Entry<String, Integer>> result = new ArrayList<>();
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            // SQLite treats a negative LIMIT as no limit, so -1 returns every inviter and 0
            // returns none.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(Map.entry(rs.getString("inviter_name"), rs.getInt("cnt")));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get top inviters", e);
        }
        return result;
    }

    /**
     * Returns all distinct invited player names, sorted alphabetically.
     */
    @Override
    public synchronized List<String> getAllInvitedPlayers() {
        // This sorts with SQLite's default BINARY collation, so uppercase names come before
        // lowercase ones; for example "Zed" sorts before "alice".
        String sql = "SELECT DISTINCT invited_name FROM invites ORDER BY invited_name ";
        List<String> result = new ArrayList<>();
        try (Statement stmt = requireConnection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                result.add(rs.getString("invited_name"));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get all invited players", e);
        }
        return result;
    }

    @Override
    public synchronized Map<String, List<InviteRecord>> getAllInvites() {
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth FROM invites";
        // Keys are the raw inviter_uuid strings. Because this is a HashMap, the order of the
        // groups is unspecified. On a query failure, any groups built before the error are still
        // returned.
        Map<String, List<InviteRecord>> result = new HashMap<>();
        try (Statement stmt = requireConnection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String inviterUuid = rs.getString("inviter_uuid");
                result.computeIfAbsent(inviterUuid, k -> new ArrayList<>()).add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get all invites", e);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Expiry & inactivity
    // -------------------------------------------------------------------------

    /**
     * Returns all invites whose {@code expires_at} timestamp is in the past.
     * The filter runs in SQL; permanent invites ({@code expires_at IS NULL}) are excluded.
     */
    @Override
    public synchronized List<InviteRecord> getExpiredInvites() {
        if (!isOpen()) return Collections.emptyList();
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at "
                + "FROM invites WHERE expires_at IS NOT NULL AND expires_at <= ?";
        List<InviteRecord> result = new ArrayList<>();
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            // expires_at must be stored in Unix seconds for this comparison. A value stored in
            // milliseconds, such as 1_700_000_000_000, would look far in the future and never
            // expire. The <= makes an invite that expires exactly now count as expired.
            ps.setLong(1, Instant.now().getEpochSecond());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get expired invites", e);
        }
        return result;
    }

    /**
     * Returns invites where the player never joined and the invite timestamp is older
     * than {@code olderThanTimestamp} (Unix seconds). Filtered in SQL for efficiency.
     * Note: this path checks {@code timestamp} (creation time), not {@code expires_at}.
     */
    @Override
    public synchronized List<InviteRecord> getInactiveInvites(long olderThanTimestamp) {
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, "
                + "timestamp, expires_at FROM invites "
                + "WHERE joined_at IS NULL AND timestamp <= ?";
        List<InviteRecord> result = new ArrayList<>();
        try (PreparedStatement ps = requireConnection().prepareStatement(sql)) {
            // olderThanTimestamp is in Unix seconds and the bound is inclusive. Rows with
            // joined_at set are excluded however old they are, and both permanent and temporary
            // invites can match.
            ps.setLong(1, olderThanTimestamp);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get inactive invites", e);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------------------------

    /**
     * Deletes invite records whose invited UUID is not contained in {@code validUUIDs}.
     * Two phases: collect orphaned UUIDs, then bulk-delete them.
     */
    @Override
    public synchronized int cleanupOrphaned(Set<UUID> validUUIDs) {
        // Without this guard an empty set would mark every row as orphaned and delete the whole
        // table.
        if (validUUIDs.isEmpty()) return 0;

        List<String> toDelete = new ArrayList<>();
        try (Statement st = requireConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT invited_uuid FROM invites")) {
            while (rs.next()) {
                String invited = rs.getString("invited_uuid");
                // A value that does not parse as a UUID can never be in validUUIDs, so such rows
                // count as orphaned and are deleted too.
                try {
                    if (!validUUIDs.contains(UUID.fromString(invited))) {
                        toDelete.add(invited);
                    }
                } catch (IllegalArgumentException ignored) {
                    toDelete.add(invited); // malformed UUID
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to cleanup orphaned records", e);
        }

        // If the scan threw partway, toDelete still holds the UUIDs collected before the failure,
        // and those rows are deleted anyway.
        return batchDeleteOrphaned(toDelete);
    }

    /**
     * Same as {@link #cleanupOrphaned} but also populates {@code removedNames} with
     * the player names of deleted records.
     *
     * @param removedNames a caller-supplied list that receives the names of deleted records
     */
    @Override
    public synchronized int cleanupOrphanedWithNames(Set<UUID> validUUIDs, List<String> removedNames) {
        if (validUUIDs.isEmpty()) return 0;

        List<String> toDelete = new ArrayList<>();
        try (Statement st = requireConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT invited_uuid, invited_name FROM invites")) {
            while (rs.next()) {
                String invitedUuid = rs.getString("invited_uuid");
                String invitedName = rs.getString("invited_name");
                boolean known;
                try { known = validUUIDs.contains(UUID.fromString(invitedUuid)); }
                catch (IllegalArgumentException ex) { known = false; }
                if (!known) {
                    // Names are added before any delete runs, so they stay in removedNames even if
                    // the batch delete later fails.
                    removedNames.add(invitedName);
                    toDelete.add(invitedUuid);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to query orphaned records", e);
        }

        // As in cleanupOrphaned, a scan that fails partway still deletes the rows collected so
        // far.
        return batchDeleteOrphaned(toDelete);
    }

    /**
     * Deletes all records whose {@code invited_uuid} appears in {@code toDelete} using a
     * single JDBC batch. Returns the total number of rows deleted.
     */
    private int batchDeleteOrphaned(List<String> toDelete) {
        if (toDelete.isEmpty()) return 0;
        try (PreparedStatement ps = requireConnection()
                .prepareStatement("DELETE FROM invites WHERE invited_uuid = ?")) {
            for (String id : toDelete) {
                // The raw stored string is bound, not a re-formatted UUID, so malformed values
                // still match their own rows.
                ps.setString(1, id);
                ps.addBatch();
            }
            int sum = 0;
            for (int k : ps.executeBatch()) sum += k;
            return sum;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to batch delete orphaned records", e);
            return 0;
        }
    }

    // -------------------------------------------------------------------------
    // Export / utility
    // -------------------------------------------------------------------------

    /** Exports every invite record as a flat list. */
    public synchronized List<InviteRecord> exportAll() {
        // The flattened order follows the HashMap's iteration order and is unspecified. If the
        // query fails, this returns only whatever getAllInvites collected before the error.
        return getAllInvites().values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /** Exports all invites grouped by inviter UUID. */
    public synchronized Map<String, List<InviteRecord>> exportGrouped() {
        return getAllInvites();
    }

    public File getDbFile() { return dbFile; }

    // -------------------------------------------------------------------------
    // Row mapper
    // -------------------------------------------------------------------------

    /**
     * Maps a {@link ResultSet} row to an {@link InviteRecord}.
     * The {@code expires_at} column may be {@code NULL}; {@link ResultSet#wasNull()}
     * is used to convert it to a Java {@code null} (permanent invite).
     * Queries without an {@code invite_depth} column map to depth 0.
     */
    private InviteRecord mapRow(ResultSet rs) throws SQLException {
        // SQLite's getLong returns 0 for a NULL column. wasNull reports only on the most recent
        // read, so it must run right after this read and before any other getter. Otherwise a
        // permanent invite would come back with an expiry of 0.
        long rawExpiry = rs.getLong("expires_at");
        Long expiresAt = rs.wasNull() ? null : rawExpiry;
        int depth = 0;
        // getExpiredInvites and getInactiveInvites do not select invite_depth, so records built
        // from those queries always carry depth 0, whatever the table holds.
        try { depth = rs.getInt("invite_depth"); } catch (SQLException ignored) {}
        // The constructor takes the invited fields before the inviter fields, and the inviter name
        // before the inviter UUID. All four are strings, so a swapped order still compiles.
        return new InviteRecord(
                rs.getString("invited_uuid"),
                rs.getString("invited_name"),
                rs.getString("inviter_name"),
                rs.getString("inviter_uuid"),
                rs.getLong("timestamp"),
                expiresAt,
                depth
        );
    }
}
