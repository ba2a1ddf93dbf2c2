package com.fenretec.inviteme.storage;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.database.HikariConnectionPool;
import com.fenretec.inviteme.database.SqlDialect;
import com.fenretec.inviteme.models.ActionLogEntry;
import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.models.PairStats;
import com.fenretec.inviteme.models.PlayerStats;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds all storage backends from plugin configuration, migrates a local
 * {@code invites.db} into a remote backend, and describes the backend
 * currently in use.
 */
public class StorageFactory {

    private final InviteMe plugin;

    public StorageFactory(InviteMe plugin) {
        this.plugin = plugin;
    }

    /** Builds the shared HikariCP pool from the configured remote credentials. */
    public HikariConnectionPool buildHikariPool(SqlDialect dialect) {
        String host = plugin.getConfig().getString("storage.remote.host", "localhost");
        // The default port follows the dialect: 5432 for PostgreSQL, 3306 for any other dialect.
        int port = plugin.getConfig().getInt("storage.remote.port",
                dialect == SqlDialect.POSTGRESQL ? 5432 : 3306);
        String database = plugin.getConfig().getString("storage.remote.database", "inviteme");
        String username = plugin.getConfig().getString("storage.remote.username", "root");
        String password = plugin.getConfig().getString("storage.remote.password", "");
        int poolSize = plugin.getConfig().getInt("storage.remote.pool-size", 10);
        return new HikariConnectionPool(dialect, host, port, database, username, password, poolSize);
    }

    /** Builds the invite data store for the configured backend; anything but a remote type uses SQLite. */
    public InviteStorage buildInviteStorage(HikariConnectionPool hikariPool) {
        // Configured types are compared lowercased, so "MySQL" also selects the remote store. Any
        // other value, including a typo, falls through to SQLite. unknownType() reports such
        // values.
        return switch (storageType()) {
            case "mysql", "postgresql" ->
                    new RemoteInviteStorage(hikariPool, plugin.getLogger());
            default ->
                    new SqliteInviteStorage(plugin.getDataFolder(), plugin.getLogger());
        };
    }

    /** A human-readable description of the configured backend, for the console status block. */
    public String describeBackend() {
        String type = storageType();
        // These checks must match the remote cases in the build methods, or the description would
        // name a different backend from the one in use.
        if (type.equals("mysql") || type.equals("postgresql")) {
            SqlDialect dialect = SqlDialect.from(type);
            String host = plugin.getConfig().getString("storage.remote.host", "localhost");
            int port = plugin.getConfig().getInt("storage.remote.port",
                    dialect == SqlDialect.POSTGRESQL ? 5432 : 3306);
            String database = plugin.getConfig().getString("storage.remote.database", "inviteme");
            return dialect.name() + " (" + host + ":" + port + "/" + database + ")";
        }
        return "SQLite (invites.db)";
    }

    /** Returns the configured type when it isn't a recognized backend, else null. */
    public String unknownType() {
        // The value returned is the lowercased form, not the text as written in the config.
        String type = storageType();
        return switch (type) {
            case "sqlite", "mysql", "postgresql" -> null;
            default -> type;
        };
    }

    /** Builds the player stats store for the configured backend. */
    public PlayerStatsStorage buildPlayerStats(HikariConnectionPool hikariPool) {
        return switch (storageType()) {
            case "mysql", "postgresql" ->
                    new RemotePlayerStatsStorage(hikariPool, plugin.getLogger());
            default ->
                    new SqlitePlayerStatsStorage(plugin.getDataFolder(), plugin.getLogger());
        };
    }

    /** Builds the player pair stats store for the configured backend. */
    public PlayerPairStatsStorage buildPairStats(HikariConnectionPool hikariPool) {
        return switch (storageType()) {
            case "mysql", "postgresql" ->
                    new RemotePlayerPairStatsStorage(hikariPool, plugin.getLogger());
            default ->
                    new SqlitePlayerPairStatsStorage(plugin.getDataFolder(), plugin.getLogger());
        };
    }

