package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.database.HikariConnectionPool;
import com.fenretec.inviteme.database.SqlDialect;
import com.fenretec.inviteme.models.PlayerStats;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
 * {@link PlayerStatsStorage} backed by a shared remote SQL database
 * (via {@link HikariConnectionPool}).
 *
 * <h3>Write buffering</h3>
 * Incremental XP contributions ({@link #addBoostedXp(UUID, int)},
 * {@link #addBoostTime(UUID, long)}, etc.) are accumulated in memory and
 * written to the database in a single batch on {@link #flush()}.
 *
 * <h3>Source of truth</h3>
 * The remote database is the authority.  {@link #getStats(UUID)} reads directly
 * from the database and merges any pending in-memory delta.
 *
 * <h3>Initialisation</h3>
 * Missing columns are added by {@code ALTER TABLE} migrations, each applied
 * only when the database metadata shows the column is absent.
 */
public class RemotePlayerStatsStorage implements PlayerStatsStorage {

    // -------------------------------------------------------------------------
    // Column index constants for the in-memory delta buffer
    // -------------------------------------------------------------------------
    private static final int IDX_BOOSTED_XP    = 0;
    private static final int IDX_BOOST_TIME    = 1;
    private static final int IDX_NET_BOOST_XP  = 2;
    private static final int IDX_SHARED_GIVEN  = 3;
    private static final int IDX_SHARED_RECV   = 4;

    private final HikariConnectionPool pool;
    private final SqlDialect           dialect;
    private final Logger               logger;

    // -------------------------------------------------------------------------
    // In-memory write buffer (guarded by bufferLock)
    // Key: UUID string.
    // Value: long[5] indexed by IDX_* — pending deltas not yet flushed to remote.
    // -------------------------------------------------------------------------
    private final Object           bufferLock = new Object();
    /**
     * This is not final because flush() replaces the map. Every read or write of this field,
     * including the swap, must hold bufferLock.
     */
    private       Map<String, long[]> buffer   = new HashMap<>();

    public RemotePlayerStatsStorage(HikariConnectionPool pool, Logger logger) {
        this.pool    = pool;
        this.dialect = pool.getDialect();
        this.logger  = logger;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void load() {
        // --- PRIMARY TABLE — failure here is logged and migrations are still attempted.
        try (Connection c = pool.getConnection();
             Statement  st = c.createStatement()) {
            // Both CREATE statements share this try block. If the first one throws, the favorites
            // table and its index are not attempted on this run.
            st.execute(
                "CREATE TABLE IF NOT EXISTS player_stats ("
                + "  player_uuid        VARCHAR(36) PRIMARY KEY,"
                + "  boosted_xp         BIGINT NOT NULL DEFAULT 0,"
                + "  boost_time_secs    BIGINT NOT NULL DEFAULT 0,"
                + "  net_boost_xp       BIGINT NOT NULL DEFAULT 0,"
                + "  shared_xp_given    BIGINT NOT NULL DEFAULT 0,"
                + "  shared_xp_received BIGINT NOT NULL DEFAULT 0"
                + ")"
            );
            // Favorites table — same database.
            st.execute(
                "CREATE TABLE IF NOT EXISTS player_favorites ("
                + "  player_uuid   VARCHAR(36) NOT NULL,"
                + "  favorite_uuid VARCHAR(36) NOT NULL,"
                + "  PRIMARY KEY (player_uuid, favorite_uuid)"
                + ")"
            );
            // This index serves removeFavoriteForAll, which filters on favorite_uuid alone. The
            // primary key leads with player_uuid, so it does not cover that lookup.
            execIndexSafe(st, dialect.createIndexIfNotExists(
                "idx_fav_favorite", "player_favorites", "favorite_uuid"));
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to initialize remote player_stats table", e);
            // Continue to migrations — the table may already exist from a previous run.
        }

        // --- MIGRATIONS — each column is added only if the database metadata
        //     reports it as missing.
        String[][] migrations = {
            { "net_boost_xp",      "ALTER TABLE player_stats ADD COLUMN net_boost_xp       BIGINT NOT NULL DEFAULT 0" },
            { "shared_xp_given",   "ALTER TABLE player_stats ADD COLUMN shared_xp_given    BIGINT NOT NULL DEFAULT 0" },
            { "shared_xp_received","ALTER TABLE player_stats ADD COLUMN shared_xp_received BIGINT NOT NULL DEFAULT 0" }
        };
        try (Connection c = pool.getConnection()) {
            DatabaseMetaData meta = c.getMetaData();
            for (String[] col : migrations) {
                // Each column is checked separately, so a table missing only some columns gets
                // only those ALTERs. A SQLException on any one column stops the remaining
                // migrations for this run.
                try (ResultSet cols = meta.getColumns(null, null, "player_stats", col[0])) {
                    if (!cols.next()) {
                        try (Statement st = c.createStatement()) {
                            st.execute(col[1]);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to apply player_stats schema migrations", e);
        }
    }

    @Override
    public void close() {
        // Final flush on shutdown to avoid losing any pending deltas.
        flush();
        // The connection pool is shared — do not close it here.
    }

    // =========================================================================
    // Write methods — accumulate into buffer until the next flush
    // =========================================================================

    @Override
    public void addBoostedXp(UUID player, int xp) {
        accumulate(player.toString(), IDX_BOOSTED_XP, xp);
    }

    @Override
    public void addBoostTime(UUID player, long seconds) {
        accumulate(player.toString(), IDX_BOOST_TIME, seconds);
    }

    @Override
    public void addNetBoostXp(UUID player, int xp) {
        accumulate(player.toString(), IDX_NET_BOOST_XP, xp);
    }

    @Override
    public void addSharedXpGiven(UUID player, int xp) {
        accumulate(player.toString(), IDX_SHARED_GIVEN, xp);
    }

    @Override
    public void addSharedXpReceived(UUID player, int xp) {
        accumulate(player.toString(), IDX_SHARED_RECV, xp);
    }

    /**
     * Adds {@code delta} to the buffered total for {@code uuid} at column
     * {@code idx}.  Thread-safe thanks to {@link #bufferLock}.
     */
    private void accumulate(String uuid, int idx, long delta) {
        // Values are added with no sign check, so a negative delta lowers the pending total. int
        // arguments are widened to long on the way in.
        synchronized (bufferLock) {
            // The array length 5 must equal the number of IDX_* constants. The merge loop in
            // flush(), the flush bindings and getStats all assume the same five slots, so a new
            // column needs changes in each of them.
            buffer.computeIfAbsent(uuid, k -> new long[5])[idx] += delta;
        }
    }

    // =========================================================================
    // Flush
    // =========================================================================

    @Override
    public void flush() {
        Map<String, long[]> toFlush;
        synchronized (bufferLock) {
            // Returning early avoids borrowing a pooled connection when nothing is pending.
            if (buffer.isEmpty()) return;               // nothing to do
            toFlush = buffer;
            // The swap keeps the lock out of the database round trip. Calls that add XP during the
            // batch write into the new map, and the next flush picks them up.
            buffer  = new HashMap<>();                  // swap — new writes go to fresh map
        }

        try (Connection c  = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(dialect.upsertPlayerStats())) {
            for (Map.Entry<String, long[]> e : toFlush.entrySet()) {
                long[] d = e.getValue();
                // Placeholder order must match dialect.upsertPlayerStats(): the uuid first, then
                // the five deltas in IDX_* order.
                ps.setString(1, e.getKey());
                ps.setLong(2, d[IDX_BOOSTED_XP]);
                ps.setLong(3, d[IDX_BOOST_TIME]);
                ps.setLong(4, d[IDX_NET_BOOST_XP]);
                ps.setLong(5, d[IDX_SHARED_GIVEN]);
                ps.setLong(6, d[IDX_SHARED_RECV]);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error flushing player stats to remote DB", e);
            // On failure, merge the failed batch back into the live buffer so the
            // next flush attempt retries them rather than dropping them silently.
            synchronized (bufferLock) {
                for (Map.Entry<String, long[]> entry : toFlush.entrySet()) {
                    // This adds onto anything accumulated since the swap, so no contribution is
                    // lost. For example, 40 from the failed batch plus 10 added meanwhile gives 50
                    // pending.
                    long[] existing = buffer.computeIfAbsent(entry.getKey(), k -> new long[5]);
                    long[] lost = entry.getValue();
                    for (int i = 0; i < 5; i++) existing[i] += lost[i];
                }
            }
        }
    }

    // =========================================================================
    // Read methods — always fresh from the remote DB
    // =========================================================================

    /**
     * Reads stats from the remote database and merges any in-memory delta that
     * has not yet been flushed, producing a near-real-time snapshot.
     */
    @Override
    public PlayerStats getStats(UUID player) {
        // The row is read before the buffer is sampled, so the result is the stored row plus
        // whatever is pending at the moment of the lookup.
        PlayerStats stats = readFromDb(player.toString());

        // Merge the pending buffer delta so the caller sees up-to-date totals.
        // The array is cloned so the lock is held only for the lookup.
        long[] pending;
        synchronized (bufferLock) {
            long[] raw = buffer.get(player.toString());
            pending = raw != null ? raw.clone() : null;
        }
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
        String sql = "SELECT boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received"
                   + " FROM player_stats WHERE player_uuid = ?";
        try (Connection          c  = pool.getConnection();
             PreparedStatement   ps = c.prepareStatement(sql)) {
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
        // This is reached both when the player has no row and when the query fails, so callers get
        // zeroed stats in either case. getStats still adds pending deltas on top.
        return new PlayerStats(uuid);
    }

    @Override
    public Map<String, PlayerStats> getAllStats() {
        // Unlike getStats, this returns only stored rows. Pending buffered deltas, and players who
        // exist only in the buffer, are not included. On a read error the map holds whatever rows
        // were read before the failure.
        Map<String, PlayerStats> result = new HashMap<>();
        String sql = "SELECT player_uuid, boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received"
                   + " FROM player_stats";
        try (Connection  c  = pool.getConnection();
             Statement   st = c.createStatement();
             ResultSet   rs = st.executeQuery(sql)) {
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

    @Override
    public void setStats(UUID player, PlayerStats stats) {
        // This writes absolute values but leaves this player's buffered deltas in place, so the
        // next flush adds them on top of what is written here.
        try (Connection          c  = pool.getConnection();
             PreparedStatement   ps = c.prepareStatement(dialect.upsertPlayerStatsAbsolute())) {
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

    // =========================================================================
    // Favorites — stored in the same remote database
    // =========================================================================

    @Override
    public void addFavorite(UUID playerUuid, UUID favoriteUuid) {
        // Any dialect other than MYSQL gets ON CONFLICT DO NOTHING. Because of the composite
        // primary key, adding an existing pair is a no-op rather than an error.
        String sql = dialect == SqlDialect.MYSQL
            ? "INSERT IGNORE INTO player_favorites (player_uuid, favorite_uuid) VALUES (?, ?)"
            : "INSERT INTO player_favorites (player_uuid, favorite_uuid) VALUES (?, ?) ON CONFLICT DO NOTHING";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, favoriteUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error adding favorite", e);
        }
    }

    @Override
    public void removeFavorite(UUID playerUuid, UUID favoriteUuid) {
        String sql = "DELETE FROM player_favorites WHERE player_uuid = ? AND favorite_uuid = ?";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, favoriteUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error removing favorite", e);
        }
    }

    @Override
    public Set<UUID> getFavorites(UUID playerUuid) {
        Set<UUID> favorites = new HashSet<>();
        String sql = "SELECT favorite_uuid FROM player_favorites WHERE player_uuid = ?";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        // A row whose favorite_uuid does not parse as a UUID is skipped instead of
                        // failing the whole read.
                        favorites.add(UUID.fromString(rs.getString("favorite_uuid")));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error reading favorites", e);
        }
        return favorites;
    }

    @Override
    public boolean isFavorite(UUID playerUuid, UUID favoriteUuid) {
        String sql = "SELECT 1 FROM player_favorites WHERE player_uuid = ? AND favorite_uuid = ?";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, favoriteUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error checking favorite", e);
            // A failed check reads as not a favorite, so toggleFavorite then takes the add path.
            // That add is a no-op if the pair already exists.
            return false;
        }
    }

    @Override
    public void toggleFavorite(UUID playerUuid, UUID favoriteUuid) {
        if (isFavorite(playerUuid, favoriteUuid)) {
            removeFavorite(playerUuid, favoriteUuid);
        } else {
            addFavorite(playerUuid, favoriteUuid);
        }
    }

    /**
     * Removes {@code removedPlayerUuid} from every player's favorites list
     * directly in the database.
     */
    @Override
    public void removeFavoriteForAll(UUID removedPlayerUuid) {
        // Only rows where this player is the favorite are removed. The player's own favorites
        // list, keyed by player_uuid, stays.
        String sql = "DELETE FROM player_favorites WHERE favorite_uuid = ?";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, removedPlayerUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error removing favorite for all", e);
        }
    }

    /** Removes all stats rows for this player from the remote database and clears the pending in-memory buffer. */
    @Override
    public void clearStats(UUID player) {
        synchronized (bufferLock) {
            // The buffer entry is dropped first so that a later flush does not write pending
            // deltas back for this player.
            buffer.remove(player.toString());
        }
        try (Connection          c  = pool.getConnection();
             PreparedStatement   ps = c.prepareStatement(
                     "DELETE FROM player_stats WHERE player_uuid = ?")) {
            ps.setString(1, player.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error clearing player stats (remote)", e);
        }
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /**
     * Executes an index-creation statement and silently ignores any error,
     * such as the index already existing.
     */
    private void execIndexSafe(Statement st, String sql) {
        try {
            // Any failure is swallowed, not only an already existing index, so a missing index is
            // never reported.
            st.execute(sql);
        } catch (SQLException ignored) {
        }
    }
}
