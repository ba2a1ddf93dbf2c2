/*
 * Each test boots InviteMe on a fresh server folder, then drives it with console lines, where "as
 * <name> ..." acts as that player and "join <name>" connects one. It checks the result in the
 * printed output, the plugin's invite data, the action log and the server whitelist. The helpers
 * look players up by the UUID that Server.offlineUuid gives for a name, so players who never
 * joined can be checked too. Expiry cases create invites whose expiry has already passed through
 * past(), then tick or run "im sync" so the plugin removes them. The webhook test runs a local
 * HTTP server that records every POST and waits on a latch for four of them.
 */
package com.fenretec.inviteme;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fenretec.inviteme.models.ActionLogEntry;
import com.fenretec.inviteme.models.InviteRecord;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /invite and /invite remove, temporary invites and their expiry, joining, whitelist sync, tab completion, webhooks. */
class InviteTest extends ServerTest {

    /** An expiry one second in the past, in epoch seconds as the plugin takes it. */
    private static Long past() {
        return Instant.now().getEpochSecond() - 1;
    }

    /**
     * The tests rely on this giving the same UUID each time for the same name, since they compare
     * UUIDs fetched in separate calls.
     */
    private static UUID uuid(String name) {
        return Server.offlineUuid(name);
    }

    /**
     * Reads the vanilla whitelist flag through the offline player, so it works whether or not the
     * player is online.
     */
    private boolean whitelisted(String name) {
        return Bukkit.getOfflinePlayer(uuid(name)).isWhitelisted();
    }

    /**
     * Asks only the plugin's invite store, apart from the whitelist; the plugin access mode test
     * shows the two can differ.
     */
    private boolean invited(String name) {
        return plugin.getInviteData().wasInvited(uuid(name));
    }

    /** Runs a line and ticks until its async work and the replies are done; returns what that printed. */
    private String act(String line) {
        // Ten ticks leave room for the async invite work and its replies; ticked returns only what
        // was printed after this line started.
        return ticked(line, 10);
    }

    private ActionLogEntry lastLog() {
        // getLog(1) is taken as the single newest entry; get(0) throws if the log is empty, so
        // call this only after an action was logged.
        return plugin.getActionLog().getLog(1).get(0);
    }

    @Test
    void inviteWhitelistsAndRefusesLimitRepeatUnknownAndSelf() throws Exception {
        // A limit of one lets Alice's first invite through and refuses her second; console invites
        // are not held to it.
        start("max-invites", 1);
        assertTrue(act("invite Bob").contains("[InviteMe] Invited Bob. They can now join the server."), output());
        assertTrue(whitelisted("Bob"));
        InviteRecord bob = plugin.getInviteData().getInviterRecord(uuid("Bob")).orElseThrow();
        assertEquals("Console", bob.getInviterName());
        assertEquals(new UUID(0, 0).toString(), bob.getInviterUuid());
        assertEquals("INVITE", lastLog().getActionType());
        // From the console a bare /invite prints usage, while from a player (next lines) it opens
        // the invites screen instead.
        assertTrue(act("invite").contains("Usage: /invite"), output());

        run("join Alice");
        assertTrue(act("as Alice invite").contains("[Alice] opened \""), output());
        assertTrue(act("as Alice invite Carol").contains("[Alice] [InviteMe] Invited Carol."), output());
        // Alice joined with the whitelist off and holds no invite herself, yet the invite she
        // gives Carol is stored at depth 1.
        assertEquals(1, plugin.getInviteData().getInviteDepth(uuid("Carol")));
        // Carol used Alice's single slot, so Dave is refused and, as the next line checks, nothing
        // is stored for him.
        assertTrue(act("as Alice invite Dave").contains("You have reached your invite limit (1)."), output());
        assertFalse(invited("Dave"));
        assertTrue(act("invite Bob").contains("Bob has already been invited."), output());
        // "a!" is not a valid player name, so the lookup fails and no invite is written.
        assertTrue(act("invite a!").contains("No player named a! could be found."), output());
        assertTrue(act("as Alice invite Alice").contains("[Alice] [InviteMe] You cannot invite yourself."), output());

        run("op Alice");
        // Making Alice op lifts the limit: the same Dave refused above is now invited.
        assertTrue(act("as Alice invite Dave").contains("Invited Dave."), output());
    }

