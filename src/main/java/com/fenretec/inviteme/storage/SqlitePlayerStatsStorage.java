package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.models.PlayerStats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLite-backed storage for per-player cumulative XP statistics and favorites.
 * Stored in the invites.db file.
 *
 * <p>JDBC I/O is buffered: add*() methods update an in-memory HashMap instead of
 * issuing a JDBC statement immediately. flush() writes all accumulated deltas in one
 * batch. getStats() applies the buffer so reads are always up-to-date even between flushes.
 */
public class SqlitePlayerStatsStorage implements PlayerStatsStorage {

    // Array indices for the in-memory delta buffer per player.
    private static final int IDX_BOOSTED_XP = 0;
    private static final int IDX_BOOST_TIME = 1;
    private static final int IDX_NET_BOOST_XP = 2;
    private static final int IDX_SHARED_GIVEN = 3;
    private static final int IDX_SHARED_RECV = 4;

    private final File dataFolder;
    private final Logger logger;
    private Connection connection;

    // In-memory accumulation buffer: uuid -> long[5] indexed by the IDX_* constants above.
    private final Map<String, long[]> buffer = new HashMap<>();

    public SqlitePlayerStatsStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public synchronized void load() {
        try {
            // Loads the SQLite JDBC driver class for the jdbc:sqlite: URL. Failures below are only
            // logged. If no connection was opened, connection stays null and the guarded methods
            // return empty or default results.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(dataFolder, "invites.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // WAL mode is stored in the database file itself, so it also applies to the other
                // connection opened on invites.db.
                st.execute("PRAGMA journal_mode=WAL");
                // FULL: fsync after every WAL commit.
                st.execute("PRAGMA synchronous=FULL");
                // player_uuid is the primary key, so each player has at most one row. The flush
                // UPSERT relies on this for its ON CONFLICT target.
                st.execute(
                        "CREATE TABLE IF NOT EXISTS player_stats (" +
                                "  player_uuid        TEXT PRIMARY KEY," +
                                "  boosted_xp         INTEGER NOT NULL DEFAULT 0," +
                                "  boost_time_secs    INTEGER NOT NULL DEFAULT 0," +
                                "  net_boost_xp       INTEGER NOT NULL DEFAULT 0," +
                                "  shared_xp_given    INTEGER NOT NULL DEFAULT 0," +
                                "  shared_xp_received INTEGER NOT NULL DEFAULT 0" +
                                ")");
                st.execute(
                        "CREATE TABLE IF NOT EXISTS player_favorites (" +
                                "  player_uuid   TEXT NOT NULL," +
                                "  favorite_uuid TEXT NOT NULL," +
                                "  PRIMARY KEY (player_uuid, favorite_uuid)" +
                                ")");
                // This index serves removeFavoriteForAll(), which filters by favorite_uuid alone.
                // The primary key only helps lookups that start with player_uuid.
                st.execute("CREATE INDEX IF NOT EXISTS idx_fav_favorite ON player_favorites(favorite_uuid)");
            }
            // Migration: add new columns to existing tables (silently ignored if already present).
            String[] migrations = {
                    "ALTER TABLE player_stats ADD COLUMN net_boost_xp       INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE player_stats ADD COLUMN shared_xp_given    INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE player_stats ADD COLUMN shared_xp_received INTEGER NOT NULL DEFAULT 0"
            };
            // Each ALTER runs in its own statement so one failure does not skip the rest. On a
            // fresh database all three fail, because CREATE TABLE already defines these columns.
            for (String alter : migrations) {
                try (Statement st = connection.createStatement()) {
                    st.execute(alter);
                } catch (SQLException ignored) {
                    // Column already exists — safe to ignore.
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize player stats (SQLite)", e);
        }
    }

    @Override
    public synchronized void close() {
        // Flushes first so pending deltas are written before the checkpoint and close.
        flush();
        if (connection != null) {
            try {
                // Checkpoint the WAL into the main database file and truncate it.
                try (Statement st = connection.createStatement()) {
                    // TRUNCATE copies the WAL pages into the main file and then resets the -wal
                    // file to zero bytes.
                    st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                } catch (SQLException ignored) {
                    // Checkpoint failure is non-fatal.
                }
                connection.close();
            } catch (SQLException e) {
                logger.warning("Error closing player stats connection: " + e.getMessage());
            }
        }
    }

    /**
     * Accumulates boostedXp delta in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addBoostedXp(UUID player, int xp) {
        accumulate(player.toString(), IDX_BOOSTED_XP, xp);
    }

    /**
     * Accumulates seconds of boost time delta in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addBoostTime(UUID player, long seconds) {
        accumulate(player.toString(), IDX_BOOST_TIME, seconds);
    }

    /**
     * Accumulates net boost XP delta in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addNetBoostXp(UUID player, int xp) {
        accumulate(player.toString(), IDX_NET_BOOST_XP, xp);
    }

    /**
     * Accumulates shared XP given in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addSharedXpGiven(UUID player, int xp) {
        accumulate(player.toString(), IDX_SHARED_GIVEN, xp);
    }

    /**
     * Accumulates shared XP received in memory.
     * The data is written to the database on the next flush().
     */
    @Override
    public synchronized void addSharedXpReceived(UUID player, int xp) {
        accumulate(player.toString(), IDX_SHARED_RECV, xp);
    }

    /**
     * Creates the player's array of five slots, one per IDX_* constant, on first use. Adding a
     * field means changing every new long[5] and the loop bound in flush(). Example:
     * addBoostedXp(p, 10) then addBoostedXp(p, 5) leaves slot 0 at 15 and the others at 0.
     */
    private void accumulate(String uuid, int idx, long delta) {
        buffer.computeIfAbsent(uuid, k -> new long[5])[idx] += delta;
    }

    /**
     * Writes all buffered deltas to the database as a batch of UPSERTs
     * (ON CONFLICT DO UPDATE adds the deltas to the stored values), clearing the buffer.
     * On error: restores each UUID's buffer with the failed data so the data is not lost.
     */
    @Override
    public synchronized void flush() {
        // Without a connection nothing is written and deltas keep accumulating in memory.
        if (buffer.isEmpty() || connection == null) return;

        // Snapshot of buffer, cleared optimistically; restored on error.
        Map<String, long[]> toFlush = new HashMap<>(buffer);
        // The copy shares the same long[] arrays. After clear(), accumulate() allocates new
        // arrays, so later deltas never alter the snapshot.
        buffer.clear();

        // All five columns are sent even when a delta is 0, and adding 0 leaves a column
        // unchanged. A player without a row is inserted with the deltas as initial values.
        String sql =
                "INSERT INTO player_stats (player_uuid, boosted_xp, boost_time_secs, " +
                        "net_boost_xp, shared_xp_given, shared_xp_received) VALUES (?,?,?,?,?,?) " +
                        "ON CONFLICT(player_uuid) DO UPDATE SET " +
                        "boosted_xp         = boosted_xp         + excluded.boosted_xp, " +
                        "boost_time_secs    = boost_time_secs    + excluded.boost_time_secs, " +
                        "net_boost_xp       = net_boost_xp       + excluded.net_boost_xp, " +
                        "shared_xp_given    = shared_xp_given    + excluded.shared_xp_given, " +
                        "shared_xp_received = shared_xp_received + excluded.shared_xp_received";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (Map.Entry<String, long[]> entry : toFlush.entrySet()) {
                long[] d = entry.getValue();
                ps.setString(1, entry.getKey());
                ps.setLong(2, d[IDX_BOOSTED_XP]);
                ps.setLong(3, d[IDX_BOOST_TIME]);
                ps.setLong(4, d[IDX_NET_BOOST_XP]);
                ps.setLong(5, d[IDX_SHARED_GIVEN]);
                ps.setLong(6, d[IDX_SHARED_RECV]);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error flushing player stats to SQLite", e);
            // Restore so the data is not lost; it will be flushed again on the next cycle.
            for (Map.Entry<String, long[]> entry : toFlush.entrySet()) {
                // The lock is held, so the buffer is empty here and each entry gets a fresh array
                // equal to the failed deltas.
                long[] existing = buffer.computeIfAbsent(entry.getKey(), k -> new long[5]);
                long[] lost = entry.getValue();
                for (int i = 0; i < 5; i++) existing[i] += lost[i];
            }
        }
    }

    /**
     * Reads database values and adds the current buffer value for an up-to-date balance.
     * Result: PlayerStats with boostedXp, boostTimeSeconds, netBoostXp, sharedXpGiven and sharedXpReceived.
     */
    @Override
    public synchronized PlayerStats getStats(UUID player) {
        // readFromDb returns a fresh PlayerStats(uuid) when the row is missing, the connection is
        // null or closed, or the query fails. Pending deltas are added on top in every case.
        PlayerStats stats = readFromDb(player.toString());
        // Apply buffered (not yet flushed) deltas for this player.
        long[] pending = buffer.get(player.toString());
        if (pending != null) {
            stats.addBoostedVanillaXp(pending[IDX_BOOSTED_XP]);
            stats.addBoostTimeSeconds(pending[IDX_BOOST_TIME]);
            stats.addNetBoostXp(pending[IDX_NET_BOOST_XP]);
            stats.addSharedXpGiven(pending[IDX_SHARED_GIVEN]);
            stats.addSharedXpReceived(pending[IDX_SHARED_RECV]);
        }
        return stats;
    }

    private PlayerStats readFromDb(String uuid) {
        // Guard against reads on a missing or already closed connection.
        if (connection == null) return new PlayerStats(uuid);
        try {
            if (connection.isClosed()) return new PlayerStats(uuid);
        } catch (SQLException ignored) {
            // isClosed() failed — treat as closed.
            return new PlayerStats(uuid);
        }
        String sql =
                "SELECT boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received " +
                        "FROM player_stats WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new PlayerStats(uuid,
                            rs.getLong("boosted_xp"),
                            rs.getLong("boost_time_secs"),
                            rs.getLong("net_boost_xp"),
                            rs.getLong("shared_xp_given"),
                            rs.getLong("shared_xp_received"));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading player stats", e);
        }
        return new PlayerStats(uuid);
    }

    /**
     * Returns a snapshot of all rows from player_stats.
     * Pending buffer entries are NOT applied — call flush() first for up-to-date values.
     */
    @Override
    public synchronized Map<String, PlayerStats> getAllStats() {
        Map<String, PlayerStats> result = new HashMap<>();
        if (connection == null) return result;
        String sql = "SELECT player_uuid, boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received FROM player_stats";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String uuid = rs.getString("player_uuid");
                result.put(uuid, new PlayerStats(uuid,
                        rs.getLong("boosted_xp"),
                        rs.getLong("boost_time_secs"),
                        rs.getLong("net_boost_xp"),
                        rs.getLong("shared_xp_given"),
                        rs.getLong("shared_xp_received")));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading all player stats", e);
        }
        return result;
    }

    /**
     * Overwrites the specified player's stored stats with the given values.
     */
    @Override
    public synchronized void setStats(UUID player, PlayerStats stats) {
        // Discard pending buffered deltas so the next flush() does not add them on top of the set values.
        buffer.remove(player.toString());
        // The pending deltas were removed before this check, so without a connection they are lost
        // and nothing is written.
        if (connection == null) return;
        // Unlike flush(), this assigns the given values rather than adding them to the stored
        // ones.
        String sql =
                "INSERT INTO player_stats (player_uuid, boosted_xp, boost_time_secs, " +
                        "net_boost_xp, shared_xp_given, shared_xp_received) " +
                        "VALUES (?,?,?,?,?,?) " +
                        "ON CONFLICT(player_uuid) DO UPDATE SET " +
                        "boosted_xp         = excluded.boosted_xp, " +
                        "boost_time_secs    = excluded.boost_time_secs, " +
                        "net_boost_xp       = excluded.net_boost_xp, " +
                        "shared_xp_given    = excluded.shared_xp_given, " +
                        "shared_xp_received = excluded.shared_xp_received";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            ps.setLong(2, stats.getBoostedVanillaXp());
            ps.setLong(3, stats.getBoostTimeSeconds());
            ps.setLong(4, stats.getNetBoostXp());
            ps.setLong(5, stats.getSharedXpGiven());
            ps.setLong(6, stats.getSharedXpReceived());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error setting player stats", e);
        }
    }

    @Override
    public synchronized void addFavorite(UUID playerUuid, UUID favoriteUuid) {
        if (connection == null) return;
        // OR IGNORE turns a repeated (player, favorite) pair into a no-op instead of a constraint
        // error.
        String sql = "INSERT OR IGNORE INTO player_favorites (player_uuid, favorite_uuid) VALUES (?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, favoriteUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error adding favorite", e);
        }
    }

    @Override
    public synchronized void removeFavorite(UUID playerUuid, UUID favoriteUuid) {
        if (connection == null) return;
        String sql = "DELETE FROM player_favorites WHERE player_uuid = ? AND favorite_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, favoriteUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error removing favorite", e);
        }
    }

    @Override
    public synchronized Set<UUID> getFavorites(UUID playerUuid) {
        // Returns an empty set when there is no connection or the query fails.
        Set<UUID> favorites = new HashSet<>();
        if (connection == null) return favorites;
        String sql = "SELECT favorite_uuid FROM player_favorites WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        favorites.add(UUID.fromString(rs.getString("favorite_uuid")));
                    } catch (IllegalArgumentException ignored) {
                        // Skip malformed UUIDs.
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading favorites", e);
        }
        return favorites;
    }

    @Override
    public synchronized boolean isFavorite(UUID playerUuid, UUID favoriteUuid) {
        if (connection == null) return false;
        String sql = "SELECT 1 FROM player_favorites WHERE player_uuid = ? AND favorite_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, favoriteUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // True if at least one matching row exists.
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error checking favorite", e);
        }
        return false;
    }

    @Override
    public synchronized void toggleFavorite(UUID playerUuid, UUID favoriteUuid) {
        // Both calls re-enter this object's monitor, so the check and the change run without
        // another synchronized call in between. If isFavorite fails it returns false and
        // addFavorite is tried, and OR IGNORE leaves an existing pair as it was.
        if (isFavorite(playerUuid, favoriteUuid)) {
            removeFavorite(playerUuid, favoriteUuid);
        } else {
            addFavorite(playerUuid, favoriteUuid);
        }
    }

    @Override
    public synchronized void removeFavoriteForAll(UUID removedPlayerUuid) {
        if (connection == null) return;
        // Deletes only rows where this player is the favorite. The player's own favorites list is
        // kept.
        String sql = "DELETE FROM player_favorites WHERE favorite_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, removedPlayerUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error removing favorite for all", e);
        }
    }

    @Override
    public synchronized void clearStats(UUID player) {
        // Discard any pending buffered deltas so they are not re-inserted by the next flush().
        buffer.remove(player.toString());
        // Delete the player's row from player_stats.
        if (connection == null) return;
        // Only the player_stats row is deleted. Favorites in either direction remain.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM player_stats WHERE player_uuid = ?")) {
            ps.setString(1, player.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error clearing player stats", e);
        }
    }
}
