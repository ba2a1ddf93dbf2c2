/*
 * Runs each /im sub-command on a test server, from the console and from a player named Alice
 * before and after she is op. It covers usage lines and argument checks, permission refusals, tab
 * completion, the invite top list and clearing one player's stats, whitelist sync, update-check
 * status with no network check, the debug report, migration guards, and the action log with its
 * listing and CSV export. Replies that depend on later ticks are captured through ticked. export
 * turns a reported file path into the file's lines, and uuid turns a name into the player id used
 * in stats and log rows.
 */
package com.fenretec.inviteme;

import com.fenretec.inviteme.models.ActionLogEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /im}: usage, permissions, tab completion and each sub-command, from the console and an admin player. */
class ImCommandTest extends ServerTest {

    /**
     * Each refusal is matched with the player prefix and the plugin tag placed before this text.
     */
    private static final String NO_PERMISSION = "You don't have permission to do that.";

    /** Runs a line, lets its off-thread work and reply finish, and returns what was printed meanwhile. */
    private String ticked(String line) {
        // Four ticks is the wait used throughout this class; the two-argument overload takes the
        // tick count.
        return ticked(line, 4);
    }

    /**
     * The type 3 UUID of "OfflinePlayer:" plus the name, used to check stats and log rows of
     * players who never joined.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void usagePermissionsAndTabCompletion() throws Exception {
        start();
        assertTrue(run("im").contains("Usage: /im <reload|stats|sync|version|debug|boost|migrate|log>"));
        assertTrue(run("im nonsense").contains("Usage: /im <"));
        // Of reload, stats, sync, version, debug, boost, migrate and log, only stats begins with
        // "st".
        assertEquals("Tab completions: stats", run("tab console im st"));

        runAll("join Alice");
        // Every admin sub-command, stats clear included, is refused for Alice while she is not op.
        for (String line : List.of("im reload", "im sync", "im version", "im debug", "im migrate mysql",
                "im log list", "im stats clear Bob")) {
            assertTrue(ticked("as Alice " + line).contains("[Alice] [InviteMe] " + NO_PERMISSION), line);
        }
        // Plain stats rests on invite.stats alone: Alice reads it without op, and once the overlay
        // denies that node she is refused.
        assertTrue(ticked("as Alice im stats").contains("[Alice] Total invites: 0"));
        StandInServer.setPermissionOverlay((id, node) -> node.equals("invite.stats") ? false : null);
        assertTrue(ticked("as Alice im stats").contains("[Alice] [InviteMe] " + NO_PERMISSION));

        run("op Alice");
        String out = ticked("as Alice im reload");
        // A reload by a player is announced in the server output under that player's name and
        // confirmed to the player.
        assertTrue(out.contains("InviteMe reloaded by Alice."), out);
        assertTrue(out.contains("[Alice] [InviteMe] InviteMe reloaded."), out);
    }

    @Test
    void statsShowsTheTopAndRefusesABadCount() throws Exception {
        start();
        runAll("invite Bob", "invite Carol");
        server.tick(4);
        String out = ticked("im stats 1");
        assertTrue(out.contains("Total invites: 2"), out);
        // The two console invites put the console first, with a count of 2.
        assertTrue(out.contains("1. Console — 2"), out);
        // A count outside 1 to 50, or one that is not a number, gets the usage line.
        for (String bad : List.of("im stats 0", "im stats 51", "im stats x")) {
            assertTrue(ticked(bad).contains("Usage: /im stats [1-50] or /im stats clear <player>"), bad);
        }
    }

    @Test
    void statsClearClearsOnlyThatPlayersStats() throws Exception {
        start();
        UUID bob = uuid("Bob"), carol = uuid("Carol");
        // Bob gets 90 seconds, Carol 30, and the pair Bob-Carol 90, all flushed before the command
        // runs.
        plugin.getPlayerStats().addBoostTime(bob, 90);
        plugin.getPlayerStats().addBoostTime(carol, 30);
        plugin.getPairStats().addBoostTime(bob, carol, 90);
        plugin.getPlayerStats().flush();
        runAll("join Alice", "op Alice");

        assertTrue(ticked("as Alice im stats clear Bob").contains("[Alice] [InviteMe] Cleared the boost and XP stats of Bob."));
        // Clearing Bob zeroes his own stats and his pair stats, but Carol keeps her own 30
        // seconds.
        assertEquals(0, plugin.getPlayerStats().getStats(bob).getBoostTimeSeconds());
        assertEquals(0, plugin.getPairStats().getPairStats(bob, carol).getBoostTimeSeconds());
        assertEquals(30, plugin.getPlayerStats().getStats(carol).getBoostTimeSeconds());
        // Without a player name, the clear gets the usage line.
        assertTrue(ticked("im stats clear").contains("Usage:"));
    }

    @Test
    void syncRunsAndReports() throws Exception {
        start();
        // Dave is whitelisted without an invite, so sync counts 1 whitelisted player, 0 tracked
        // invites and 1 player without an invite.
        run("whitelist add Dave");
        String out = ticked("im sync");
        assertTrue(out.contains("Syncing the whitelist with the invites..."), out);
        assertTrue(out.contains("Whitelisted: 1 · tracked invites: 0 · without an invite: 1"), out);
        assertTrue(out.contains("Whitelist sync done:"), out);
    }

    @Test
    void versionShowsDisabledThenNotChecked() throws Exception {
        start();
        // Update checks are off in the config the server starts with, and an explicit check stops
        // before contacting Modrinth.
        assertTrue(ticked("im version").contains("Update checks are off (version-checker.enabled: false)."));
        String check = ticked("im version check");
        assertTrue(check.contains("Update checks are off"), check);
        assertFalse(check.contains("Checking Modrinth"), check);

        // Enabled: the first check is 100 ticks away, so nothing has been checked (and nothing goes out).
        plugin.getConfig().set("version-checker.enabled", true);
        plugin.saveConfig();
        run("im reload");
        runAll("join Alice", "op Alice");
        String out = run("as Alice im version");
        assertTrue(out.contains("[Alice] No update check has finished yet."), out);
        assertTrue(out.contains("[Alice] Run /im version check to check now."), out);
        out = run("im debug version");
        assertTrue(out.contains("Status: update check pending"), out);
        assertTrue(out.contains("Last check: never"), out);
        // With the config as started, only release updates are notified.
        assertTrue(out.contains("Notify for: release ✓ | beta ✗ | alpha ✗"), out);
    }

    @Test
    void debugPrintsTheReportAndTheSections() throws Exception {
        start();
        runAll("join Alice", "op Alice");
        String out = run("as Alice im debug");
        assertTrue(out.contains("[Alice] ━━━━━━━━ InviteMe debug ━━━━━━━━"), out);
        assertTrue(out.contains("[Alice] Whitelist sync"), out);
        // The version section is the last line of the full report.
        assertTrue(out.endsWith("[Alice] [-] version: update checks off"), out);
        assertTrue(run("im debug version").contains("Status: update checks off"));
        // An unknown section is named back, together with the list of known sections.
        assertTrue(run("im debug nope").contains("Unknown debug section 'nope'. Sections: version"));
    }

    @Test
    void migrateRefusesWhatItCannotDo() throws Exception {
        start();
        assertTrue(run("im migrate").contains("Usage: /im migrate <mysql|postgresql>"));
        // SQLite is refused as a target, and PostgreSQL is refused until storage.type names it.
        assertTrue(run("im migrate sqlite").contains("SQLite is where the data comes from"));
        assertTrue(run("im migrate postgresql").contains("First set storage.type: postgresql"));
    }

    @Test
    void logListsAndExportsWhatTheLogHolds() throws Exception {
        start();
        // Two invites and one uninvite of Bob give the log three entries; the reason contains a
        // comma so the CSV quoting can be checked later.
        List.of("invite Bob", "invite Carol", "invite remove Bob spam, twice").forEach(this::ticked);

        String all = ticked("im log list");
        assertTrue(all.contains("Action log (latest 3)"), all);
        assertTrue(all.contains("Console UNINVITE Bob"), all);
        String one = ticked("im log list 1");
        // A limit of 1 leaves exactly one entry line with the console as actor.
        assertTrue(one.contains("Action log (latest 1)") && one.lines().filter(l -> l.contains(" Console ")).count() == 1, one);
        String carol = ticked("im log list Carol");
        // A name filter keeps only the entries whose target is Carol.
        assertTrue(carol.contains("Action log: Carol (latest 1)") && carol.contains("Console INVITE Carol"), carol);
        // A name that matches no player still gets an answer that names it.
        assertTrue(ticked("im log list Nobody?").contains("Nobody?"));
        assertTrue(ticked("im log").contains("Usage: /im log list [limit|player]"));
        String console = new UUID(0, 0).toString();
        // countActions counts by action type and actor id: the console made both invites, and Bob,
        // only ever a target, made none.
        assertEquals(2, plugin.getActionLog().countActions("INVITE", console));
        assertEquals(0, plugin.getActionLog().countActions("INVITE", uuid("Bob").toString()));
        assertTrue(plugin.getActionLog().getLastActionTimestamp("UNINVITE", console).isPresent());

        List<String> csv = export("im log export");
        // The header fixes the column order that the rows below are checked against.
        assertEquals("timestamp,action_type,actor_name,actor_uuid,target_name,target_uuid,reason", csv.get(0));
        List<ActionLogEntry> log = plugin.getActionLog().getLog(0);
        // The export has one row for each entry of getLog(0), in the same order, plus the header.
        assertEquals(log.size() + 1, csv.size());
        for (int i = 0; i < log.size(); i++) {
            ActionLogEntry e = log.get(i);
            assertTrue(csv.get(i + 1).startsWith(e.getFormattedDate() + "," + e.getActionType() + ",Console,"
                    + e.getActorUuid() + "," + e.getTargetName() + "," + e.getTargetUuid() + ","), csv.get(i + 1));
        }
        // The reason with a comma is wrapped in double quotes, as CSV requires, so it stays a
        // single field.
        assertTrue(csv.stream().anyMatch(row -> row.contains(",UNINVITE,") && row.endsWith(",\"spam, twice\"")), csv.toString());

        List<String> bob = export("im log export Bob");
        // Bob's export holds the header and the two entries about him: his invite and his
        // uninvite.
        assertEquals(3, bob.size());
        assertTrue(bob.stream().skip(1).allMatch(row -> row.contains(",Bob," + uuid("Bob"))), bob.toString());
    }

    /** Runs an export line and returns the lines of the file it reports. */
    private List<String> export(String line) throws Exception {
        String out = ticked(line);
        // The reply names the file it wrote, and the path is taken from the first .csv token after
        // the fixed text.
        Matcher m = Pattern.compile("Action log exported to (\\S+\\.csv)").matcher(out);
        assertTrue(m.find(), out);
        Path file = Path.of(m.group(1));
        // The file must lie under the plugin's exports folder inside this test's server directory.
        assertTrue(file.startsWith(dir.resolve("plugins/InviteMe/exports")), file.toString());
        return Files.readAllLines(file);
    }
}
