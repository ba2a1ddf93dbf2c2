/*
 * Stores action log entries in an SQL table reached through a connection pool. load creates the
 * table and its indexes, the two write methods insert a row and then trim the table to the newest
 * maxEntries rows, and the read methods query by recency, by player, or by actor and action type.
 * Each method borrows its own connection in try-with-resources, so pruning runs on a separate
 * connection after the insert has finished. SQL errors are logged rather than thrown, and the
 * reads then return an empty or partial list, zero, or an empty Optional, so callers cannot tell a
 * failure from no data.
 */
package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.database.HikariConnectionPool;
import com.fenretec.inviteme.database.SqlDialect;
import com.fenretec.inviteme.models.ActionLogEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Remote-backed implementation of {@link ActionLogStorage} using a pooled SQL connection. */
public class RemoteActionLogStorage implements ActionLogStorage {

    private final HikariConnectionPool pool;
    /**
     * Taken from the pool once in the constructor; supplies the auto-increment key column text and
     * the index statements used by load.
     */
    private final SqlDialect dialect;
    private final Logger logger;
    /**
     * Zero or negative disables pruning entirely, because pruneIfNeeded returns before touching
     * the database.
     */
    private final int maxEntries;

    public RemoteActionLogStorage(HikariConnectionPool pool, Logger logger, int maxEntries) {
        this.pool = pool;
        this.dialect = pool.getDialect();
        this.logger = logger;
        this.maxEntries = maxEntries;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void load() {
        try (Connection c = pool.getConnection();
                Statement st = c.createStatement()) {
            // Created only if missing, so an existing table with different columns is left
            // unchanged; reason is the only nullable column.
            st.execute("CREATE TABLE IF NOT EXISTS action_log (" +
                    "  id          " + dialect.pkAutoInc() + "," +
                    "  action_type VARCHAR(20)  NOT NULL," +
                    "  actor_name  VARCHAR(16)  NOT NULL," +
                    "  actor_uuid  VARCHAR(36)  NOT NULL," +
                    "  target_name VARCHAR(16)  NOT NULL," +
                    "  target_uuid VARCHAR(36)  NOT NULL," +
                    "  timestamp   BIGINT       NOT NULL," +
                    "  reason      TEXT" +
                    ")");
            // Indexes (failures are ignored)
            execIndexSafe(st, dialect.createIndexIfNotExists(
                    "idx_log_actor", "action_log", "actor_uuid"));
            execIndexSafe(st, dialect.createIndexIfNotExists(
                    "idx_log_target", "action_log", "target_uuid"));
            execIndexSafe(st, dialect.createIndexIfNotExists(
                    "idx_log_ts", "action_log", "timestamp"));
            execIndexSafe(st, dialect.createIndexIfNotExists(
                    "idx_log_type", "action_log", "action_type"));
        } catch (SQLException e) {
            // If table creation throws, control jumps here and the index statements are never
            // attempted.
            logger.log(Level.SEVERE, "Failed to initialize remote action_log table", e);
        }
    }

    /**
     * Nothing to release here because every method returns its connection when its try block ends;
     * the pool itself is not closed by this class.
     */
    @Override
    public void close() {
    }

    // -------------------------------------------------------------------------
    // Write
    // -------------------------------------------------------------------------

    @Override
    public void importAction(ActionLogEntry entry) {
        // Same insert as logAction, but it keeps the entry's own timestamp instead of stamping the
        // current time.
        String sql = "INSERT INTO action_log " +
                "(action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason) " +
                "VALUES (?,?,?,?,?,?,?)";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, entry.getActionType());
            ps.setString(2, entry.getActorName());
            ps.setString(3, entry.getActorUuid());
            ps.setString(4, entry.getTargetName());
            ps.setString(5, entry.getTargetUuid());
            ps.setLong(6, entry.getTimestamp());
            ps.setString(7, entry.getReason());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error importing action log entry", e);
        }
        // Runs even when the insert failed, since the catch above does not return.
        pruneIfNeeded();
    }

    @Override
    public void logAction(String actionType, String actorName, String actorUuid,
            String targetName, String targetUuid, String reason) {
        String sql = "INSERT INTO action_log " +
                "(action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason) " +
                "VALUES (?,?,?,?,?,?,?)";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, actionType);
            ps.setString(2, actorName);
            ps.setString(3, actorUuid);
            ps.setString(4, targetName);
            ps.setString(5, targetUuid);
            // Stored as whole epoch seconds, the same unit that the ordering in pruning and reads
            // relies on.
            ps.setLong(6, Instant.now().getEpochSecond());
            ps.setString(7, reason);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error writing action log entry", e);
        }
        pruneIfNeeded();
    }

    /** Deletes the oldest entries to keep the total at or below maxEntries. */
    private void pruneIfNeeded() {
        if (maxEntries <= 0)
            return;
        // The inner query picks the ids of the newest maxEntries rows, and everything else is
        // deleted; wrapping it in the derived table t lets engines such as MySQL accept a LIMIT
        // subquery against the table being deleted from. For example, with maxEntries 1000 and
        // 1003 rows, the 3 rows with the oldest timestamps are removed; rows tied on timestamp at
        // the cutoff are kept or dropped in whatever order the database returns them.
        String sql = "DELETE FROM action_log WHERE id NOT IN (" +
                "SELECT id FROM (SELECT id FROM action_log ORDER BY timestamp DESC LIMIT ?) t)";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, maxEntries);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error pruning action log", e);
        }
    }

    // -------------------------------------------------------------------------
    // Read
    // -------------------------------------------------------------------------

    @Override
    public List<ActionLogEntry> getLog(int limit) {
        // A limit of zero or less adds no LIMIT clause and returns every row, newest first.
        String sql = "SELECT action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason " +
                "FROM action_log ORDER BY timestamp DESC" +
                (limit > 0 ? " LIMIT ?" : "");
        // Rows mapped before an error stay in this list, so a failure partway through the result
        // set returns a partial list.
        List<ActionLogEntry> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            if (limit > 0)
                ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading action log", e);
        }
        return result;
    }

    @Override
    public List<ActionLogEntry> getPlayerLog(String playerUuid, int limit) {
        // A row where the player is both actor and target matches once and is returned once.
        // Parameter 3 exists only when the LIMIT clause was appended.
        String sql = "SELECT action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason " +
                "FROM action_log WHERE actor_uuid=? OR target_uuid=? " +
                "ORDER BY timestamp DESC" + (limit > 0 ? " LIMIT ?" : "");
        List<ActionLogEntry> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid);
            ps.setString(2, playerUuid);
            if (limit > 0)
                ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading player action log", e);
        }
        return result;
    }

    @Override
    public int getTotalEntries() {
        try (Connection c = pool.getConnection();
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM action_log")) {
            // COUNT(*) always yields one row, so the fallback 0 below is reached only after an
            // error.
            if (rs.next())
                return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error counting action log entries", e);
        }
        return 0;
    }

    // -------------------------------------------------------------------------
    // Query helpers
    // -------------------------------------------------------------------------

    private ActionLogEntry mapRow(ResultSet rs) throws SQLException {
        // Columns are read by name, so they must appear in each caller's select list; a NULL
        // reason comes back as null.
        return new ActionLogEntry(
                rs.getString("action_type"),
                rs.getString("actor_name"),
                rs.getString("actor_uuid"),
                rs.getString("target_name"),
                rs.getString("target_uuid"),
                rs.getLong("timestamp"),
                rs.getString("reason"));
    }

    /**
     * Any SQLException is discarded without logging, so a failed index leaves no trace while the
     * remaining statements still run on the same Statement.
     */
    private void execIndexSafe(Statement st, String sql) {
        try {
            st.execute(sql);
        } catch (SQLException ignore) {
        }
    }

    @Override
    public int countActions(String actionType, String actorUuid) {
        // The actor's uuid is bound first even though it is the second method argument, matching
        // the order of the WHERE clause.
        String sql = "SELECT COUNT(*) FROM action_log WHERE actor_uuid=? AND action_type=?";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, actorUuid);
            ps.setString(2, actionType);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error counting actions", e);
        }
        return 0;
    }

    @Override
    public Optional<Long> getLastActionTimestamp(String actionType, String actorUuid) {
        // Returns the largest timestamp for this actor and action type; the result is empty both
        // when no such row exists and when the query fails.
        String sql = "SELECT timestamp FROM action_log " +
                "WHERE actor_uuid=? AND action_type=? " +
                "ORDER BY timestamp DESC LIMIT 1";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, actorUuid);
            ps.setString(2, actionType);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    return Optional.of(rs.getLong("timestamp"));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading last action timestamp", e);
        }
        return Optional.empty();
    }
}
