package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.PairStats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLite-backed storage for per-pair XP statistics.
 * Direction: PRIMARY KEY (player_uuid, partner_uuid) — player_uuid gives xp_given.
 * Stored in the invites.db file.
 * JDBC I/O is buffered: addXpGiven() updates an in-memory HashMap, flush() writes
 * all accumulated deltas in batches. getPairStats() applies the buffer so
 * reads are always up-to-date even between flushes.
 */
public class SqlitePlayerPairStatsStorage implements PlayerPairStatsStorage {

    private final File dataFolder;
    private final Logger logger;
    private Connection connection;

    // In-memory accumulation buffer: PlayerPair -> accumulated xpGiven delta.
    private final Map<PlayerPair, Long> buffer = new HashMap<>();
    // In-memory accumulation buffer: PlayerPair -> accumulated boostTime delta (seconds).
    private final Map<PlayerPair, Long> boostTimeBuffer = new HashMap<>();

    public SqlitePlayerPairStatsStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public synchronized void load() {
        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite:
            // URL. Any failure in load() is only logged. If no connection was opened, the methods
            // that check connection for null return zero or empty results.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(dataFolder, "invites.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // WAL lets reads run while a write is in progress. NORMAL syncs less often than
                // FULL, so in WAL mode a power loss can drop the latest commits but leaves the
                // file consistent.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
                // The composite key makes (A,B) and (B,A) distinct rows. Each row holds what
                // player_uuid gave to partner_uuid.
                st.execute(
                        "CREATE TABLE IF NOT EXISTS player_pair_stats (" +
                                "  player_uuid  TEXT NOT NULL," +
                                "  partner_uuid TEXT NOT NULL," +
                                "  xp_given     INTEGER NOT NULL DEFAULT 0," +
                                "  boost_time   INTEGER NOT NULL DEFAULT 0," +
                                "  PRIMARY KEY (player_uuid, partner_uuid)" +
                                ")");
                // Schema migration: add boost_time column to existing databases.
                try {
                    // SQLite accepts adding a NOT NULL column only when it has a non-null default.
                    // On a database created by the statement above the column already exists, so
                    // this throws.
                    st.execute("ALTER TABLE player_pair_stats ADD COLUMN boost_time INTEGER NOT NULL DEFAULT 0");
                } catch (SQLException ignored) {
                    // Column already exists — safe to ignore.
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize player pair stats (SQLite)", e);
        }
    }