    @Test
    void temporaryInviteNeedsPermissionAndExpiresOnTheTimerAndOnSync() throws Exception {
        start();
        run("join Alice");
        // Without invite.temp a duration argument is refused before it is parsed.
        assertTrue(act("as Alice invite Dave 1m").contains("[Alice] [InviteMe] You don't have permission to do that."), output());
        // The overlay answers TRUE only for invite.temp and null for every other node, so Alice
        // gains just the temporary-invite right.
        StandInServer.setPermissionOverlay((id, node) -> node.equals("invite.temp") ? Boolean.TRUE : null);
        // Both a zero length and an unknown unit are rejected; the next check confirms Dave was
        // not invited by either attempt.
        assertTrue(act("as Alice invite Dave 0m").contains("Invalid duration '0m'."), output());
        assertTrue(act("as Alice invite Dave 5x").contains("Invalid duration '5x'."), output());
        assertFalse(invited("Dave"));
        // Taken before the command so the stored expiry can be checked against now + 60 with two
        // seconds of slack, e.g. now = 1000 accepts 1058 to 1062.
        long now = Instant.now().getEpochSecond();
        assertTrue(act("as Alice invite Dave 1m").contains("[Alice] [InviteMe] Invited Dave until "), output());
        long expiresAt = plugin.getInviteData().getInviterRecord(uuid("Dave")).orElseThrow().getExpiresAt();
        assertTrue(Math.abs(expiresAt - (now + 60)) <= 2, "expires at " + expiresAt);

        // Called directly with past() because the command refuses a zero duration, so this is how
        // an invite that is already expired is created.
        plugin.invitePlayer("Eve", Bukkit.getPlayerExact("Alice"), past());
        // Two ticks let the async invite finish; Eve is still invited and whitelisted until the
        // expiry check runs.
        server.tick(2);
        assertTrue(invited("Eve") && whitelisted("Eve"));
        // 1200 ticks, a minute at 20 ticks per second, give the expiry timer time to run and
        // remove Eve.
        server.tick(1200);
        assertFalse(invited("Eve") || whitelisted("Eve"));
        // Dave's expiry lies about a minute ahead in epoch seconds, and it must outlive the same
        // pass.
        assertTrue(invited("Dave"));
        assertTrue(output().contains("[Alice] [InviteMe] Your temporary invite for Eve has expired."), output());
        assertTrue(output().contains("The temporary invite of Eve (from Alice) expired"), output());
        assertEquals("EXPIRE", lastLog().getActionType());

        // A second expired invite, this time from the console, is cleared by the sync command
        // rather than by waiting for the timer.
        plugin.invitePlayer("Finn", plugin.getServer().getConsoleSender(), past());
        server.tick(2);
        assertTrue(act("im sync").contains("Whitelist sync done"), output());
        assertFalse(invited("Finn") || whitelisted("Finn"));
    }

    @Test
    void removeTakesBackInviteWhitelistAndFavourites() throws Exception {
        start();
        act("invite Bob");
        run("join Alice");
        // A favourite pointing at Bob lets the test check that removing his invite also clears it.
        plugin.getPlayerStats().addFavorite(uuid("Alice"), uuid("Bob"));
        // Alice is not op, so removal is refused and Bob keeps his invite.
        assertTrue(act("as Alice invite remove Bob").contains("[Alice] [InviteMe] You don't have permission to do that."), output());
        assertTrue(invited("Bob"));

        // Words after the name form the reason, which the log entry below must carry.
        assertTrue(act("invite remove Bob spam").contains("[InviteMe] Removed the invite of Bob."), output());
        assertFalse(invited("Bob") || whitelisted("Bob"));
        assertFalse(plugin.getPlayerStats().isFavorite(uuid("Alice"), uuid("Bob")));
        ActionLogEntry entry = lastLog();
        // The three fields are joined into one string so a single assert checks action, target and
        // reason.
        assertEquals("UNINVITE Bob spam", entry.getActionType() + " " + entry.getTargetName() + " " + entry.getReason());

        assertTrue(act("invite remove Zed").contains("Zed has not been invited."), output());
        assertTrue(act("invite remove").contains("Usage: /invite"), output());
    }