    /** Builds the action log store for the configured backend, capped by {@code action-log.max-entries}. */
    public ActionLogStorage buildActionLog(HikariConnectionPool hikariPool) {
        // The same cap is passed to both backends, so switching backend keeps the limit.
        int maxEntries = plugin.getConfig().getInt("action-log.max-entries", 0);
        return switch (storageType()) {
            case "mysql", "postgresql" ->
                    new RemoteActionLogStorage(hikariPool, plugin.getLogger(), maxEntries);
            default ->
                    new SqliteActionLogStorage(plugin.getDataFolder(), plugin.getLogger(), maxEntries);
        };
    }

    /** Result of {@link #performAutoMigrationIfNeeded}; null means no migration was needed. */
    public record AutoMigration(int records, boolean renamed) {}

    /**
     * When the storage backend is MySQL/PostgreSQL and an {@code invites.db}
     * file exists alongside it, copies all SQLite data to the remote backend
     * and renames the SQLite file to {@code invites.db.migrated}.
     *
     * <p>Only triggers when:
     * <ol>
     *   <li>Storage type is MySQL or PostgreSQL</li>
     *   <li>{@code invites.db} exists in the plugin data folder</li>
     *   <li>{@code invites.db.migrated} does NOT exist</li>
     * </ol>
     *
     * @return migration summary, or null if no migration was needed
     */
    public AutoMigration performAutoMigrationIfNeeded(InviteStorage inviteData,
                                                      ActionLogStorage actionLog,
                                                      PlayerStatsStorage playerStats,
                                                      PlayerPairStatsStorage pairStats) {
        // Only remote backends migrate. A SQLite setup already reads invites.db directly.
        String type = storageType();
        if (!type.equals("mysql") && !type.equals("postgresql")) {
            return null;
        }

        File sqliteFile = new File(plugin.getDataFolder(), "invites.db");
        File sqliteDone = new File(plugin.getDataFolder(), "invites.db.migrated");

        // Only auto-migrate if SQLite file exists and hasn't been migrated yet
        if (!sqliteFile.exists() || sqliteDone.exists()) {
            return null;
        }

        // Migration runs only while invites.db exists and the marker file is absent. Once the
        // rename succeeds, later starts skip it.
        int migrated = migrateFromSqlite(inviteData, actionLog, playerStats, pairStats);
        // This reads "renamed" from the file system after the copy, not from renameTo's result.
        // False here means the marker is still missing, so the next start copies invites.db again.
        return new AutoMigration(migrated, sqliteDone.exists());
    }

    /**
     * Reads all data from the local SQLite files and writes it into the
     * provided storage backends, then renames {@code invites.db} to {@code invites.db.migrated}.
     *
     * @return total number of records migrated
     */
    public int migrateFromSqlite(InviteStorage inviteData, ActionLogStorage actionLog,
                                 PlayerStatsStorage playerStats, PlayerPairStatsStorage pairStats) {
        // The source stores always open the local SQLite files, whatever backend is configured.
        SqliteInviteStorage    srcInvites = new SqliteInviteStorage(plugin.getDataFolder(), plugin.getLogger());
        SqliteActionLogStorage srcLogs    = new SqliteActionLogStorage(plugin.getDataFolder(), plugin.getLogger(), 0);
        SqlitePlayerStatsStorage srcStats = new SqlitePlayerStatsStorage(plugin.getDataFolder(), plugin.getLogger());
        SqlitePlayerPairStatsStorage srcPairs = new SqlitePlayerPairStatsStorage(plugin.getDataFolder(), plugin.getLogger());

        srcInvites.load();
        srcLogs.load();
        srcStats.load();
        srcPairs.load();

        int total = 0;
        // The per-record copies catch their own failures, so only a failure while reading a whole
        // source escapes here. In that case the sources are still closed and the rename below is
        // skipped.
        try {
            // The total adds up the counts of every store, e.g. 10 invites, 5 log entries, 3 stats
            // and 2 pairs give 20.
            total += copyInviteRecords(srcInvites, inviteData);
            total += copyActionLogRecords(srcLogs, actionLog);
            total += copyPlayerStatsRecords(srcStats, playerStats);
            total += copyPairStatsRecords(srcPairs, pairStats);
        } finally {
            srcInvites.close();
            srcLogs.close();
            srcStats.close();
            srcPairs.close();
        }
        // Copied once: the next start must not copy the file again.
        File done = new File(plugin.getDataFolder(), "invites.db.migrated");
        // When the marker already exists, invites.db is left in place, so a manual run never
        // overwrites an earlier marker.
        if (!done.exists()) new File(plugin.getDataFolder(), "invites.db").renameTo(done);
        return total;
    }