    @Override
    public synchronized void close() {
        // Flushes first so buffered deltas are written while the connection is still open.
        flush();
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warning("Error closing pair stats connection: " + e.getMessage());
            }
        }
    }

    /**
     * Accumulates xpGiven delta in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addXpGiven(UUID from, UUID to, int xp) {
        // Repeated calls for the same ordered pair are summed: (A,B,10) then (A,B,5) leaves one
        // entry of 15. (B,A) is a separate key. The int is widened to long before summing.
        buffer.merge(new PlayerPair(from, to), (long) xp, Long::sum);
    }

    /**
     * Accumulates boostTime delta in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addBoostTime(UUID from, UUID to, long seconds) {
        // Deltas are summed with no range check, so a negative value lowers the stored total at
        // the next flush.
        boostTimeBuffer.merge(new PlayerPair(from, to), seconds, Long::sum);
    }

    /**
     * Writes all buffered deltas to the database as a batch of UPSERTs
     * (ON CONFLICT DO UPDATE adds the delta to the stored value), clearing the buffer.
     * On error: restores the buffer with the failed data so the data is not lost.
     */
    @Override
    public synchronized void flush() {
        // && binds tighter than ||. This returns when both buffers are empty, or when there is no
        // connection, and in that case the deltas stay buffered.
        if (buffer.isEmpty() && boostTimeBuffer.isEmpty() || connection == null) return;

        if (!buffer.isEmpty()) {
            // Snapshot of buffer, cleared optimistically; restored on error.
            Map<PlayerPair, Long> toFlush = new HashMap<>(buffer);
            buffer.clear();

            // A new pair is inserted with this delta and boost_time at its default of 0. For an
            // existing pair only xp_given grows and boost_time is left as it was.
            String sql =
                    "INSERT INTO player_pair_stats (player_uuid, partner_uuid, xp_given) VALUES (?,?,?) " +
                            "ON CONFLICT(player_uuid, partner_uuid) DO UPDATE SET " +
                            "xp_given = xp_given + excluded.xp_given";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Map.Entry<PlayerPair, Long> entry : toFlush.entrySet()) {
                    ps.setString(1, entry.getKey().from.toString());
                    ps.setString(2, entry.getKey().to.toString());
                    ps.setLong(3, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error flushing pair xp_given to SQLite", e);
                // Restore so the data is not lost; it will be flushed again on the next cycle.
                toFlush.forEach((k, v) -> buffer.merge(k, v, Long::sum));
            }
        }

        // Runs whether or not the xp_given block failed, so one column's error does not hold back
        // the other.
        if (!boostTimeBuffer.isEmpty()) {
            Map<PlayerPair, Long> toFlush = new HashMap<>(boostTimeBuffer);
            boostTimeBuffer.clear();

            String sql =
                    "INSERT INTO player_pair_stats (player_uuid, partner_uuid, boost_time) VALUES (?,?,?) " +
                            "ON CONFLICT(player_uuid, partner_uuid) DO UPDATE SET " +
                            "boost_time = boost_time + excluded.boost_time";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Map.Entry<PlayerPair, Long> entry : toFlush.entrySet()) {
                    ps.setString(1, entry.getKey().from.toString());
                    ps.setString(2, entry.getKey().to.toString());
                    ps.setLong(3, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error flushing pair boost_time to SQLite", e);
                toFlush.forEach((k, v) -> boostTimeBuffer.merge(k, v, Long::sum));
            }
        }
    }

    /**
     * Reads database values and adds the current buffer value for an up-to-date balance.
     * xpGiven from the DB row (player as source) + buffered xpGiven for (player, partner).
     * xpReceived from the DB row (partner as source) + buffered xpGiven for (partner, player).
     */
    @Override
    public synchronized PairStats getPairStats(UUID player, UUID partner) {
        long given = readXpGiven(player.toString(), partner.toString());
        // Received is the reverse row. getPairStats(B, A) reads the (A, B) row, so with 10 flushed
        // and 5 buffered from A to B it reports received = 15.
        long received = readXpGiven(partner.toString(), player.toString());
        // Boost time is read only in the player→partner direction.
        long boost = readBoostTime(player.toString(), partner.toString());
        // Apply accumulated buffer on top of DB values so stats are current before flush.
        given += buffer.getOrDefault(new PlayerPair(player, partner), 0L);
        received += buffer.getOrDefault(new PlayerPair(partner, player), 0L);
        boost += boostTimeBuffer.getOrDefault(new PlayerPair(player, partner), 0L);
        return new PairStats(given, received, boost);
    }

    /**
     * Removes all pair stats in which the player appears on either side,
     * both from the in-memory buffers and from the database.
     */
    @Override
    public synchronized void clearStats(UUID player) {
        // Remove all buffered entries for this player to prevent them from being flushed
        // back to the database after the DELETE below (which would resurrect the data).
        buffer.keySet().removeIf(pair -> pair.from().equals(player) || pair.to().equals(player));
        boostTimeBuffer.keySet().removeIf(pair -> pair.from().equals(player) || pair.to().equals(player));

        // The buffers were already purged above, so without a connection the player's unflushed
        // data is dropped and nothing is deleted.
        if (connection == null) return;
        try {
            if (connection.isClosed()) return;
        } catch (SQLException ignored) {
            // isClosed() failed — treat as closed.
            return;
        }
        String sql = "DELETE FROM player_pair_stats WHERE player_uuid = ? OR partner_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            ps.setString(2, player.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error clearing pair stats", e);
        }
    }

    /** Every stored row as "player:partner" → its xp_given and boost_time (received left 0); for migrations. */
    public synchronized Map<String, PairStats> getAllPairStats() {
        Map<String, PairStats> result = new HashMap<>();
        if (connection == null) return result;
        String sql = "SELECT player_uuid, partner_uuid, xp_given, boost_time FROM player_pair_stats";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // UUID.toString never contains ':', so the key splits back into the two UUID
                // strings unambiguously. Buffered deltas are not included.
                result.put(rs.getString("player_uuid") + ":" + rs.getString("partner_uuid"),
                        new PairStats(rs.getLong("xp_given"), 0L, rs.getLong("boost_time")));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading all pair stats", e);
        }
        return result;
    }

    /**
     * Returns 0 both when no row exists and when the query fails, so callers cannot tell the two
     * apart.
     */
    private long readXpGiven(String from, String to) {
        if (connection == null) return 0;
        String sql = "SELECT xp_given FROM player_pair_stats WHERE player_uuid = ? AND partner_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong("xp_given");
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error reading pair stats", e);
        }
        return 0;
    }

    private long readBoostTime(String from, String to) {
        if (connection == null) return 0;
        String sql = "SELECT boost_time FROM player_pair_stats WHERE player_uuid = ? AND partner_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong("boost_time");
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error reading pair boost_time", e);
        }
        return 0;
    }

    /** Key of the in-memory buffer: (from, to) pair. */
    private record PlayerPair(UUID from, UUID to) {
    }
}
