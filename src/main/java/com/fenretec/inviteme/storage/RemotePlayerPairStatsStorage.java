package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.database.HikariConnectionPool;
import com.fenretec.inviteme.database.SqlDialect;
import com.fenretec.inviteme.models.PairStats;

import java.sql.Connection;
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
 * Almacenamiento de estadísticas por pareja de jugadores respaldado por una BD
 * remota.
 *
 * <p>
 * Utiliza el patrón <em>write-behind</em>: los incrementos se acumulan en
 * buffers en memoria y se escriben en la base de datos al llamar a
 * {@code flush()}.
 */
public class RemotePlayerPairStatsStorage implements PlayerPairStatsStorage {

    private final HikariConnectionPool pool;
    private final SqlDialect dialect;
    private final Logger logger;

    /**
     * Buffer en memoria de XP pendiente de escribir, indexado por "from:to".
     * Todos los accesos se protegen con {@code bufferLock}.
     */
    private Map<String, Long> buffer = new HashMap<>();
    /**
     * Guards both buffers and the swap in flush. The buffer fields are reassigned, so code must
     * lock on this object and never on the maps themselves.
     */
    private final Object bufferLock = new Object();

    /**
     * Segundo buffer en memoria para tiempo total de boost (en segundos).
     * Mismo patrón y mismas claves que el buffer de XP.
     */
    private Map<String, Long> boostTimeBuffer = new HashMap<>();

    public RemotePlayerPairStatsStorage(HikariConnectionPool pool, Logger logger) {
        this.pool = pool;
        this.dialect = pool.getDialect();
        this.logger = logger;
    }

