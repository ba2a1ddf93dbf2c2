/*
 * Tests the plugin's update check without the network. Version entries are written as JSON
 * strings, turned into a list by parseVersionInfoList, and judged by evaluate. The inputs are a
 * fixed current version, Minecraft version, the paper loader, a set of allowed release types and a
 * fixed check time of 1000. The cases cover picking the best update, being up to date, having no
 * entry for this Minecraft version, and filtering by release type.
 */
package com.fenretec.inviteme.utils;

import com.fenretec.inviteme.InviteMe;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The update check's outcome from a Modrinth version list the test writes (never the network). */
class VersionCheckerTest {

    /**
     * Built on an InviteMe that is never enabled, since the tests call only the parsing and
     * evaluation steps.
     */
    private final VersionChecker checker =
            new VersionChecker(new InviteMe(), new ConsoleLogger(Logger.getAnonymousLogger()));

    /** A Modrinth version entry. */
    private static String version(String number, String type, boolean featured, String date, String mc) {
        // Each entry carries one game version and the paper loader, in Modrinth's field names.
        return "{\"version_number\":\"" + number + "\",\"version_type\":\"" + type + "\",\"featured\":" + featured
                + ",\"date_published\":\"" + date + "\",\"game_versions\":[\"" + mc + "\"],\"loaders\":[\"paper\"]}";
    }

    private VersionChecker.UpdateStatus check(String current, String mc, Set<String> types, String... versions) {
        List<VersionChecker.VersionInfo> list = checker.parseVersionInfoList(
                JsonParser.parseString("[" + String.join(",", versions) + "]").getAsJsonArray());
        // The fixed time of 1000 comes back as checkedAt, so the result does not depend on the
        // clock.
        return checker.evaluate(list, current, mc, "paper", types, 1000L);
    }

    @Test
    void updateAvailablePicksTheFeaturedNewestForThisMinecraftVersion() {
        // 5.6.0 is older, 5.8.0 is not featured, and 5.9.0 targets another Minecraft version, so
        // v5.7.0 wins; its number loses the leading v, but the page URL keeps it.
        VersionChecker.UpdateStatus status = check("5.6.1", "1.21.4", Set.of("release"),
                version("5.6.0", "release", true, "2025-01-01T00:00:00Z", "1.21.4"),
                version("v5.7.0", "release", true, "2025-02-01T00:00:00Z", "1.21.4"),
                version("5.8.0", "release", false, "2025-03-01T00:00:00Z", "1.21.4"),
                version("5.9.0", "release", true, "2025-04-01T00:00:00Z", "1.20.6"));
        assertEquals(VersionChecker.State.UPDATE_AVAILABLE, status.state());
        assertEquals("5.7.0", status.bestVersion().versionNumber());
        assertEquals(VersionChecker.MODRINTH_PAGE + "/version/v5.7.0", status.bestVersion().pageUrl());
        // Two behind, although only one entry is chosen, shows the count includes newer entries
        // that are not picked as best.
        assertEquals(2, status.versionsBehind());
        assertEquals(1000L, status.checkedAt());
    }

    @Test
    void upToDateNotListedAndDisallowedTypes() {
        // The current version is itself listed and nothing newer exists, so there is no best
        // version.
        VersionChecker.UpdateStatus upToDate = check("5.6.1", "1.21.4", Set.of("release"),
                version("5.6.1", "release", true, "2025-01-01T00:00:00Z", "1.21.4"),
                version("5.6.0", "release", true, "2024-12-01T00:00:00Z", "1.21.4"));
        assertEquals(VersionChecker.State.UP_TO_DATE, upToDate.state());
        assertNull(upToDate.bestVersion());

        // No entry targets 1.21.4, yet the newest entry for another version, 5.8.0, is still
        // reported.
        VersionChecker.UpdateStatus notListed = check("5.6.1", "1.21.4", Set.of("release"),
                version("5.7.0", "release", true, "2025-02-01T00:00:00Z", "1.21.5"),
                version("5.8.0", "release", true, "2025-03-01T00:00:00Z", "1.21.5"));
        assertEquals(VersionChecker.State.NOT_LISTED, notListed.state());
        assertEquals("5.8.0", notListed.bestVersion().versionNumber());

        // The beta is ignored while only releases are allowed; parseAllowedTypes accepts
        // mixed-case names, after which the same beta counts as an update.
        String beta = version("5.7.0-beta.1", "beta", true, "2025-02-01T00:00:00Z", "1.21.4");
        assertEquals(VersionChecker.State.UP_TO_DATE, check("5.6.1", "1.21.4", Set.of("release"), beta).state());
        assertEquals(VersionChecker.State.UPDATE_AVAILABLE,
                check("5.6.1", "1.21.4", VersionChecker.parseAllowedTypes(List.of("Release", "BETA")), beta).state());
    }
}
