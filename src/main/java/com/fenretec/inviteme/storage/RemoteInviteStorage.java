/*
 * Stores invite records in an SQL table that it reaches through a pooled connection, implementing
 * the InviteStorage contract for a remote database. load creates the invites table and its indexes
 * and adds two columns, and it must run before the other methods, which assume that schema. Each
 * other method borrows a connection for one statement or a short sequence of statements and
 * returns it through try-with-resources, so no connection is held between calls. Most failures are
 * logged and turned into an empty, false or zero result, while getInvitedUuids throws instead.
 * Every query that selects the full column list turns its rows into InviteRecord through mapRow.
 */
package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.database.HikariConnectionPool;
import com.fenretec.inviteme.database.SqlDialect;
import com.fenretec.inviteme.models.InviteRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementación de {@link InviteStorage} que persiste los datos en una base de
 * datos remota usando un {@link HikariConnectionPool}.
 */
public class RemoteInviteStorage implements InviteStorage {

    private final HikariConnectionPool pool;
    /**
     * Taken from the pool once in the constructor; it supplies the dialect-specific DDL for the
     * auto-increment key and for conditional index creation.
     */
    private final SqlDialect dialect;
    private final Logger logger;

    public RemoteInviteStorage(HikariConnectionPool pool, Logger logger) {
        this.pool = pool;
        this.dialect = pool.getDialect();
        this.logger = logger;
    }

    // -------------------------------------------------------------------------
    // Ciclo de vida
    // -------------------------------------------------------------------------