    @Test
    void firstJoinWelcomesByInviterTellsInviterAndWarnsAdmins() throws Exception {
        start();
        run("join Alice");
        act("as Alice invite Carol");
        assertTrue(act("join Carol").contains("[Carol] [InviteMe] Welcome to the server! You were invited by Alice."), output());
        assertTrue(output().contains("[Alice] [InviteMe] Carol just joined for the first time."), output());

        // Olga is made op before she joins, so the setup check that admins get on joining is sent
        // to her.
        run("op Olga");
        run("join Olga");
        // The setup check comes some ticks after the join, so twenty ticks pass before the output
        // is read.
        server.tick(20);
        assertTrue(output().contains("[Olga] [InviteMe] Setup check:"), output());
        assertTrue(output().contains("[Olga]  • The server whitelist is off, so anyone can join."), output());
    }

    @Test
    void firstJoinIsRecordedWithTheJoinMessagesOff() throws Exception {
        // Both join messages are off, yet the first join must still be stored.
        start("join-notifications.welcome-message.enabled", false,
                "join-notifications.inviter-notification.enabled", false);
        act("invite Carol");
        // A cutoff one second ahead covers Carol's invite made just now, so it counts as inactive;
        // after she joins it must drop out, which proves the join was recorded.
        long later = Instant.now().getEpochSecond() + 1;
        assertEquals(1, plugin.getInviteData().getInactiveInvites(later).size());
        assertFalse(act("join Carol").contains("Welcome"), output());
        assertTrue(plugin.getInviteData().getInactiveInvites(later).isEmpty());
    }

    @Test
    void pluginAccessModeRefusesUninvitedAndExpiredAtPreLogin() throws Exception {
        // In plugin mode the plugin refuses players at pre-login instead of relying on the
        // whitelist, so Bob is invited but not whitelisted.
        start("access-control-mode", "plugin");
        assertTrue(act("join Zed").contains("Zed was refused: You need an invite to join this server."), output());
        act("invite Bob");
        assertFalse(whitelisted("Bob"));
        assertTrue(act("join Bob").contains("Bob joined the game"), output());

        // Eve's invite has already expired, so pre-login refuses her even though she holds an
        // invite record.
        plugin.invitePlayer("Eve", plugin.getServer().getConsoleSender(), past());
        server.tick(2);
        assertTrue(act("join Eve").contains("Eve was refused"), output());
        // Olga holds no invite, but as op she passes pre-login.
        run("op Olga");
        assertTrue(act("join Olga").contains("Olga joined the game"), output());
    }

