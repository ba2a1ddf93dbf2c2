/*
 * Supplies everything that differs between the two supported databases: the JDBC driver class, the
 * URL pieces, the auto-increment key type and the text of index and upsert statements. Callers
 * pick a constant through from() and then ask it for SQL, with the same positional parameters for
 * either database. Accumulating upserts add incoming values to an existing row, while the absolute
 * variant overwrites it; for a row holding boosted_xp 100 and an insert of 25, the first gives 125
 * and the second 25.
 */
package com.fenretec.inviteme.database;

public enum SqlDialect {

    /**
     * MySQL is served through the MariaDB driver and jdbc:mariadb URLs.
     */
    MYSQL {
        @Override public String driverClass()   { return "org.mariadb.jdbc.Driver"; }
        @Override public String urlPrefix()     { return "jdbc:mariadb://"; }
        @Override public String urlSuffix()     { return ""; }
        @Override public String pkAutoInc()     { return "INT AUTO_INCREMENT PRIMARY KEY"; }
        // Index, table and column names are pasted in unquoted, so callers must pass plain
        // identifiers.
        @Override public String createIndexIfNotExists(String idx, String tbl, String col) {
            return "CREATE INDEX IF NOT EXISTS " + idx + " ON " + tbl + "(" + col + ")";
        }
        // Parameters bind in order: UUID, then the five stats as listed. The update branch fires
        // on a duplicate primary or unique key, so player_uuid must carry one for rows to merge
        // rather than insert.
        @Override public String upsertPlayerStats() {
            return "INSERT INTO player_stats (player_uuid, boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received)"
                 + " VALUES (?,?,?,?,?,?)"
                 + " ON DUPLICATE KEY UPDATE"
                 + " boosted_xp       = boosted_xp       + VALUES(boosted_xp),"
                 + " boost_time_secs  = boost_time_secs  + VALUES(boost_time_secs),"
                 + " net_boost_xp     = net_boost_xp     + VALUES(net_boost_xp),"
                 + " shared_xp_given  = shared_xp_given  + VALUES(shared_xp_given),"
                 + " shared_xp_received = shared_xp_received + VALUES(shared_xp_received)";
        }
        // Only xp_given is written here, and only boost_time in the next statement; on a fresh
        // pair row the other column takes its table default.
        @Override public String upsertPairStats() {
            return "INSERT INTO player_pair_stats (player_uuid, partner_uuid, xp_given)"
                 + " VALUES (?,?,?)"
                 + " ON DUPLICATE KEY UPDATE xp_given = xp_given + VALUES(xp_given)";
        }
        @Override public String upsertPairBoostTime() {
            return "INSERT INTO player_pair_stats (player_uuid, partner_uuid, boost_time)"
                 + " VALUES (?,?,?)"
                 + " ON DUPLICATE KEY UPDATE boost_time = boost_time + VALUES(boost_time)";
        }
        // ON DUPLICATE KEY UPDATE = per-column absolute (col = VALUES(col))
        @Override public String upsertPlayerStatsAbsolute() {
            // Same parameter order as the accumulating upsert, so the same binding order fits
            // both.
            return "INSERT INTO player_stats (player_uuid, boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received)"
                 + " VALUES (?,?,?,?,?,?)"
                 + " ON DUPLICATE KEY UPDATE"
                 + " boosted_xp=VALUES(boosted_xp), boost_time_secs=VALUES(boost_time_secs),"
                 + " net_boost_xp=VALUES(net_boost_xp), shared_xp_given=VALUES(shared_xp_given),"
                 + " shared_xp_received=VALUES(shared_xp_received)";
        }
    },