    @Override
    public void load() {
        // One connection and one Statement carry every DDL step below, in a fixed order: the
        // table, then indexes on its base columns, then the added columns, then the index that
        // needs joined_at.
        try (Connection c = pool.getConnection();
             Statement st = c.createStatement()) {
            // joined_at and invite_depth are not in this definition; the ALTER steps below add
            // them, and those steps also cover a table that already existed, which IF NOT EXISTS
            // leaves untouched.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS invites (" +
                            "  id           " + dialect.pkAutoInc() + "," +
                            "  inviter_uuid VARCHAR(36) NOT NULL," +
                            "  inviter_name VARCHAR(16) NOT NULL," +
                            "  invited_uuid VARCHAR(36) NOT NULL," +
                            "  invited_name VARCHAR(16) NOT NULL," +
                            "  timestamp    BIGINT NOT NULL," +
                            "  expires_at   BIGINT" +
                            ")");
            // Each index step goes through execIndexSafe, so a rejected index statement does not
            // stop the rest of load.
            execIndexSafe(st, dialect.createIndexIfNotExists("idx_inviter", "invites", "inviter_uuid"));
            execIndexSafe(st, dialect.createIndexIfNotExists("idx_invited", "invites", "invited_uuid"));
            execIndexSafe(st, dialect.createIndexIfNotExists("idx_expires_at", "invites", "expires_at"));
            // Crear index unico si no existe
            execIndexSafe(st, "CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_invited ON invites(invited_uuid)");

            // Migracion no destructiva: añadir la columna joined_at
            try {
                // This runs on every load, and only the first run against a given table can
                // succeed.
                st.execute("ALTER TABLE invites ADD COLUMN joined_at BIGINT");
            } catch (SQLException e) {
                // Se ignora el caso de columna duplicada (SQLState 42S21 o 42701).
                // Cualquier otro error se registra como advertencia.
                boolean alreadyExists = "42S21".equals(e.getSQLState()) || "42701".equals(e.getSQLState());
                if (!alreadyExists) {
                    logger.log(Level.WARNING, "Could not add joined_at column — check table permissions or schema", e);
                }
            }

            // Migracion: añadir la columna invite_depth
            try {
                // NOT NULL DEFAULT 0 gives rows that existed before the column a depth of 0, which
                // is the same value getInviteDepth and mapRow fall back to.
                st.execute("ALTER TABLE invites ADD COLUMN invite_depth INT NOT NULL DEFAULT 0");
            } catch (SQLException e) {
                boolean alreadyExists = "42S21".equals(e.getSQLState()) || "42701".equals(e.getSQLState());
                if (!alreadyExists) {
                    logger.log(Level.WARNING, "Could not add invite_depth column — check table permissions or schema", e);
                }
            }

            // This must follow the joined_at ALTER above; run earlier, the column would not yet
            // exist, and execIndexSafe would swallow the error and leave no index.
            execIndexSafe(st, dialect.createIndexIfNotExists("idx_joined_at", "invites", "joined_at"));

        } catch (SQLException e) {
            // Only errors outside the inner try blocks reach here, such as failing to get a
            // connection or to create the table; load does not rethrow, so callers carry on with
            // whatever schema exists.
            logger.log(Level.SEVERE, "Failed to initialize remote invites table", e);
        }
    }

    @Override
    public void close() {
        // Sin recursos propios que liberar.
    }

    // -------------------------------------------------------------------------
    // Escritura
    // -------------------------------------------------------------------------

    @Override
    public void addInvite(UUID inviter, String inviterName, UUID invited,
                          String invitedName, Long expiresAt, int inviteDepth) {
        // joined_at is not in the column list, so it stays null until markInviteAsJoined sets it.
        String sql = "INSERT INTO invites " +
                "(inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth) " +
                "VALUES (?,?,?,?,?,?,?)";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC binds by position, so the seven parameters must follow the column order written
            // above.
            InviteStorage.bindInviteParams(ps, inviter, inviterName, invited, invitedName, expiresAt, inviteDepth);
            ps.executeUpdate();
        } catch (SQLException e) {
            // addInvite returns nothing, so callers cannot tell from it whether the row was
            // written, for example when the unique index rejects a repeated invited player.
            logger.log(Level.SEVERE, "Failed to add invite", e);
        }
    }

    @Override
    public int getInviteDepth(UUID invitedUuid) {
        // Returns the stored depth, or 0 when no row exists or the query fails; 0 is also the
        // column default, so all three cases give the same value.
        try (Connection c = pool.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT invite_depth FROM invites WHERE invited_uuid = ? LIMIT 1")) {
                ps.setString(1, invitedUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("invite_depth");
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to get invite depth for " + invitedUuid, e);
        }
        return 0;
    }

    @Override
    public boolean removeInvite(UUID invited) {
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "DELETE FROM invites WHERE invited_uuid = ?")) {
            ps.setString(1, invited.toString());
            // executeUpdate returns the number of deleted rows, so true means at least one invite
            // for this player was removed, and false covers both no match and an error.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to remove invite", e);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Lectura
    // -------------------------------------------------------------------------

    @Override
    public List<InviteRecord> getInvites(UUID inviter) {
        // The query has no ORDER BY, so rows come back in no set order; an unknown inviter and a
        // failed query both yield an empty list.
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth " +
                "FROM invites WHERE inviter_uuid = ?";
        List<InviteRecord> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, inviter.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get invites", e);
        }
        return result;
    }

    @Override
    public int getInviteCount(UUID inviter) {
        try (Connection c = pool.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM invites WHERE inviter_uuid = ?")) {
                // COUNT(*) always returns one row, so the fallback of 0 below is reached only on
                // an error.
                ps.setString(1, inviter.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get invite count", e);
        }
        return 0;
    }

    @Override
    public Set<UUID> getInvitedUuids() {
        Set<UUID> result = new HashSet<>();
        // Unlike the other readers, this one rethrows database errors as IllegalStateException
        // instead of logging them, so callers get an exception rather than an empty set.
        try (Connection c = pool.getConnection();
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT invited_uuid FROM invites")) {
            while (rs.next()) {
                result.add(UUID.fromString(rs.getString("invited_uuid")));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read invited UUIDs: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public boolean wasInvited(UUID invited) {
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT 1 FROM invites WHERE invited_uuid = ? LIMIT 1")) {
            ps.setString(1, invited.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // rs.next() is true exactly when at least one matching row exists; LIMIT 1 stops
                // the database after the first match.
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to check wasInvited", e);
            return false;
        }
    }

    @Override
    public Optional<String> getInviter(UUID invited) {
        // Both the query and its error handling come from getInviterRecord, so an error yields an
        // empty Optional, just as a missing row does.
        return getInviterRecord(invited).map(InviteRecord::getInviterName);
    }

    @Override
    public Optional<InviteRecord> getInviterRecord(UUID invited) {
        // If several rows share invited_uuid, LIMIT 1 keeps one of them, and which one is not
        // fixed because the query has no ORDER BY.
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth " +
                "FROM invites WHERE invited_uuid = ? LIMIT 1";
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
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

    // -------------------------------------------------------------------------
    // Estadisticas
    // -------------------------------------------------------------------------

    @Override
    public int getTotalInvites() {
        // This counts rows, so it can exceed getTotalInvitedPlayers when invited_uuid repeats;
        // with the unique index in place, the two are equal.
        try (Connection c = pool.getConnection()) {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM invites")) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get total invites", e);
        }
        return 0;
    }

    @Override
    public int getTotalInvitedPlayers() {
        try (Connection c = pool.getConnection()) {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(DISTINCT invited_uuid) FROM invites")) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get total invited players", e);
        }
        return 0;
    }

    @Override
    public List<Map.Entry<String, Integer>> getTopInviters(int limit) {
        // Grouping is by inviter_uuid, so MAX picks one name per inviter: the highest in the
        // database's string order, not necessarily the latest. Example: rows (u1,'Ana'),
        // (u1,'Bob') and (u2,'Cy') give ('Bob',2) and then ('Cy',1). The order among equal counts
        // is not fixed.
        String sql = "SELECT MAX(inviter_name) AS inviter_name, COUNT(*) AS cnt FROM invites " +
                "GROUP BY inviter_uuid ORDER BY cnt DESC LIMIT ?";
        List<Map.Entry<String, Integer>> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // limit is bound straight into LIMIT, so the database decides what zero or a negative
            // value does.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(Map.entry(rs.getString("inviter_name"), rs.getInt("cnt")));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get top inviters", e);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Mantenimiento
    // -------------------------------------------------------------------------

    @Override
    public List<String> getAllInvitedPlayers() {
        List<String> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT DISTINCT invited_name FROM invites ORDER BY invited_name ASC")) {
            while (rs.next())
                result.add(rs.getString("invited_name"));
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get all invited players", e);
        }
        return result;
    }

    @Override
    public Map<String, List<InviteRecord>> getAllInvites() {
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth FROM invites";
        Map<String, List<InviteRecord>> result = new HashMap<>();
        try (Connection c = pool.getConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // Keys are the stored inviter_uuid text, not parsed UUIDs, so lookups must use
                // that same text form.
                String key = rs.getString("inviter_uuid");
                // Uso de computeIfAbsent para agrupar
                result.computeIfAbsent(key, k -> new ArrayList<>()).add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get all invites", e);
        }
        return result;
    }

    @Override
    public int cleanupOrphaned(Set<UUID> validUUIDs) {
        // Without this guard, an empty set would match no row and every invite would be deleted;
        // returning 0 makes that call do nothing.
        if (validUUIDs.isEmpty())
            return 0;
        try (Connection c = pool.getConnection()) {
            // Fase 1: recopilar los UUID de invitado invalidos; la fase 2 los borra
            // en lote con la misma conexion
            List<String> toDelete = new ArrayList<>();
            // Phase one reads every row before any delete starts, so both phases share the one
            // borrowed connection.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT invited_uuid FROM invites");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String invited = rs.getString("invited_uuid");
                    try {
                        // Example: with validUUIDs {A}, rows for A, B and the non-UUID string 'x'
                        // leave B and 'x' in toDelete.
                        if (!validUUIDs.contains(UUID.fromString(invited)))
                            toDelete.add(invited);
                    } catch (IllegalArgumentException ignored) {
                        // Text that does not parse as a UUID can never match the set, so it is
                        // treated as orphaned.
                        toDelete.add(invited);
                    }
                }
            }
            // The returned value is the summed update count of the batch, not toDelete.size().
            return batchDeleteOrphaned(c, toDelete);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to cleanup orphaned records", e);
            return 0;
        }
    }

    @Override
    public int cleanupOrphanedWithNames(Set<UUID> validUUIDs, List<String> removedNames) {
        // Same guard as in cleanupOrphaned: an empty set returns 0 instead of deleting every row.
        if (validUUIDs.isEmpty())
            return 0;
        try (Connection c = pool.getConnection()) {
            // Fase 1: recopilar los UUID de invitado invalidos y sus nombres
            List<String> toDelete = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT invited_uuid, invited_name FROM invites");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String invitedUuid = rs.getString("invited_uuid");
                    String invitedName = rs.getString("invited_name");
                    boolean known;
                    try {
                        known = validUUIDs.contains(UUID.fromString(invitedUuid));
                    } catch (IllegalArgumentException ex) {
                        known = false;
                    }
                    if (!known) {
                        // A name is added to the caller's list as soon as its row is chosen,
                        // before the delete runs, so the list is filled even if the batch then
                        // fails; the list gets one name per row, so repeats are possible.
                        removedNames.add(invitedName);
                        toDelete.add(invitedUuid);
                    }
                }
            }
            return batchDeleteOrphaned(c, toDelete);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to cleanup orphaned records", e);
            return 0;
        }
    }

    /**
     * Deletes by invited_uuid in one JDBC batch on the caller's connection, and the caller keeps
     * ownership of that connection. Each statement removes every row with that uuid, so a repeated
     * uuid adds 0 the second time. Example: two rows for B, listed twice, give counts [2, 0] and a
     * sum of 2.
     */
    private int batchDeleteOrphaned(Connection c, List<String> toDelete) throws SQLException {
        // An empty list returns before any statement is prepared.
        if (toDelete.isEmpty())
            return 0;
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM invites WHERE invited_uuid = ?")) {
            for (String id : toDelete) {
                ps.setString(1, id);
                ps.addBatch();
            }
            int sum = 0;
            for (int k : ps.executeBatch())
                sum += k;
            return sum;
        }
    }

    @Override
    public List<InviteRecord> getExpiredInvites() {
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth " +
                "FROM invites WHERE expires_at IS NOT NULL AND expires_at <= ?";
        List<InviteRecord> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, Instant.now().getEpochSecond());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get expired invites", e);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Utilidades internas
    // -------------------------------------------------------------------------

    private InviteRecord mapRow(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull must be read right after it to turn a missing
        // expiry into null rather than 0.
        long rawExpiry = rs.getLong("expires_at");
        Long expiresAt = rs.wasNull() ? null : rawExpiry;
        int depth = 0;
        // If reading invite_depth throws, for example when the result set lacks that column, the
        // depth stays 0.
        try { depth = rs.getInt("invite_depth"); } catch (SQLException ignored) {}
        // Arguments go in this order: invited uuid, invited name, inviter name, inviter uuid,
        // timestamp, expiry, depth. This differs from the SELECT order, and joined_at is never
        // read.
        return new InviteRecord(
                rs.getString("invited_uuid"),
                rs.getString("invited_name"),
                rs.getString("inviter_name"),
                rs.getString("inviter_uuid"),
                rs.getLong("timestamp"),
                expiresAt,
                depth);
    }

    /** Ejecuta una sentencia DDL ignorando cualquier error (por ejemplo, si el indice ya existe). */
    private void execIndexSafe(Statement st, String sql) {
        try {
            // Errors here are dropped without logging, so a missing index leaves no trace in the
            // log.
            st.execute(sql);
        } catch (SQLException ignored) {
            // Best-effort: un indice ya existente produce un error que no es grave
        }
    }

    @Override
    public void markInviteAsJoined(UUID invitedUuid) {
        // The joined_at IS NULL condition keeps the first join time. Example: a call at second
        // 1000 sets joined_at to 1000, and a later call at 2000 matches no row and changes
        // nothing.
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(
                        "UPDATE invites SET joined_at = ? WHERE invited_uuid = ? AND joined_at IS NULL")) {
            ps.setLong(1, Instant.now().getEpochSecond());
            ps.setString(2, invitedUuid.toString());
            // The update count is ignored, so an unknown player produces no error and no log
            // entry.
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to mark invite as joined", e);
        }
    }

    @Override
    public List<InviteRecord> getInactiveInvites(long olderThanTimestamp) {
        String sql = "SELECT inviter_uuid, inviter_name, invited_uuid, invited_name, timestamp, expires_at, invite_depth " +
                "FROM invites WHERE joined_at IS NULL AND timestamp <= ?";
        List<InviteRecord> result = new ArrayList<>();
        try (Connection c = pool.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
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
    
}
