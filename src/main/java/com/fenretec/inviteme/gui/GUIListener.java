package com.fenretec.inviteme.gui;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.InviteRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Handles clicks in an {@link InviteGUI}. Every click and drag in the screen is cancelled,
 * so nothing can be taken out; the arrows page, the filter button toggles "favourites only",
 * a right click on a head toggles that favourite and a left click by an admin on a
 * non-admin's head uninvites that player. Redraws open a new screen one tick later, as
 * Paper asks for inventory opens caused by a click.
 */
public class GUIListener implements Listener {

    private final InviteMe plugin;

    public GUIListener(InviteMe plugin) {
        this.plugin = plugin;
    }

    // ── Events ────────────────────────────────────────────────────────────────

    /** Cancels every click in an invite screen and handles the buttons and heads. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof InviteGUI gui)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        GUIContext ctx = gui.getContext();
        int slot = event.getRawSlot();
        if (slot == InviteGUI.SLOT_PREV && gui.hasPreviousPage()) {
            redraw(player, ctx.withPage(ctx.page() - 1));
        } else if (slot == InviteGUI.SLOT_NEXT && gui.hasNextPage()) {
            redraw(player, ctx.withPage(ctx.page() + 1));
        } else if (slot == InviteGUI.SLOT_FILTER) {
            redraw(player, ctx.withFilter(!ctx.filterActive()));
        } else if (slot >= 0 && slot < InviteGUI.ITEMS_PER_PAGE) {
            InviteRecord record = gui.getRecordAt(slot);
            if (record == null) return;
            if (event.isRightClick()) {
                toggleFavorite(player, ctx, record);
            } else if (event.isLeftClick() && player.hasPermission("invite.admin") && !isAdmin(record)) {
                uninvite(player, ctx, record);
            }
        }
    }

    /** Cancels drags that touch an invite screen. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof InviteGUI) {
            event.setCancelled(true);
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void toggleFavorite(Player player, GUIContext ctx, InviteRecord record) {
        UUID target;
        try {
            target = UUID.fromString(record.getInvitedUuid());
        } catch (IllegalArgumentException e) {
            return;
        }
        plugin.getPlayerStats().toggleFavorite(player.getUniqueId(), target);
        Set<UUID> favorites = new HashSet<>(ctx.favorites());
        if (!favorites.remove(target)) favorites.add(target);
        redraw(player, ctx.withFavorites(favorites));
    }

    private void uninvite(Player admin, GUIContext ctx, InviteRecord record) {
        plugin.uninvitePlayer(record.getInvitedName(), admin,
                plugin.getMessages().get("gui.uninvite_reason"));
        List<InviteRecord> remaining = ctx.records().stream()
                .filter(r -> !r.getInvitedUuid().equals(record.getInvitedUuid()))
                .collect(Collectors.toList());
        redraw(admin, ctx.withRecords(remaining));
    }

    /** An online target with {@code invite.admin} or op cannot be uninvited from the screen (as its lore says). */
    private static boolean isAdmin(InviteRecord record) {
        try {
            Player target = Bukkit.getPlayer(UUID.fromString(record.getInvitedUuid()));
            return target != null && (target.hasPermission("invite.admin") || target.isOp());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Opens the screen for {@code ctx} on the next tick, stepping back from a page left empty. */
    private void redraw(Player player, GUIContext ctx) {
        GUIContext shown = ctx;
        while (shown.page() > 0 && new InviteGUI(plugin, player, shown).getRecordAt(0) == null) {
            shown = shown.withPage(shown.page() - 1);
        }
        GUIContext next = shown;
        plugin.getServer().getScheduler().runTask(plugin, () -> InviteGUI.openAtPage(plugin, player, next));
    }
}
