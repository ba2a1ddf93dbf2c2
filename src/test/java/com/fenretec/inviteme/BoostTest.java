/*
 * Drives a test server through the mutual invite boost: pairing an inviter with the player they
 * invited, multiplying and sharing XP, crediting boost time, the conditions that end a boost, the
 * /im boost command across reload and disable, bonus invite slots from plugin XP, and boost stats
 * across a restart. Every scenario is timed in ticks. CHECK is 100 ticks, which is the manager's
 * five-second check period at twenty ticks a second, so each tick(CHECK) lets one more check run.
 * A pair becomes active on one check and earns five seconds on each later check that still finds
 * it in place.
 */
package com.fenretec.inviteme;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.fenretec.inviteme.models.PairStats;
import com.fenretec.inviteme.models.PlayerStats;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mutual invite boost, {@code /im boost}, the plugin-XP bonus slots and the stats across a restart. */
class BoostTest extends ServerTest {

    /** Ticks between two boost checks. */
    private static final int CHECK = 100;

    /**
     * Fixed ids built as the type 3 UUID of "OfflinePlayer:" plus the name, so stats can be read
     * for a player by name, even after the player has quit.
     */
    private static final UUID ALICE = uuid("Alice");
    private static final UUID CAROL = uuid("Carol");

    /** The console invites Alice, Alice invites Carol, both join at spawn and one boost check runs. */
    private void alicePairedWithCarol() {
        runAll("invite Alice", "join Alice", "as Alice invite Carol");
        // Two ticks let Alice's invite of Carol finish before Carol joins, so Carol arrives as a
        // player Alice invited.
        server.tick(2);
        run("join Carol");
        server.tick(CHECK);
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the player's invite GUI and returns what it printed. */
    private String gui(String name) {
        // Clearing first makes output() hold only what the GUI prints, and the two ticks let it
        // render.
        server.clearOutput();
        run("as " + name + " invite");
        server.tick(2);
        return output();
    }

    private PlayerStats stats(UUID uuid) {
        return plugin.getPlayerStats().getStats(uuid);
    }

    private PairStats pair(UUID player, UUID other) {
        return plugin.getPairStats().getPairStats(player, other);
    }

    @Test
    void nearbyPairIsBoostedMultipliesSharesAndCountsBoostTime() throws Exception {
        start();
        alicePairedWithCarol();
        String status = run("im boost status Alice");
        // One check after Carol joined is enough for the pair to show as active, with the
        // configured multiplier of 1.5.
        assertTrue(status.contains("Boost active · partners (1): Carol"), status);
        assertTrue(status.contains("XP multiplier: x1.5"), status);

        // With a multiplier of 1.5 and a share of 10 percent, Alice's 10 XP becomes 15 and
        // round(10 × 10 / 100) = 1 goes to Carol; Carol's 20 becomes 30 and 2 goes to Alice.
        String xp = run("xp Alice 10") + run("xp Carol 20");
        assertTrue(xp.contains("Alice gained 15 XP") && xp.contains("Carol gained 1 XP"), xp);
        assertTrue(xp.contains("Carol gained 30 XP") && xp.contains("Alice gained 2 XP"), xp);

        assertEquals(0, stats(ALICE).getBoostTimeSeconds()); // first check: the pair just became active
        // Each of the twelve further checks finds the pair still active and credits 5 seconds, so
        // 12 × 5 = 60 appears for both players and for both directions of the pair.
        server.tick(CHECK * 12);
        assertEquals(60, stats(ALICE).getBoostTimeSeconds());
        assertEquals(60, stats(CAROL).getBoostTimeSeconds());
        assertEquals(60, pair(ALICE, CAROL).getBoostTimeSeconds());
        assertEquals(60, pair(CAROL, ALICE).getBoostTimeSeconds());

        String gui = gui("Alice");
        assertTrue(gui.contains("\"Carol ● Online ⚡ Boost\" | Invited on:"), gui);
        // These are the shares from above: Alice gave 1 and received 2, and 60 seconds reads as
        // 1m.
        assertTrue(gui.contains("⚡ Mutual boost active | XP you gave: 1 | XP you received: 2 | Boost time together: 1m"), gui);
        // Alice picked up 10 base XP while boosted, and 15 - 10 = 5 of her XP was extra.
        assertTrue(gui.contains("\"Alice\" | Boost activity | Boost time: 1m | XP picked up while boosted: 10 | "
                + "Extra XP from the boost: 5 |  | XP sharing | XP shared with partners: 1 | XP received from partners: 2"), gui);

        // 707.11 is the distance across a 500 by 500 horizontal offset, far beyond 50, so the next
        // check drops the pair; her 10 XP stays at 10 and no more boost time is credited.
        run("tp Carol world 500 64 500");
        server.tick(CHECK * 2);
        String check = run("im boost check Alice Carol");
        assertTrue(check.contains("No boost: Alice and Carol are 707.11 blocks apart; the radius in world is 50."), check);
        assertTrue(run("xp Alice 10").contains("Alice gained 10 XP"));
        assertEquals(60, stats(ALICE).getBoostTimeSeconds());
    }

    @Test
    void playersWhoInvitedEachOtherAreCreditedOnce() throws Exception {
        start();
        runAll("join Alice", "as Alice invite Carol");
        server.tick(2);
        runAll("join Carol", "as Carol invite Alice");
        server.tick(2 + CHECK * 2);
        // Each invited the other, so the check meets the pair from both sides but records it once.
        // The first of the two checks makes the pair active and the second credits 5 seconds, not
        // 10.
        assertEquals(5, stats(ALICE).getBoostTimeSeconds());
        assertEquals(5, pair(ALICE, CAROL).getBoostTimeSeconds());
    }

    @Test
    void pairsNeedAnInviteTheSameWorldTheRadiusAndBothOnline() throws Exception {
        // world_nether gets its own radius of 10, while world keeps the default of 50.
        start("mutual-invite-boost.radius.custom-worlds.world_nether", 10.0);
        alicePairedWithCarol();
        runAll("invite Bob", "join Bob");
        server.tick(CHECK);
        // Bob was invited by the console, and a console invite never forms a pair.
        assertTrue(run("im boost check Bob Alice").contains("Bob and Alice are not an invite pair"));

        run("tp Carol world 30 64 40"); // exactly the default radius of 50
        server.tick(CHECK);
        // A 30 by 40 offset is 50 blocks away. Only a distance above the radius is skipped, so the
        // pair stays active.
        assertTrue(run("im boost check Carol Alice").contains("Carol and Alice are boosting each other."));

        run("tp Carol world_nether 0 64 0");
        server.tick(CHECK);
        // A world change ends the pair at the next check, and the command names both worlds.
        assertTrue(run("im boost check Alice Carol").contains("Alice is in world, Carol is in world_nether."));
        run("tp Alice world_nether 0 64 20");
        assertTrue(run("im boost check Alice Carol").contains("are 20 blocks apart; the radius in world_nether is 10."));
        run("tp Alice world_nether 0 64 10");
        // Without a tick, the command reports the current distance, but the active pairs change
        // only at a check.
        assertTrue(run("im boost check Alice Carol").contains("close enough; the boost starts with the next check."));
        server.tick(CHECK);
        assertTrue(run("im boost check Alice Carol").contains("are boosting each other."));

        run("quit Carol"); // no boost from the moment one of them leaves
        assertTrue(run("im boost check Alice Carol").contains("Carol is not online."));
        String status = runAll("im boost status Alice", "xp Alice 10");
        // onQuit removes the pair at once, without waiting for a check, so the multiplier falls to
        // 1; the newline keeps x1.5 from matching.
        assertTrue(status.contains("No active boost") && status.contains("XP multiplier: x1\n"), status);
        assertTrue(status.contains("Alice gained 10 XP"), status);
    }

    @Test
    void boostCommandDefaultsToTheSenderAndFollowsReloadAndDisable() throws Exception {
        start();
        alicePairedWithCarol();
        run("op Alice");
        // With a single name, check pairs the sending player with that player.
        assertTrue(run("as Alice im boost check Carol").contains("Carol and Alice are boosting each other."));
        // From the console, check with a single name gets only the usage line.
        assertTrue(run("im boost check Alice").contains("Usage: /im boost status [player]"));
        assertTrue(run("im boost status Zed").contains("Zed is not online."));
        // Carol is not op, so she is refused.
        assertTrue(run("as Carol im boost status").contains("You don't have permission"));

        run("im reload"); // the old listener is gone: XP is multiplied once
        // The manager built by the reload starts with no active pairs, so a check must run before
        // XP is boosted again. A listener still registered from the stopped manager would multiply
        // the 15 again to 23.
        server.tick(CHECK);
        assertTrue(run("xp Alice 10").contains("Alice gained 15 XP"));

        plugin.getConfig().set("mutual-invite-boost.enabled", false);
        plugin.saveConfig();
        run("im reload");
        server.tick(CHECK);
        assertTrue(run("im boost status Alice").contains("The mutual invite boost is off"));
        String xp = run("xp Alice 10");
        // With the boost off, no listener is registered, so XP is neither multiplied nor shared.
        assertTrue(xp.contains("Alice gained 10 XP") && !xp.contains("Carol gained"), xp);
    }

    @Test
    void pluginXpLevelsGrantBonusInviteSlots() throws Exception {
        start("plugin-xp-slots.enabled", true, "max-invites", 1);
        alicePairedWithCarol();
        run("as Alice invite Dave");
        server.tick(2);
        // Alice's invite of Carol already uses her only slot.
        assertTrue(output().contains("You have reached your invite limit (1)."), output());

        run("xp Alice 990");           // 99 plugin XP from boosted XP ...
        server.tick(CHECK * 12);       // ... and 1 from a minute of boost time
        String gui = gui("Alice");
        assertTrue(gui.contains("Level: 1 | Plugin XP: 100 / 500 | Bonus invite slots: +1"), gui);
        assertTrue(gui.contains("1: LIME_STAINED_GLASS_PANE \"Bonus invite slot\""), gui);
        assertTrue(gui.contains("Invites: 1/2"), gui);

        server.clearOutput();
        // One bonus slot raises her limit from 1 to 2, so the invite of Dave now goes through.
        run("as Alice invite Dave");
        server.tick(2);
        assertTrue(output().contains("Invited Dave."), output());
    }

    @Test
    void boostStatsSurviveARestart() throws Exception {
        start();
        alicePairedWithCarol();
        run("xp Alice 10");
        server.tick(CHECK * 12);
        restart();
        // The 10 base XP, the 15 - 10 = 5 extra, the 60 seconds and Carol's 1 XP share must all
        // read back the same after the restart.
        assertEquals(10, stats(ALICE).getBoostedVanillaXp());
        assertEquals(5, stats(ALICE).getNetBoostXp());
        assertEquals(60, stats(ALICE).getBoostTimeSeconds());
        assertEquals(1, stats(CAROL).getSharedXpReceived());
        assertEquals(1, pair(CAROL, ALICE).getXpReceived());
        assertEquals(60, pair(CAROL, ALICE).getBoostTimeSeconds());
    }
}