    /**
     * PostgreSQL names the conflict target explicitly, which needs a unique constraint or primary
     * key on exactly those columns.
     */
    POSTGRESQL {
        @Override public String driverClass()   { return "org.postgresql.Driver"; }
        @Override public String urlPrefix()     { return "jdbc:postgresql://"; }
        @Override public String urlSuffix()     { return ""; }
        @Override public String pkAutoInc()     { return "SERIAL PRIMARY KEY"; }
        @Override public String createIndexIfNotExists(String idx, String tbl, String col) {
            return "CREATE INDEX IF NOT EXISTS " + idx + " ON " + tbl + "(" + col + ")";
        }
        @Override public String upsertPlayerStats() {
            // Inside DO UPDATE, the table-qualified column is the stored value and EXCLUDED holds
            // the row that failed to insert, so each sum adds the new amount to the old.
            return "INSERT INTO player_stats (player_uuid, boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received)"
                 + " VALUES (?,?,?,?,?,?)"
                 + " ON CONFLICT(player_uuid) DO UPDATE SET"
                 + " boosted_xp       = player_stats.boosted_xp       + EXCLUDED.boosted_xp,"
                 + " boost_time_secs  = player_stats.boost_time_secs  + EXCLUDED.boost_time_secs,"
                 + " net_boost_xp     = player_stats.net_boost_xp     + EXCLUDED.net_boost_xp,"
                 + " shared_xp_given  = player_stats.shared_xp_given  + EXCLUDED.shared_xp_given,"
                 + " shared_xp_received = player_stats.shared_xp_received + EXCLUDED.shared_xp_received";
        }
        @Override public String upsertPairStats() {
            return "INSERT INTO player_pair_stats (player_uuid, partner_uuid, xp_given)"
                 + " VALUES (?,?,?)"
                 + " ON CONFLICT(player_uuid, partner_uuid) DO UPDATE SET xp_given = player_pair_stats.xp_given + EXCLUDED.xp_given";
        }
        @Override public String upsertPairBoostTime() {
            return "INSERT INTO player_pair_stats (player_uuid, partner_uuid, boost_time)"
                 + " VALUES (?,?,?)"
                 + " ON CONFLICT(player_uuid, partner_uuid) DO UPDATE SET boost_time = player_pair_stats.boost_time + EXCLUDED.boost_time";
        }
        // ON CONFLICT DO UPDATE = per-column absolute (col = EXCLUDED.col)
        @Override public String upsertPlayerStatsAbsolute() {
            return "INSERT INTO player_stats (player_uuid, boosted_xp, boost_time_secs, net_boost_xp, shared_xp_given, shared_xp_received)"
                 + " VALUES (?,?,?,?,?,?)"
                 + " ON CONFLICT(player_uuid) DO UPDATE SET"
                 + " boosted_xp=EXCLUDED.boosted_xp, boost_time_secs=EXCLUDED.boost_time_secs,"
                 + " net_boost_xp=EXCLUDED.net_boost_xp, shared_xp_given=EXCLUDED.shared_xp_given,"
                 + " shared_xp_received=EXCLUDED.shared_xp_received";
        }
    };

    public abstract String driverClass();
    public abstract String urlPrefix();
    public abstract String urlSuffix();
    /** Auto-increment primary key column definition for this dialect. */
    public abstract String pkAutoInc();
    /** CREATE INDEX IF NOT EXISTS statement for this dialect. */
    public abstract String createIndexIfNotExists(String indexName, String table, String column);
    /** UPSERT that accumulates all 5 stat columns. */
    public abstract String upsertPlayerStats();
    /** UPSERT that accumulates pair XP. */
    public abstract String upsertPairStats();
    /** UPSERT that accumulates pair boost time. */
    public abstract String upsertPairBoostTime();
    /**
     * UPSERT that writes all 5 stat columns as ABSOLUTE values, so a row for the same UUID
     * overwrites the old one rather than adding onto it.
     */
    public abstract String upsertPlayerStatsAbsolute();

    public static SqlDialect from(String type) {
        // Matching ignores case, and every value other than the three PostgreSQL aliases,
        // including typos, selects MYSQL; a null type throws before the switch is reached.
        return switch (type.toLowerCase()) {
            case "postgresql", "postgres", "pgsql" -> POSTGRESQL;
            default -> MYSQL;
        };
    }
}