    @Test
    void whitelistSyncRegistersWhitelistedJoinersAndRunsOnItsTimer() throws Exception {
        start();
        // Alice is whitelisted with the vanilla command, not the plugin; when she joins, sync
        // records her as a console invite and logs SYNC_ADD.
        runAll("whitelist on", "whitelist add Alice", "join Alice");
        server.tick(3);
        InviteRecord alice = plugin.getInviteData().getInviterRecord(uuid("Alice")).orElseThrow();
        assertEquals("Console " + new UUID(0, 0), alice.getInviterName() + " " + alice.getInviterUuid());
        assertEquals("SYNC_ADD", lastLog().getActionType());

        act("invite Carol");
        // Bob enters the whitelist outside the plugin, and Carol, who was invited through it,
        // leaves it; the timed sync must add the one and drop the other.
        runAll("whitelist add Bob", "whitelist remove Carol");
        UUID nameless = UUID.randomUUID();     // whitelisted by UUID, never joined: no cached name
        Bukkit.getOfflinePlayer(nameless).setWhitelisted(true);
        // The invite is stored directly with a name, so the timed sync must keep it even though
        // the server has no name cached for this UUID.
        plugin.getInviteData().addInvite(new UUID(0, 0), "Console", nameless, "Nameless");
        // The wait is long enough for the timed sync to run without a command.
        server.tick(1200);
        assertTrue(invited("Bob") && plugin.getInviteData().wasInvited(nameless));
        assertFalse(invited("Carol"));
    }

    @Test
    void tabCompletesUninvitedPlayersRemoveInvitedNamesAndDurations() throws Exception {
        start();
        runAll("join Alice", "join Bob", "join Carol");
        act("invite Bob");
        // Bob is already invited, so Alice is offered only the uninvited online players; she is
        // not offered "remove" either.
        assertTrue(act("tab Alice invite ").contains("Tab completions: Alice, Carol"), output());
        // The console may remove invites, so "remove" comes first, ahead of the uninvited names.
        assertTrue(act("tab console invite ").contains("Tab completions: remove, Alice, Carol"), output());
        // After "remove" only invited names are offered, here just Bob.
        assertTrue(act("tab console invite remove ").contains("Tab completions: Bob"), output());
        // Alice lacks invite.temp, so no durations are offered after the name.
        assertTrue(act("tab Alice invite Carol ").contains("Tab completions: (none)"), output());
        // Durations are filtered by what was typed, so the prefix "1" leaves 1h, 12h and 1d.
        assertTrue(act("tab console invite Carol 1").contains("Tab completions: 1h, 12h, 1d"), output());
    }

    @Test
    void webhooksPostJsonForInviteUninviteAndExpire() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URLs are built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread-safe list, since the handler runs on the HTTP server's threads while the test
        // thread reads the list.
        List<String> posts = new CopyOnWriteArrayList<>();
        // Four posts are expected: invite Bob, uninvite Bob, invite Eve, expire Eve.
        CountDownLatch four = new CountDownLatch(4);
        http.createContext("/", exchange -> {
            JsonObject json = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // Each post becomes one line of path and fields; only posts carrying a reason get it
            // appended, so only the uninvite line ends with "spam".
            posts.add(exchange.getRequestURI().getPath() + " " + json.get("event").getAsString() + " "
                    + json.get("player").getAsString() + " " + json.get("player_uuid").getAsString() + " "
                    + json.get("actor").getAsString() + (json.has("reason") ? " " + json.get("reason").getAsString() : ""));
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            four.countDown();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            start("webhooks.enabled", true, "webhooks.events.invite", base + "/in",
                    "webhooks.events.uninvite", base + "/un", "webhooks.events.expire", base + "/ex");
            act("invite Bob");
            act("invite remove Bob spam");
            plugin.invitePlayer("Eve", plugin.getServer().getConsoleSender(), past());
            server.tick(2);
            // The sync finds Eve's invite already expired and removes it, which sends the fourth
            // post, to the expire URL.
            act("im sync");
            // A bounded wait, so a missing post fails the test with the posts received so far
            // instead of hanging.
            assertTrue(four.await(10, TimeUnit.SECONDS), "posts: " + posts);
        } finally {
            // Stopping in finally frees the port even when an assert above fails.
            http.stop(0);
        }
        // The list is compared in order, so the posts must arrive in the order the actions ran.
        assertEquals(List.of("/in invite Bob " + uuid("Bob") + " Console", "/un uninvite Bob " + uuid("Bob") + " Console spam",
                "/in invite Eve " + uuid("Eve") + " Console", "/ex expire Eve " + uuid("Eve") + " Console"), posts);
    }
}