    @Override
    public void load() {
        try (Connection c = pool.getConnection();
                Statement st = c.createStatement()) {
            st.execute(
                    "CREATE TABLE IF NOT EXISTS player_pair_stats (" +
                            "  player_uuid  VARCHAR(36) NOT NULL," +
                            "  partner_uuid VARCHAR(36) NOT NULL," +
                            "  xp_given     BIGINT NOT NULL DEFAULT 0," +
                            "  boost_time   BIGINT NOT NULL DEFAULT 0," +
                            "  PRIMARY KEY (player_uuid, partner_uuid)" +
                            ")");
            // Migración para tablas existentes sin la columna boost_time.
            try {
                // Every error is ignored here, not only the duplicate-column one.
                st.execute(
                        "ALTER TABLE player_pair_stats " +
                                "ADD COLUMN boost_time BIGINT NOT NULL DEFAULT 0");
            } catch (SQLException ignored) {
                // Cualquier error (p. ej. la columna ya existe) se ignora.
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to initialize remote player_pair_stats table", e);
        }
    }

    @Override
    public void close() {
        // Writes any pending increments before shutdown. The pool itself is not closed here.
        flush();
    }

    /* Recopilación de XP */

    @Override
    public void addXpGiven(UUID from, UUID to, int xp) {
        synchronized (bufferLock) {
            // The key is "from:to". UUID strings contain no colon, so flush can split the key back
            // with split(":", 2). For example, adding 5 and then 7 for the same pair leaves 12
            // pending.
            buffer.merge(from + ":" + to, (long) xp, Long::sum);
        }
    }

    @Override
    public void addBoostTime(UUID from, UUID to, long seconds) {
        synchronized (bufferLock) {
            boostTimeBuffer.merge(from + ":" + to, seconds, Long::sum);
        }
    }

    /* Vaciado */

    @Override
    public void flush() {
        // Intercambiamos los buffers bajo el lock, y después vaciamos
        // los snapshots antiguos; así la nueva recopilación no se bloquea por I/O.
        // Si el vaciado falla, devolvemos su contenido para no perder los datos.
        Map<String, Long> xpToFlush;
        Map<String, Long> btToFlush;
        synchronized (bufferLock) {
            if (buffer.isEmpty() && boostTimeBuffer.isEmpty())
                return;
            xpToFlush = buffer;
            btToFlush = boostTimeBuffer;
            buffer = new HashMap<>();
            boostTimeBuffer = new HashMap<>();
        }

        // The two tables are written independently, so a failure in one batch only requeues that
        // batch's map.
        if (!xpToFlush.isEmpty()) {
            try (Connection c = pool.getConnection();
                    PreparedStatement ps = c.prepareStatement(dialect.upsertPairStats())) {
                for (Map.Entry<String, Long> entry : xpToFlush.entrySet()) {
                    String[] parts = entry.getKey().split(":", 2);
                    ps.setString(1, parts[0]);
                    ps.setString(2, parts[1]);
                    ps.setLong(3, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error flushing pair xp_given to remote DB", e);
                synchronized (bufferLock) {
                    // This merges by sum rather than put, because new increments for the same key
                    // may have been buffered since the swap. For example, 10 that failed to write
                    // plus 3 added meanwhile gives 13.
                    xpToFlush.forEach((k, v) -> buffer.merge(k, v, Long::sum));
                }
            }
        }

        if (!btToFlush.isEmpty()) {
            try (Connection c = pool.getConnection();
                    PreparedStatement ps = c.prepareStatement(dialect.upsertPairBoostTime())) {
                for (Map.Entry<String, Long> entry : btToFlush.entrySet()) {
                    String[] parts = entry.getKey().split(":", 2);
                    ps.setString(1, parts[0]);
                    ps.setString(2, parts[1]);
                    ps.setLong(3, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error flushing pair boost_time to remote DB", e);
                synchronized (bufferLock) {
                    btToFlush.forEach((k, v) -> boostTimeBuffer.merge(k, v, Long::sum));
                }
            }
        }
    }

    /* Consultas */

    @Override
    public PairStats getPairStats(UUID player, UUID partner) {
        // Three separate reads, each on its own connection, and then the pending buffer values are
        // added on top. received is the partner's xp_given toward this player. Boost time is
        // counted in one direction only.
        long given = readXpGiven(player.toString(), partner.toString());
        long received = readXpGiven(partner.toString(), player.toString());
        long boost = readBoostTime(player.toString(), partner.toString());
        // Totalizamos la XP pendiente con los valores leídos desde database
        synchronized (bufferLock) {
            given += buffer.getOrDefault(player + ":" + partner, 0L);
            received += buffer.getOrDefault(partner + ":" + player, 0L);
            boost += boostTimeBuffer.getOrDefault(player + ":" + partner, 0L);
        }
        return new PairStats(given, received, boost);
    }

    @Override
    public void clearStats(UUID player) {
        String keyPrefix = player + ":";
        String keySuffix = ":" + player;
        String sql;
        synchronized (bufferLock) {
            // Buffered entries are dropped before the delete, so a later flush cannot write them
            // back after the rows are gone. Both directions are removed: every key that starts or
            // ends with this player.
            buffer.keySet().removeIf(k -> k.startsWith(keyPrefix) || k.endsWith(keySuffix));
            boostTimeBuffer.keySet().removeIf(k -> k.startsWith(keyPrefix) || k.endsWith(keySuffix));
            sql = "DELETE FROM player_pair_stats WHERE player_uuid = ? OR partner_uuid = ?";
        }
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            ps.setString(2, player.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error clearing pair stats (remote)", e);
        }
    }

    /** Lee solo el valor guardado en la BD; el buffer no se suma aquí. */
    private long readXpGiven(String from, String to) {
        String sql = "SELECT xp_given FROM player_pair_stats WHERE player_uuid = ? AND partner_uuid = ?";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("xp_given");
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error reading pair stats", e);
        }
        return 0L;
    }

    /** Lee solo el valor guardado en la BD; el buffer no se suma aquí. */
    private long readBoostTime(String from, String to) {
        String sql = "SELECT boost_time FROM player_pair_stats WHERE player_uuid = ? AND partner_uuid = ?";
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("boost_time");
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error reading pair boost_time (remote)", e);
        }
        return 0L;
    }
}
