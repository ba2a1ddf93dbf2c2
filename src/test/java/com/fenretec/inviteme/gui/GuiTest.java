/*
 * Opens the invites screen with "as <name> invite" and clicks it with "click <name> <slot>
 * [right]", then reads the printed dump of slots ("  n: MATERIAL ..."). The screen has 36 slots:
 * invite heads fill from slot 0, and the bottom row holds the controls the tests use, such as
 * previous page at 27, favourites filter at 28, own head at 29, page info at 31, inviter at 33 and
 * next page at 35. Each screen() call ticks so the redraw is printed before the output is read.
 */
package com.fenretec.inviteme.gui;

import com.fenretec.inviteme.ServerTest;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The invites screen that {@code /invite} opens: own and admin view, paging, favourites, filter, admin uninvite. */
class GuiTest extends ServerTest {

    /** Runs a console line, lets the screen redraw, and returns everything printed meanwhile. */
    private String screen(String line) {
        // Five ticks are enough for a click or open to redraw the screen.
        return ticked(line, 5);
    }

    private static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /** Starts with Alice (invited by Zed) having invited Bob (online) and Carol (offline). */
    private void aliceWithTwoInvitees() throws Exception {
        // Whitelist sync is off, so joins don't add invite records that would change the counts
        // shown.
        start("whitelist-sync.enabled", false);
        // This builds a chain of invites: the console invites Zed, Zed invites Alice, and Alice
        // invites Bob and Carol. Only Bob joins, so Bob shows online and Carol offline.
        runAll("invite Zed", "join Zed", "as Zed invite Alice", "join Alice", "as Alice invite Bob",
                "as Alice invite Carol", "join Bob");
        server.tick(3);
    }

    @Test
    void ownViewShowsHeadsFreeSlotsSelfInviterAndFetchedSkulls() throws Exception {
        aliceWithTwoInvitees();
        String out = screen("as Alice invite");
        assertTrue(out.contains("[Alice] opened \"Your invites\" (36 slots)"), out);
        assertTrue(out.contains("PLAYER_HEAD[Bob] \"Bob ● Online\" | Invited on: "), out);
        assertTrue(out.contains("PLAYER_HEAD[Carol] \"Carol ● Offline\" | Invited on: "), out);
        // With 2 of 5 invites used, heads take slots 0 and 1 and free panes fill slots 2 to 4;
        // slot 5 stays empty, as the next line checks.
        assertTrue(out.contains("  4: LIGHT_BLUE_STAINED_GLASS_PANE \"Free invite slot\""), out);
        assertFalse(out.contains("  5: "), out);
        assertTrue(out.contains("  29: PLAYER_HEAD[Alice] \"Alice\" | Boost activity | Boost time: 0m"), out);
        assertTrue(out.contains("  31: PAPER \"Page 1 of 1 · Invites: 2/5\""), out);
        assertTrue(out.contains("  33: PLAYER_HEAD[Zed] \"Your inviter: Zed\" | Invited you on: "), out);
        server.tick(20);
        // Twenty ticks later Carol's head is redrawn after her skin is fetched; \d matches her
        // single-digit slot.
        assertTrue(output().matches("(?s).*\\[Alice] updated \\d: PLAYER_HEAD\\[Carol].*"), output());
    }

    @Test
    void adminViewPagesForwardAndBack() throws Exception {
        start("whitelist-sync.enabled", false);
        runAll("op Admin", "join Admin");
        // 28 console invites overflow one page: heads fill slots 0 to 26, 27 per page, so the 28th
        // goes to page 2.
        for (int i = 1; i <= 28; i++) run("invite Player" + i);
        server.tick(3);
        String page1 = screen("as Admin invite");
        assertTrue(page1.contains("opened \"All invites (admin)\""), page1);
        assertTrue(page1.contains("  26: PLAYER_HEAD[") && page1.contains("Invited by: Console"), page1);
        assertTrue(page1.contains("  31: PAPER \"Page 1 of 2 · Invites: 28\""), page1);
        // Admin joined without an invite, so the inviter slot shows a barrier.
        assertTrue(page1.contains("  33: BARRIER \"No inviter\""), page1);
        assertTrue(page1.contains("  35: ARROW \"Next page »\""), page1);
        String page2 = screen("click Admin 35");
        assertTrue(page2.contains("Page 2 of 2") && page2.contains("  27: ARROW \"« Previous page\""), page2);
        // Page 2 holds only the 28th invite in slot 0, so slot 1 has no head.
        assertFalse(page2.contains("  1: PLAYER_HEAD"), page2);
        assertTrue(screen("click Admin 27").contains("Page 1 of 2"));
    }

    @Test
    void rightClickTogglesFavouriteAndFilterShowsOnlyFavourites() throws Exception {
        aliceWithTwoInvitees();
        screen("as Alice invite");
        // A right click on a head marks it as a favourite; the next check confirms this is stored
        // in player stats.
        String marked = screen("click Alice 0 right");
        assertTrue(marked.matches("(?s).*  0: PLAYER_HEAD[^\n]*★ Favourite.*"), marked);
        assertEquals(1, plugin.getPlayerStats().getFavorites(uuid("Alice")).size());
        // With the filter at slot 28 on, only the one favourite head remains, so slot 1 is empty.
        String filtered = screen("click Alice 28");
        assertTrue(filtered.contains("  28: LIME_DYE \"★ Favourites only\""), filtered);
        assertTrue(filtered.contains("  0: PLAYER_HEAD") && !filtered.contains("  1: "), filtered);
        String unmarked = screen("click Alice 0 right");
        // Unmarking the only favourite while the filter is on leaves no heads at all.
        assertFalse(unmarked.contains("PLAYER_HEAD[Bob]") || unmarked.contains("PLAYER_HEAD[Carol]"), unmarked);
        assertTrue(plugin.getPlayerStats().getFavorites(uuid("Alice")).isEmpty());
        // Turning the filter off again brings back every invite, Carol included.
        assertTrue(screen("click Alice 28").contains("PLAYER_HEAD[Carol]"));
    }

    @Test
    void leftClickUninvitesForAdminsOnlyAndNoClickMovesAnItem() throws Exception {
        start("whitelist-sync.enabled", false);
        runAll("join Alice", "as Alice invite Bob", "op Admin", "join Admin");
        server.tick(3);
        screen("as Alice invite");
        // Alice is not an admin: she clicks her head, a free pane and three controls. Each click
        // must be cancelled, move nothing and open nothing.
        String clicks = screen("click Alice 0") + screen("click Alice 1") + screen("click Alice 27")
                + screen("click Alice 29") + screen("click Alice 33");
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces;
        // five clicks must give five cancellations.
        assertEquals(5, clicks.split("Click cancelled", -1).length - 1, clicks);
        assertFalse(clicks.contains(" took ") || clicks.contains("opened"), clicks);
        assertTrue(plugin.getInviteData().wasInvited(uuid("Bob")));

        screen("as Admin invite");
        // An admin's left click on a head removes that invite and redraws the screen without it.
        String removed = screen("click Admin 0");
        assertTrue(removed.contains("[Admin] [InviteMe] Removed the invite of Bob."), removed);
        assertFalse(removed.contains("  0: PLAYER_HEAD[Bob]"), removed);
        assertFalse(plugin.getInviteData().wasInvited(uuid("Bob")));
    }
}
