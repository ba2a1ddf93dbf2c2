package com.fenretec.inviteme;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Runs InviteMe, from the test classpath, on the stand-in server in a temporary server folder.
 * Update checks, bStats and ANSI colours are off unless a test sets them.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected InviteMe plugin;

    /** Writes {@code config.yml} with the quiet test settings plus {@code settings} (path, value, …) and starts. */
    protected void start(Object... settings) throws IOException {
        File file = configFile();
        // A config file that does not exist yet loads as empty, so the first start writes only
        // these keys.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The quiet settings are set before the test's own pairs, so a test can override any of
        // them.
        config.set("version-checker.enabled", false);
        config.set("metrics.enabled", false);
        config.set("console.ansi-colors", false);
        // Settings must alternate path and value; an odd count throws on the last path, and a
        // non-String path throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
        boot();
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() {
        // The folder is kept, so config, locales and data files carry over into the next start.
        server.stop();
        boot();
    }

    private void boot() {
        server = StandInServer.start(dir.toFile());
        plugin = server.load(InviteMe.class);
    }

    protected File configFile() {
        return dir.resolve("plugins/InviteMe/config.yml").toFile();
    }

    /** Runs a console line and returns what it printed, one string. */
    protected String run(String line) {
        return String.join("\n", server.console(line));
    }

    /** Runs a console line, then {@code ticks} ticks for its async work; returns what both printed. */
    protected String ticked(String line, int ticks) {
        // Only output from this index on is returned, so earlier lines don't leak into the result.
        int from = server.output().size();
        server.console(line);
        server.tick(ticks);
        List<String> out = server.output();
        return text(out.subList(from, out.size()));
    }

    /** Runs several console lines; returns what they printed. */
    protected String runAll(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(run(line)).append('\n');
        }
        return out.toString();
    }

    protected String output() {
        return String.join("\n", server.output());
    }

    protected static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @AfterEach
    void stopServer() {
        // A test that never started a server has nothing to stop or check.
        if (server == null) return;
        server.stop();
        // Checked after stop so that messages printed during shutdown are covered too.
        assertFalse(output().contains("[Missing:"), "a message key is missing:\n" + output());
    }
}
