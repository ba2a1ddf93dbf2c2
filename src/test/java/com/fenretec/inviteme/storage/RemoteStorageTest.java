/*
 * Runs the plugin against real MariaDB and PostgreSQL databases through the ServerTest harness.
 * The tests check four things: stats held in memory reach the tables only after the flush, and all
 * data survive a restart; an SQLite file is copied in once and renamed; im migrate copies once;
 * and reload switches to the newly configured backend. remote builds the key/value pairs that
 * start and setAll consume. connect and query read the tables over plain JDBC, outside the plugin,
 * so the assertions see what was actually written. dropTables runs before every test, so no rows
 * carry over between tests.
 */
package com.fenretec.inviteme.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.fenretec.inviteme.ServerTest;
import com.fenretec.inviteme.models.PairStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plugin on MariaDB ({@code storage.type: mysql}) and PostgreSQL on 127.0.0.1 (see .ci/run), and the
 * migration of an {@code invites.db} into them. Each test first drops the plugin's tables.
 */
class RemoteStorageTest extends ServerTest {

    /**
     * One comma-separated list, so a single DROP TABLE IF EXISTS statement removes all five tables
     * on either database.
     */
    static final String TABLES = "invites, action_log, player_stats, player_pair_stats, player_favorites";

    @BeforeEach
    void dropTables() throws SQLException {
        // Both databases are emptied even for single-backend tests, so leftover rows cannot decide
        // counts such as the zero expected from mysql in the reload test.
        for (String type : new String[] {"mysql", "postgresql"}) {
            try (Connection c = connect(type)) {
                c.createStatement().execute("DROP TABLE IF EXISTS " + TABLES);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void everyStoreKeepsItsDataInTheDatabase(String type) throws Exception {
        start(remote(type));
        // invites: 0 in the startup line proves the plugin created fresh, empty tables after the
        // drop.
        assertTrue(output().contains("Storage: " + backend(type) + " · invites: 0"), output());
        UUID alice = uuid("Alice");
        UUID bob = uuid("Bob");
        runAll("join Alice", "as Alice invite Bob");
        server.tick(2);
        run("join Bob");
        server.tick(200);                       // two boost checks: 5 s of boost time
        runAll("xp Bob 10", "quit Bob");         // Bob boosted (10 → 15), shares 1 with Alice
        assertEquals(10, plugin.getPlayerStats().getStats(bob).getBoostedVanillaXp());
        assertEquals(0, query(type, "SELECT COUNT(*) FROM player_stats"), "buffered until the flush");
        server.tick(1000);                       // the stats flush, one minute after start
        // The WHERE clause compares against the UUID's string form, so these checks pass only if
        // the plugin stores player_uuid as that text.
        assertEquals(10, query(type, "SELECT boosted_xp FROM player_stats WHERE player_uuid = '" + bob + "'"));
        assertEquals(1, query(type, "SELECT xp_given FROM player_pair_stats WHERE player_uuid = '" + bob + "'"));
        run("as Alice invite");
        server.tick(2);
        run("click Alice 0 right");              // Bob's head: favourite
        run("im stats");
        server.tick(2);
        assertTrue(output().contains("1. Alice — 1"), output());
        assertFalse(output().contains("[SEVERE]"), output());
        // Alice is the actor of the one INVITE, and Bob, the invited player, is counted for none.
        assertEquals(1, plugin.getActionLog().countActions("INVITE", alice.toString()));
        assertEquals(0, plugin.getActionLog().countActions("INVITE", bob.toString()));
        assertTrue(plugin.getActionLog().getLastActionTimestamp("INVITE", alice.toString()).isPresent());

        // After the restart, the invite count, the log line, the favourite marker and the XP and
        // boost figures can only come from the database.
        restart();
        assertTrue(output().contains("Storage: " + backend(type) + " · invites: 1"), output());
        runAll("im log list", "join Alice", "as Alice invite");
        server.tick(2);
        String gui = output();
        assertTrue(gui.contains("Alice INVITE Bob"), gui);
        assertTrue(gui.contains("★ Favourite") && gui.contains("XP you received: 1"), gui);
        assertTrue(gui.contains("XP received from partners: 1"), gui);
        // Five seconds matches the two boost checks during the 200 ticks above, recorded for the
        // pair and for Alice alone.
        assertEquals(5, plugin.getPairStats().getPairStats(alice, bob).getBoostTimeSeconds());
        assertEquals(5, plugin.getPlayerStats().getStats(alice).getBoostTimeSeconds());
        assertFalse(gui.contains("[SEVERE]"), gui);
    }

    @Test
    void anInvitesDbIsMigratedAtTheFirstRemoteStartOnly() throws Exception {
        // Started without remote settings, the plugin writes to the local invites.db that the
        // restart below migrates.
        start();
        runAll("invite Bob", "invite Carol");
        server.tick(2);
        plugin.getPairStats().addXpGiven(uuid("Bob"), uuid("Carol"), 3);
        plugin.getPairStats().addBoostTime(uuid("Bob"), uuid("Carol"), 5);
        // The remote settings are saved first, so the restart reads them and finds invites.db
        // still present.
        setAll(remote("postgresql"));
        restart();
        File data = dir.resolve("plugins/InviteMe").toFile();
        assertTrue(output().contains("Storage: POSTGRESQL (127.0.0.1:5432/inviteme) · invites: 2"), output());
        PairStats pair = plugin.getPairStats().getPairStats(uuid("Bob"), uuid("Carol"));
        assertEquals("3 5", pair.getXpGiven() + " " + pair.getBoostTimeSeconds());
        assertTrue(output().contains("Copied the local SQLite data into the remote database (records: 5);"
                + " invites.db is now invites.db.migrated"), output());
        assertTrue(new File(data, "invites.db.migrated").isFile() && !new File(data, "invites.db").exists());

        // The file now has the .migrated name, so no second copy runs, and action_log stays at the
        // two invite rows.
        restart();
        assertFalse(output().contains("Copied the local SQLite data"), output());
        assertEquals(2, query("postgresql", "SELECT COUNT(*) FROM action_log"));
    }

    @Test
    void imMigrateCopiesIntoTheConfiguredBackendOnce() throws Exception {
        start();
        runAll("join Alice", "as Alice invite Bob");
        server.tick(2);
        setAll(remote("mysql"));
        // The empty remote database reports zero invites; the local data are not copied on reload.
        assertTrue(run("im reload").contains("Storage: MYSQL (127.0.0.1:3306/inviteme) · invites: 0"), output());
        server.tick(40);                         // the whitelist sync records Bob as invited by the console
        run("im migrate mysql");
        server.tick(2);
        assertTrue(output().contains("Migration into mysql complete; records copied: 2."), output());
        // After the copy, the inviter lookup returns Alice rather than the console entry written
        // by the whitelist sync.
        assertEquals("Alice", plugin.getInviteData().getInviter(uuid("Bob")).orElseThrow());

        restart();
        assertFalse(output().contains("Copied the local SQLite data"), output());
        assertFalse(output().contains("[SEVERE]"), output());
        // One INVITE row after the restart shows the migration was neither repeated nor run again
        // automatically.
        assertEquals(1, query("mysql", "SELECT COUNT(*) FROM action_log WHERE action_type = 'INVITE'"));
    }

    @Test
    void reloadMovesToTheNewlyConfiguredRemoteBackend() throws Exception {
        start(remote("mysql"));
        setAll(remote("postgresql"));
        assertTrue(run("im reload").contains("Storage: POSTGRESQL (127.0.0.1:5432/inviteme)"), output());
        run("invite Bob");
        server.tick(4);
        assertEquals(1, query("postgresql", "SELECT COUNT(*) FROM invites"));
        // The new invite lands only in the reloaded backend; the old mysql tables get no row.
        assertEquals(0, query("mysql", "SELECT COUNT(*) FROM invites"));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** The settings for the test database of that type (the user and database of .ci/run). */
    static Object[] remote(String type) {
        // Alternating key and value, read two at a time by setAll and by start; the port follows
        // the type.
        return new Object[] {"storage.type", type, "storage.remote.host", "127.0.0.1",
                "storage.remote.port", type.equals("mysql") ? 3306 : 5432,
                "storage.remote.username", "inviteme", "storage.remote.password", "inviteme"};
    }

    static String backend(String type) {
        // The backend text the plugin prints in its Storage startup line.
        return type.equals("mysql") ? "MYSQL (127.0.0.1:3306/inviteme)" : "POSTGRESQL (127.0.0.1:5432/inviteme)";
    }

    static Connection connect(String type) throws SQLException {
        // The mysql type is reached through the MariaDB JDBC driver URL.
        String url = type.equals("mysql") ? "jdbc:mariadb://127.0.0.1:3306/inviteme"
                : "jdbc:postgresql://127.0.0.1:5432/inviteme";
        return DriverManager.getConnection(url, "inviteme", "inviteme");
    }

    /** The first column of the first row as a number, 0 when there is no row. */
    static long query(String type, String sql) throws SQLException {
        try (Connection c = connect(type); ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Zero for no row lets a missing row and a COUNT of zero compare alike.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /**
     * Expects an even-length array of key then value; saveConfig writes them so that a reload or
     * restart reads them from disk.
     */
    private void setAll(Object... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            plugin.getConfig().set((String) settings[i], settings[i + 1]);
        }
        plugin.saveConfig();
    }

    private static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }
}
