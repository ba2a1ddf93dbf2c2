/*
 * Checks what start-up prints and creates, the background line that follows some ticks later, and
 * the message on shutdown. It also covers a partial config.yml being filled in and backed up, a
 * reload that rebuilds services after a config change, and invalid date or time zone settings
 * falling back with a warning.
 */
package com.fenretec.inviteme;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start-up report, config backfill, reload, shutdown and the date/time fallbacks. */
class StartupTest extends ServerTest {

    @Test
    void startupPrintsTheReportAndTheBackgroundLine() throws Exception {
        start();
        String out = output();
        assertTrue(out.contains("InviteMe v5.6.1"), out);
        assertTrue(out.contains("by Fenretec"), out);
        assertTrue(out.contains("Storage: SQLite (invites.db) · invites: 0"), out);
        assertTrue(out.contains("PlaceholderAPI: not installed"), out);
        assertTrue(new File(dir.toFile(), "plugins/InviteMe/invites.db").isFile());
        assertTrue(new File(dir.toFile(), "plugins/InviteMe/locales/en.yml").isFile());
        // The background line appears only after some ticks, not during start-up.
        server.tick(40);
        assertTrue(output().contains("Background: whitelist synced (+0 / -0) · skins ready"), output());
        // The server is stopped here so the shutdown message can be read.
        server.stop();
        assertTrue(output().contains("InviteMe disabled."), output());
    }

    @Test
    void missingConfigKeysAreBackfilledBackedUpAndReported() throws Exception {
        File config = configFile();
        // The server is booted by hand instead of through start(), which would rewrite the file
        // and add its own keys; that way the backup can be compared exactly with this text.
        String partial = "max-invites: 3\nversion-checker:\n  enabled: false\nmetrics:\n  enabled: false\n";
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), partial);
        server = standin.StandInServer.start(dir.toFile());
        plugin = server.load(InviteMe.class);

        assertTrue(output().contains("Missing settings added to config.yml"), output());
        // The backup must hold the file exactly as it was before keys were added.
        assertEquals(partial, Files.readString(new File(config.getParentFile(), "config.yml.bak").toPath()));
        YamlConfiguration patched = YamlConfiguration.loadConfiguration(config);
        // The value that was already set survives the backfill, while keys that were missing, such
        // as storage.type, are added.
        assertEquals(3, patched.getInt("max-invites"));
        assertTrue(patched.isSet("storage.type"));
    }

    @Test
    void reloadRebuildsStorageAndServices() throws Exception {
        start();
        assertTrue(plugin.getSyncListener() != null);
        plugin.getConfig().set("whitelist-sync.enabled", false);
        plugin.saveConfig();
        String out = run("im reload");
        assertTrue(out.contains("reloaded by CONSOLE"), out);
        // With whitelist-sync off, the reload leaves no sync listener.
        assertTrue(plugin.getSyncListener() == null);
        run("invite Bob");
        // The invite after the reload is stored, which shows the rebuilt storage works.
        server.tick(2);
        assertEquals(1, plugin.getInviteData().getTotalInvites());
    }

    @Test
    void invalidDatePatternAndTimeZoneFallBackWithAWarning() throws Exception {
        start("date-time-formatting.date-pattern", "yyyy-qqqq-ppp", "date-time-formatting.timezone", "Mars/Olympus");
        String out = output();
        assertTrue(out.contains("Invalid date pattern 'yyyy-qqqq-ppp'"), out);
        assertTrue(out.contains("Invalid timezone 'Mars/Olympus'"), out);
        // Mars/Olympus is not a valid zone ID, so the plugin falls back to the system default
        // zone.
        assertEquals(java.time.ZoneId.systemDefault(), plugin.getDateTimeFormatConfig().getZone());
    }
}
