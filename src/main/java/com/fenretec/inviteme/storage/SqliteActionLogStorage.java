/*
 * Keeps an audit log of player actions in a local SQLite file through a single JDBC connection
 * that load opens and close releases. Every public method is synchronized on the instance, so only
 * one thread uses the shared connection at a time. logAction and importAction each insert one row
 * and then trim the table to the newest maxEntries rows by timestamp, while the query methods
 * return entries newest first. If load never assigns the connection, every method returns at once
 * with an empty list, zero or an empty Optional.
 */
package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.ActionLogEntry;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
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

public class SqliteActionLogStorage implements ActionLogStorage {

    private final File    dataFolder;
    private final Logger  logger;
    /**
     * Cap on retained rows; zero or a negative value turns pruning off entirely (see
     * pruneIfNeeded).
     */
    private final int     maxEntries;
    /**
     * Assigned only in load; the null checks in every method rely on it staying null when the
     * driver or the connection fails.
     */
    private Connection    connection;

    public SqliteActionLogStorage(File dataFolder, Logger logger, int maxEntries) {
        this.dataFolder = dataFolder;
        this.logger     = logger;
        this.maxEntries = maxEntries;
    }

    @Override
    public synchronized void load() {
        try {
            // Loads the SQLite driver so DriverManager can resolve the jdbc:sqlite URL; a
            // ClassNotFoundException lands in the catch below with the connection still null.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(dataFolder, "invites.db");
            // The SQLite driver creates invites.db inside dataFolder if the file does not exist
            // yet.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement st = connection.createStatement()) {
                // WAL journaling with synchronous=NORMAL trades some durability of the latest
                // commits for fewer disk syncs on each insert.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
                // timestamp holds epoch seconds, matching what logAction writes; reason is the
                // only column that accepts null.
                st.execute(
                    "CREATE TABLE IF NOT EXISTS action_log ("
                    + "  id          INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "  action_type TEXT    NOT NULL,"
                    + "  actor_name  TEXT    NOT NULL,"
                    + "  actor_uuid  TEXT    NOT NULL,"
                    + "  target_name TEXT    NOT NULL,"
                    + "  target_uuid TEXT    NOT NULL,"
                    + "  timestamp   INTEGER NOT NULL,"
                    + "  reason      TEXT"
                    + ")"
                );
                // These four indexes serve the actor and target filters, the ORDER BY timestamp in
                // every query and pruning, and the action_type filters.
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_actor     ON action_log(actor_uuid)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_target    ON action_log(target_uuid)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_timestamp ON action_log(timestamp)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_type      ON action_log(action_type)");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize action log (SQLite)", e);
        }
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            try { connection.close(); }
            catch (SQLException e) { logger.warning("Error closing action log connection: " + e.getMessage()); }
        }
    }

    @Override
    public synchronized void importAction(ActionLogEntry entry) {
        if (connection == null) return;
        String sql = "INSERT INTO action_log (action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason)"
                + " VALUES (?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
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
        // Pruning runs even when the insert failed and was only logged.
        pruneIfNeeded();
    }

    @Override
    public synchronized void logAction(String actionType, String actorName, String actorUuid,
                                       String targetName, String targetUuid, String reason) {
        if (connection == null) return;
        String sql = "INSERT INTO action_log (action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason)"
                + " VALUES (?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, actionType);
            ps.setString(2, actorName);
            ps.setString(3, actorUuid);
            ps.setString(4, targetName);
            ps.setString(5, targetUuid);
            // Whole seconds, so entries logged within the same second share a timestamp and their
            // relative order is left to SQLite.
            ps.setLong(6, Instant.now().getEpochSecond());
            ps.setString(7, reason);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error writing action log entry", e);
        }
        pruneIfNeeded();
    }

    // -------------------------------------------------------------------------
    // Pruning
    // -------------------------------------------------------------------------

    private synchronized void pruneIfNeeded() {
        if (maxEntries <= 0 || connection == null) return;
        // Keeps the maxEntries newest ids by timestamp and deletes the rest; for example with
        // maxEntries 1000, the 1001st insert removes the single oldest row.
        String sql = "DELETE FROM action_log WHERE id NOT IN ("
                + "SELECT id FROM action_log ORDER BY timestamp DESC LIMIT ?"
                + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, maxEntries);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error pruning action log", e);
        }
    }

    // -------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------

    @Override
    public synchronized List<ActionLogEntry> getLog(int limit) {
        List<ActionLogEntry> result = new ArrayList<>();
        if (connection == null) return result;
        String sql = "SELECT action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason"
                + " FROM action_log ORDER BY timestamp DESC" + (limit > 0 ? " LIMIT ?" : "");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (limit > 0) ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading action log", e);
        }
        return result;
    }

    @Override
    public synchronized List<ActionLogEntry> getPlayerLog(String playerUuid, int limit) {
        List<ActionLogEntry> result = new ArrayList<>();
        if (connection == null) return result;
        String sql = "SELECT action_type, actor_name, actor_uuid, target_name, target_uuid, timestamp, reason"
                + " FROM action_log WHERE actor_uuid=? OR target_uuid=?"
                + " ORDER BY timestamp DESC" + (limit > 0 ? " LIMIT ?" : "");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid);
            ps.setString(2, playerUuid);
            // The LIMIT placeholder exists only when limit is positive, so it is bound as
            // parameter 3 only in that case.
            if (limit > 0) ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading player action log", e);
        }
        return result;
    }

    @Override
    public synchronized int getTotalEntries() {
        if (connection == null) return 0;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM action_log")) {
            // COUNT(*) always yields one row, so the zero fallback below is reached only after an
            // SQLException.
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error counting action log entries", e);
        }
        return 0;
    }

    /**
     * Reads columns by name, so the SELECT lists in getLog and getPlayerLog must include all seven
     * of these columns.
     */
    private ActionLogEntry mapRow(ResultSet rs) throws SQLException {
        return new ActionLogEntry(
            rs.getString("action_type"),
            rs.getString("actor_name"),
            rs.getString("actor_uuid"),
            rs.getString("target_name"),
            rs.getString("target_uuid"),
            rs.getLong("timestamp"),
            rs.getString("reason")
        );
    }

    @Override
    public synchronized int countActions(String actionType, String actorUuid) {
        if (connection == null) return 0;
        // Both filters are exact string matches; a type or actor that was never logged gives a
        // count of zero.
        String sql = "SELECT COUNT(*) FROM action_log WHERE actor_uuid=? AND action_type=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, actorUuid);
            ps.setString(2, actionType);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error counting actions", e);
        }
        return 0;
    }

    @Override
    public synchronized Optional<Long> getLastActionTimestamp(String actionType, String actorUuid) {
        if (connection == null) return Optional.empty();
        // Returns the most recent timestamp only; empty means no matching row or an error while
        // reading.
        String sql = "SELECT timestamp FROM action_log WHERE actor_uuid=? AND action_type=? ORDER BY timestamp DESC LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, actorUuid);
            ps.setString(2, actionType);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(rs.getLong("timestamp"));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading last action timestamp", e);
        }
        return Optional.empty();
    }
}