    /** Copies all invite records from the source into the destination. */
    private int copyInviteRecords(InviteStorage src, InviteStorage dst) {
        int copied = 0;
        // Keys are inviter UUID strings. A key that doesn't parse drops all of its records without
        // a warning, and they are not counted.
        for (Map.Entry<String, List<InviteRecord>> entry : src.getAllInvites().entrySet()) {
            UUID inviterUuid;
            try {
                inviterUuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ex) {
                continue;
            }
            for (InviteRecord r : entry.getValue()) {
                try {
                    dst.removeInvite(UUID.fromString(r.getInvitedUuid())); // replaces e.g. a whitelist sync's record
                    dst.addInvite(inviterUuid, r.getInviterName(),
                            UUID.fromString(r.getInvitedUuid()), r.getInvitedName(),
                            r.getExpiresAt(), r.getInviteDepth());
                    copied++;
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipped invite record during auto-migration: " + ex.getMessage());
                }
            }
        }
        return copied;
    }

    /** Copies all action-log entries from the source into the destination. */
    private int copyActionLogRecords(SqliteActionLogStorage src, ActionLogStorage dst) {
        int copied = 0;
        for (ActionLogEntry e : src.getLog(0)) {
            try {
                dst.importAction(e);
                copied++;
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipped action log entry during auto-migration: " + ex.getMessage());
            }
        }
        return copied;
    }

    /** Copies all player-stats entries from the source into the destination. */
    private int copyPlayerStatsRecords(SqlitePlayerStatsStorage src, PlayerStatsStorage dst) {
        int copied = 0;
        for (Map.Entry<String, PlayerStats> entry : src.getAllStats().entrySet()) {
            // Keys are player UUID strings. An unparsable key lands in the catch below and is
            // skipped.
            try {
                dst.setStats(UUID.fromString(entry.getKey()), entry.getValue());
                copied++;
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipped player stats entry during auto-migration: " + ex.getMessage());
            }
        }
        // Flushed once after the whole loop rather than after each entry. This also runs when
        // nothing was copied.
        dst.flush();
        return copied;
    }

    /** Copies all pair-stats rows from the source into the destination. */
    private int copyPairStatsRecords(SqlitePlayerPairStatsStorage src, PlayerPairStatsStorage dst) {
        int copied = 0;
        for (Map.Entry<String, PairStats> entry : src.getAllPairStats().entrySet()) {
            try {
                // Keys take the form "from:to", e.g. "a:b" gives from=a, to=b. A key without ':'
                // makes uuids[1] throw, and the entry is skipped.
                String[] uuids = entry.getKey().split(":", 2);
                UUID from = UUID.fromString(uuids[0]);
                UUID to = UUID.fromString(uuids[1]);
                // XP is narrowed to int here, so it carries over exactly only while it fits in an
                // int.
                dst.addXpGiven(from, to, (int) entry.getValue().getXpGiven());
                dst.addBoostTime(from, to, entry.getValue().getBoostTimeSeconds());
                copied++;
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipped pair stats entry during auto-migration: " + ex.getMessage());
            }
        }
        dst.flush();
        return copied;
    }

    private String storageType() {
        // Every backend check compares against this lowercased value.
        return plugin.getConfig().getString("storage.type", "sqlite").toLowerCase();
    }
}
