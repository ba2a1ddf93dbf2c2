/*
 * Checks how InviteMe behaves with LuckPerms and PlaceholderAPI present or absent: the start-up
 * and reload report lines, invite limits from LuckPerms, the default group given to invited
 * players, admins passing pre-login without an invite, and the placeholder values.
 * startWithStandIns first writes the config through start(), then restarts on the same folder with
 * LuckPermsStandIn and PlaceholderAPIPlugin loaded before InviteMe.
 */
package com.fenretec.inviteme.integration;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.ServerTest;

import java.io.IOException;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.luckperms.LuckPermsStandIn;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** LuckPerms (limits, default group, pre-login bypass), PlaceholderAPI and their start-up report lines. */
class IntegrationsTest extends ServerTest {

    /** Starts as {@link #start} does, then again with the LuckPerms and PlaceholderAPI stand-ins loaded first. */
    private void startWithStandIns(Object... settings) throws IOException {
        start(settings);
        // The first server only writes the config and is stopped, so each test runs on the second
        // server.
        server.stop();
        server = StandInServer.start(dir.toFile());
        // Both plugins are loaded before InviteMe so they are already present when it enables.
        server.load(LuckPermsStandIn.class, LuckPermsStandIn.PLUGIN_YML);
        server.load(PlaceholderAPIPlugin.class, PlaceholderAPIPlugin.PLUGIN_YML);
        plugin = server.load(InviteMe.class);
    }

    /** Runs a line and the ticks its async work needs; returns what it printed meanwhile. */
    private String runTicked(String line) {
        // Three ticks cover the async work of an invite or LuckPerms change.
        return ticked(line, 3);
    }

    @Test
    void reportLinesShowEachIntegrationState() throws Exception {
        start();
        // A plain start has the integration switched on in config but LuckPerms absent, which gets
        // its own report line.
        assertTrue(output().contains("LuckPerms integration is on, but LuckPerms is not installed"), output());
        assertTrue(output().contains("PlaceholderAPI: not installed"), output());

        startWithStandIns("luckperms.default-group", "invited");
        assertTrue(output().contains("LuckPerms: connected, invited players join the group 'invited'"), output());
        assertTrue(output().contains("PlaceholderAPI: %inviteme_...% placeholders registered"), output());

        plugin.getConfig().set("luckperms.enabled", false);
        plugin.saveConfig();
        // After the config is changed and reloaded, the report says the integration is off.
        assertTrue(run("im reload").contains("LuckPerms integration: off"), output());
    }

    @Test
    void limitComesFromTheLimitPermissionElseThePrimaryGroup() throws Exception {
        // vip gets a limit of 3. Alice's invite.limit.2 permission wins first, so Bob and Carol
        // pass and Dave is refused at 2. Once that permission is false and vip is her parent, the
        // limit becomes 3: Dave passes and Erin is refused.
        startWithStandIns("luckperms.group-limits.vip", 3);
        runAll("join Alice", "lp user Alice permission set invite.limit.2 true");
        runTicked("as Alice invite Bob");
        runTicked("as Alice invite Carol");
        assertTrue(runTicked("as Alice invite Dave").contains("invite limit (2)"), output());

        runAll("lp user Alice permission set invite.limit.2 false", "lp user Alice parent add vip");
        assertTrue(runTicked("as Alice invite Dave").contains("Invited Dave"), output());
        assertTrue(runTicked("as Alice invite Erin").contains("invite limit (3)"), output());
    }

    @Test
    void invitedPlayerHasTheDefaultGroupUntilUninvited() throws Exception {
        startWithStandIns("luckperms.default-group", "invited");
        runTicked("invite Bob");
        // Inviting puts Bob in the configured group, and removing the invite takes the group away
        // again.
        assertTrue(run("lp user Bob info").contains("Parent Groups: invited"), output());
        runTicked("invite remove Bob");
        assertTrue(run("lp user Bob info").contains("Parent Groups: (none)"), output());
    }

    @Test
    void invitelessPlayerWithInviteAdminInLuckPermsPassesPreLogin() throws Exception {
        startWithStandIns("access-control-mode", "plugin");
        // Zoe has no invite and gets invite.admin only through LuckPerms; that is enough to pass
        // pre-login, while Mallory, who has neither, is refused.
        run("lp user Zoe permission set invite.admin true");
        assertTrue(run("join Zoe").contains("Zoe joined the game"), output());
        assertTrue(run("join Mallory").contains("Mallory was refused"), output());
    }

    @Test
    void placeholdersAndTheDebugTestLinesGiveTheInviteValues() throws Exception {
        startWithStandIns();
        run("join Alice");
        runTicked("as Alice invite Bob");
        runTicked("as Alice invite Carol");
        String parsed = run("papi parse Alice %inviteme_used_invites% %inviteme_remaining_invites% "
                + "%inviteme_invited_by% %inviteme_top_inviter% %inviteme_version% %inviteme_unknown%");
        // Alice used 2 of 5 invites, which leaves 3. She joined without an invite, so invited_by
        // reads None. An unknown placeholder is left as it was.
        assertTrue(parsed.contains("2 3 None Alice 5.6.1 %inviteme_unknown%"), parsed);
        assertTrue(run("papi parse Bob %inviteme_invited_by%").contains("Alice"), output());

        // im debug needs op; its lines show the placeholder values for the player who runs it.
        run("op Alice");
        String debug = run("as Alice im debug");
        assertTrue(debug.contains("%inviteme_total_invites% → 2"), debug);
        assertTrue(debug.contains("%inviteme_used_invites% → 2"), debug);
    }
}
