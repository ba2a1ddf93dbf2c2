package com.fenretec.inviteme;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shaded jar (built by {@code mvn verify} before this runs) on the stand-in server: the relocated drivers
 * reach MariaDB and PostgreSQL on 127.0.0.1, and the relocated bStats starts (its config keeps
 * {@code enabled: false}, so nothing is sent) or, with {@code metrics.enabled: false}, leaves no file.
 */
class ShadedJarIT {

    /**
     * JUnit gives every invocation its own folder, so the two database runs share no files.
     */
    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({"mysql, 3306, mariadb, true", "postgresql, 5432, postgresql, false"})
    void theJarRunsItsRelocatedDriversAndBstats(String type, int port, String driver, boolean metrics) throws Exception {
        // Dropping the tables first lets the start-up report show "invites: 0" however earlier
        // runs left the database.
        try (Connection c = DriverManager.getConnection("jdbc:" + driver + "://127.0.0.1:" + port + "/inviteme", "inviteme", "inviteme")) {
            c.createStatement().execute("DROP TABLE IF EXISTS invites, action_log, player_stats, player_pair_stats, player_favorites");
        }
        // Written as YAML flow mappings so the whole config fits in one string.
        write("plugins/InviteMe/config.yml", "version-checker: {enabled: false}\nmetrics: {enabled: " + metrics + "}\n"
                + "storage: {type: " + type + ", remote: {host: 127.0.0.1, port: " + port
                + ", username: inviteme, password: inviteme}}\n");
        // Writing bStats' own config with enabled: false first keeps the relocated bStats from
        // sending anything while it still starts.
        if (metrics) write("plugins/bStats/config.yml", "enabled: false\n");
        File jar = new File(System.getProperty("plugin.jar"));

        StandInServer server = StandInServer.start(dir.toFile());
        try {
            server.loadJar(jar);
            server.console("invite Bob");
            server.tick(2);
            Plugin plugin = Bukkit.getPluginManager().getPlugin("InviteMe");
            // The code source must be the jar itself, which shows the plugin was loaded from the
            // jar rather than from the test classes.
            assertEquals(jar.toURI().toURL(), plugin.getClass().getProtectionDomain().getCodeSource().getLocation());
            // Reflection is used because the plugin class comes from the jar's class loader, so it
            // cannot be cast to the InviteMe type the tests compile against.
            Object pool = plugin.getClass().getMethod("getHikariPool").invoke(plugin);
            try (Connection c = (Connection) pool.getClass().getMethod("getConnection").invoke(pool)) {
                assertTrue(c.getClass().getName().startsWith("com.fenretec.inviteme.libs.hikari."), c.getClass().getName());
                String connection = c.unwrap(Connection.class).getClass().getName();
                // unwrap gets past the pool's proxy to the driver's own connection, whose class
                // must sit in the relocated driver package.
                assertTrue(connection.startsWith("com.fenretec.inviteme.libs." + driver + "."), connection);
            }
            String out = String.join("\n", server.output());
            assertTrue(out.contains("(127.0.0.1:" + port + "/inviteme) · invites: 0"), out);
            assertTrue(out.contains("Invited Bob.") && out.contains("bStats metrics: " + (metrics ? "on" : "off")), out);
            assertFalse(out.contains("[SEVERE]") || out.contains("[Missing:"), out);
        } finally {
            server.stop();
        }
        File bStats = dir.resolve("plugins/bStats/config.yml").toFile();
        if (metrics) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(bStats);
            // A missing enabled key reads as true here and so fails the check, as does a missing
            // serverUuid.
            assertTrue(config.isSet("serverUuid") && !config.getBoolean("enabled", true), Files.readString(bStats.toPath()));
        } else {
            // With metrics off the bStats folder must never be created.
            assertFalse(bStats.getParentFile().exists());
        }
    }

    private void write(String path, String text) throws Exception {
        Path file = dir.resolve(path);
        // Parents are created first because plugins/InviteMe and plugins/bStats do not exist in a
        // fresh folder.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
