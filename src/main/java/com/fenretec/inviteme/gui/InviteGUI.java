/*
 * Shows a 36-slot chest menu that lists invite records as player heads, 27 per page, above a
 * bottom row of controls. open() reads invites, pair stats, favorites and the viewer's own inviter
 * off the main thread, packs them into a GUIContext, and then builds and opens the menu on the
 * main thread. build() draws everything from that context, and the GUI is the inventory's holder,
 * so click handlers can map a slot back to a record with getRecordAt. After the first page opens,
 * heads with no known skin are fetched one at a time and patched in, but only while this same GUI
 * is still the one on screen.
 */
package com.fenretec.inviteme.gui;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.models.PairStats;
import com.fenretec.inviteme.models.PlayerStats;
import com.fenretec.inviteme.utils.MutualBoostManager;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as its own inventory holder, so a listener can get this object back from an open
 * inventory. The inventory exists only after openFor has run build().
 */
public class InviteGUI implements InventoryHolder {

    /**
     * Records fill top slots 0–26; the bottom row 27–35 holds controls, and slots 30, 32 and 34
     * get plain filler panes in build().
     */
    public static final int ITEMS_PER_PAGE = 27;
    public static final int SLOT_PREV     = 27;
    public static final int SLOT_FILTER   = 28;
    public static final int SLOT_SELF     = 29;
    public static final int SLOT_INFO     = 31;
    public static final int SLOT_INVITER  = 33;
    public static final int SLOT_NEXT     = 35;

    /**
     * Base64 texture value that nonPlayerProfile sets as the "textures" property of the head used
     * when the inviter is not a player.
     */
    private static final String NON_PLAYER_INVITER_TEXTURE =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5t"
            + "aW5lY3JhZnQubmV0L3RleHR1cmUvNzgwYThlNTNjMmI3MzdkNjNmMTc1NWMz"
            + "ZjNjMTgwY2E2OTJiZDVmNzc1ZTEwZDkxMzI5ZjM2Y2MyZjEzYTEifX19";

    private final InviteMe  plugin;
    private final Player    viewer;
    private final GUIContext ctx;

    /**
     * Stays null until build() runs, and each build() replaces it with a new inventory.
     */
    private Inventory inventory;

    public InviteGUI(InviteMe plugin, Player viewer, GUIContext ctx) {
        this.plugin  = plugin;
        this.viewer  = viewer;
        this.ctx     = ctx;
    }

    /**
     * Checks the admin permission on the calling thread before the async task starts; that flag
     * then decides both the record set and how mutual pairs are found.
     */
    public static void open(InviteMe plugin, Player player) {
        boolean isAdmin = player.hasPermission("invite.admin");

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<String, List<InviteRecord>> allInvites = plugin.getInviteData().getAllInvites();

            // allPairs holds one "inviterUuid:invitedUuid" key per invite, so "A invited B" and "B
            // invited A" give "A:B" and "B:A", and a mutual pair is one whose reversed key is also
            // present. invitedToInviter keeps the last inviter seen for each invited UUID, because
            // put overwrites.
            Set<String> allPairs = new HashSet<>();
            Map<String, String> invitedToInviter = new HashMap<>();
            for (Map.Entry<String, List<InviteRecord>> entry : allInvites.entrySet()) {
                String inviterUuid = entry.getKey();
                for (InviteRecord rec : entry.getValue()) {
                    allPairs.add(inviterUuid + ":" + rec.getInvitedUuid());
                    invitedToInviter.put(rec.getInvitedUuid(), inviterUuid);
                }
            }

            // Self-exclusion filter: the viewer's own record is left out of the list.
            String viewerUuidStr = player.getUniqueId().toString();

            List<InviteRecord> baseRecords;
            // An admin sees every inviter's records merged and sorted newest first by timestamp.
            if (isAdmin) {
                baseRecords = allInvites.values().stream()
                        .flatMap(Collection::stream)
                        .sorted(Comparator.comparingLong(InviteRecord::getTimestamp).reversed())
                        .collect(Collectors.toList());
            } else {
                // A non-admin sees only their own invites. They are copied into a new list so the
                // sort does not reorder the list returned by the data store.
                baseRecords = new ArrayList<>(plugin.getInviteData().getInvites(player.getUniqueId()));
                baseRecords.sort(Comparator.comparingLong(InviteRecord::getTimestamp).reversed());
            }
            // Drops any record whose invited UUID is the viewer. In the admin view this removes
            // the viewer's own entry from the list.
            List<InviteRecord> records = baseRecords.stream()
                .filter(r -> !r.getInvitedUuid().equals(viewerUuidStr))
                .collect(Collectors.toList());

            Map<String, PairStats> pairStatsMap = new HashMap<>();
            Set<String> mutualSet = new HashSet<>();
            // Non-admin view: pair stats are stored under the invited UUID string, and an entry is
            // mutual when the invited player also invited the viewer ("invited:viewer" exists). A
            // record whose UUID string does not parse gets no stats and is never marked mutual.
            if (!isAdmin) {
                UUID viewerUuid = player.getUniqueId();
                for (InviteRecord r : records) {
                    try {
                        UUID invitedUuid = UUID.fromString(r.getInvitedUuid());
                        pairStatsMap.put(r.getInvitedUuid(), plugin.getPairStats().getPairStats(viewerUuid, invitedUuid));
                        if (allPairs.contains(r.getInvitedUuid() + ":" + viewerUuidStr)) {
                            mutualSet.add(r.getInvitedUuid());
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
            } else {
                // Admin view: an entry is mutual when the invited player also invited the inviter
                // recorded for them in invitedToInviter. No pair stats are gathered, so
                // pairStatsMap stays empty.
                for (InviteRecord r : records) {
                    String inviterUuid = invitedToInviter.get(r.getInvitedUuid());
                    if (inviterUuid != null && allPairs.contains(r.getInvitedUuid() + ":" + inviterUuid)) {
                        mutualSet.add(r.getInvitedUuid());
                    }
                }
            }

            Set<UUID> favorites = plugin.getPlayerStats().getFavorites(player.getUniqueId());

            // The record for whoever invited the viewer. Its pair stats stay EMPTY when there is
            // no record, no inviter UUID, or a UUID that does not parse.
            InviteRecord inviterRecord = plugin.getInviteData().getInviterRecord(player.getUniqueId()).orElse(null);
            PairStats inviterPairStats = PairStats.EMPTY;
            if (inviterRecord != null && inviterRecord.getInviterUuid() != null) {
                try {
                    UUID inviterUuid = UUID.fromString(inviterRecord.getInviterUuid());
                    inviterPairStats = plugin.getPairStats().getPairStats(player.getUniqueId(), inviterUuid);
                } catch (IllegalArgumentException ignored) {}
            }

            // Every fresh open starts on page 0 with the favorites filter off.
            GUIContext ctx = new GUIContext(records, 0, isAdmin, pairStatsMap, mutualSet, favorites, false,
                    inviterRecord, inviterPairStats);
            // Inventory creation and opening go back to the main thread as the Bukkit API expects.
            // Skull fetching covers only the first page of the unfiltered records.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                InviteGUI gui = new InviteGUI(plugin, player, ctx);
                gui.openFor(player);
                scheduleMissingSkullFetch(plugin, player, gui, records, 0);
            });
        });
    }

    /**
     * Reuses an existing context, such as one with a changed page or filter, without reloading
     * data or starting skull fetches.
     */
    public static void openAtPage(InviteMe plugin, Player player, GUIContext ctx) {
        new InviteGUI(plugin, player, ctx).openFor(player);
    }

    public void openFor(Player player) {
        build();
        player.openInventory(inventory);
    }

    /**
     * Lays out the whole menu into a new inventory: record heads first, then placeholder panes for
     * free slots, then the bottom control row.
     */
    private void build() {
        Component title = ctx.adminView()
                ? plugin.getMessages().getComponent("gui.admin_title")
                : plugin.getMessages().getComponent("gui.title");

        inventory = Bukkit.createInventory(this, 36, title);

        List<InviteRecord> visible = getVisibleRecords();

        // Picks the page's slice of the visible list; for example page 1 with 40 visible records
        // gives start 27 and end 40, so slots 0–12 are filled.
        int start = ctx.page() * ITEMS_PER_PAGE;
        int end   = Math.min(start + ITEMS_PER_PAGE, visible.size());
        for (int i = start; i < end; i++) {
            inventory.setItem(i - start, buildHead(visible.get(i)));
        }

        // Placeholders show only in the player's own unfiltered view. Slots past the last record
        // become blue empty panes below the base limit and lime XP panes between the base limit
        // and the total limit. With a total of 10, a bonus of 2 (base 8) and 5 records on page 0,
        // slots 5–7 are blue, 8–9 are lime, and the loop stops at 10.
        if (!ctx.adminView() && !ctx.filterActive()) {
            int totalLimit = plugin.getCustomInviteLimit(viewer);
            int bonusSlots = plugin.getPluginXpBonusSlots(viewer.getUniqueId());
            int baseLimit  = totalLimit - bonusSlots;
            for (int guiSlot = 0; guiSlot < ITEMS_PER_PAGE; guiSlot++) {
                int recordIndex = ctx.page() * ITEMS_PER_PAGE + guiSlot;
                if (recordIndex < visible.size()) continue;
                if (recordIndex >= totalLimit) break;
                if (recordIndex >= baseLimit) {
                    inventory.setItem(guiSlot, buildXpSlot());
                } else {
                    inventory.setItem(guiSlot, buildEmptySlot());
                }
            }
        }

        // A single filler stack is created and passed to every slot that needs a blank pane.
        ItemStack customFiller = filler();
        inventory.setItem(SLOT_PREV, ctx.page() > 0
                ? navArrow(plugin.getMessages().getComponent("gui.prev_page"))
                : customFiller);
        inventory.setItem(SLOT_FILTER, buildFilterButton());
        inventory.setItem(SLOT_SELF, buildSelfHead());
        inventory.setItem(30, customFiller);
        // Never fewer than 1 page, so an empty list shows page 1 of 1; 27 records make 1 page and
        // 28 make 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) visible.size() / ITEMS_PER_PAGE));
        if (ctx.adminView()) {
            inventory.setItem(SLOT_INFO, infoItem(plugin.getMessages().getComponent("gui.page_info",
                    "page", ctx.page() + 1, "total", totalPages, "count", visible.size())));
        } else {
            // The player's view counts all their records, even with the filter on, and shows the
            // total invite limit beside the count.
            inventory.setItem(SLOT_INFO, infoItem(plugin.getMessages().getComponent("gui.page_info_limited",
                    "page", ctx.page() + 1,
                    "total", totalPages,
                    "count", ctx.records().size(),
                    "limit", plugin.getCustomInviteLimit(viewer))));
        }
        inventory.setItem(32, customFiller);
        inventory.setItem(SLOT_INVITER, buildInviterHead());
        inventory.setItem(34, customFiller);
        inventory.setItem(SLOT_NEXT, hasNextPage()
                ? navArrow(plugin.getMessages().getComponent("gui.next_page"))
                : customFiller);
    }

    /**
     * Rebuilt on every call, from build, hasNextPage and getRecordAt, and keeps the record order.
     * With the filter on, only records whose invited UUID is in the favorites set taken at context
     * creation remain; unparsable UUIDs are dropped.
     */
    private List<InviteRecord> getVisibleRecords() {
        if (!ctx.filterActive()) return ctx.records();
        return ctx.records().stream()
                .filter(r -> {
                    try {
                        return ctx.favorites().contains(UUID.fromString(r.getInvitedUuid()));
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * The dye color shows the filter state: lime when on, gray when off. The hint line is the same
     * in both states.
     */
    private ItemStack buildFilterButton() {
        Material mat = ctx.filterActive() ? Material.LIME_DYE : Material.GRAY_DYE;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();

        Component name = ctx.filterActive()
                ? plugin.getMessages().getComponent("gui.filter_active")
                        .decoration(TextDecoration.ITALIC, false)
                : plugin.getMessages().getComponent("gui.filter_inactive")
                        .decoration(TextDecoration.ITALIC, false);
        meta.displayName(name);

        List<Component> lore = new ArrayList<>();
        lore.add(plugin.getMessages().getComponent("gui.filter_hint")
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Package-private so the skull fetch can rebuild a single head. The skin comes from the online
     * player's profile, else from the cached profile, else from a bare profile made from the UUID
     * and stored name. An unparsable UUID leaves the head with no profile at all.
     */
    ItemStack buildHead(InviteRecord record) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta  = (SkullMeta) skull.getItemMeta();

        try {
            UUID invitedUuid = UUID.fromString(record.getInvitedUuid());
            org.bukkit.entity.Player onlinePlayer = Bukkit.getPlayer(invitedUuid);
            if (onlinePlayer != null) {
                meta.setPlayerProfile(onlinePlayer.getPlayerProfile());
            } else {
                PlayerProfile cached = plugin.getCachedSkullProfile(invitedUuid);
                meta.setPlayerProfile(cached != null
                        ? cached
                        : Bukkit.createProfile(invitedUuid, record.getInvitedName()));
            }
        } catch (IllegalArgumentException ignored) {}

        // Online status is looked up by UUID, or by the stored name when the UUID string does not
        // parse.
        boolean online;
        try {
            UUID invitedUuid = UUID.fromString(record.getInvitedUuid());
            online = Bukkit.getPlayer(invitedUuid) != null;
        } catch (IllegalArgumentException e) {
            online = Bukkit.getPlayer(record.getInvitedName()) != null;
        }

        Component status = online
                ? plugin.getMessages().getComponent("gui.online")
                : plugin.getMessages().getComponent("gui.offline");

        MutualBoostManager bm = plugin.getBoostManager();
        boolean boostSystemEnabled = bm != null && bm.isEnabled();

        // The boost badge needs an enabled boost manager and a valid UUID. Boost state is checked
        // between the viewer and the invited player even in the admin view.
        boolean boostActive = false;
        if (boostSystemEnabled) {
            try {
                UUID invitedUuid = UUID.fromString(record.getInvitedUuid());
                boostActive = bm.isBoostActiveWith(viewer.getUniqueId(), invitedUuid);
            } catch (IllegalArgumentException ignored) {}
        }

        Component nameComponent = Component.text(record.getInvitedName(), NamedTextColor.WHITE)
                .append(Component.text(" "))
                .append(status);
        if (boostActive) {
            nameComponent = nameComponent
                    .append(Component.text(" "))
                    .append(plugin.getMessages().getComponent("gui.mutual_boost_badge")
                            .decoration(TextDecoration.ITALIC, false));
        }
        meta.displayName(nameComponent.decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();
        // Only the admin view names the inviter, because there records from many inviters are
        // mixed together.
        if (ctx.adminView()) {
            lore.add(plugin.getMessages().getComponent("gui.invited_by",
                            "inviter", record.getInviterName())
                    .decoration(TextDecoration.ITALIC, false));
        }
        java.time.format.DateTimeFormatter dateFormatter =
                plugin.getDateTimeFormatConfig().getDateFormatter();
        lore.add(plugin.getMessages().getComponent("gui.invited_on",
                        "date", record.getFormattedDate(dateFormatter))
                .decoration(TextDecoration.ITALIC, false));

        // Expiry details show in the admin view or to viewers with invite.temp: an expiry date for
        // temporary invites, or a permanent label otherwise.
        if (ctx.adminView() || viewer.hasPermission("invite.temp")) {
            if (record.isTemporary()) {
                java.time.format.DateTimeFormatter expiryFormatter =
                        plugin.getDateTimeFormatConfig().getExpiryFormatter();
                lore.add(plugin.getMessages().getComponent("gui.expires",
                                "date", record.getFormattedExpiry(expiryFormatter))
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                lore.add(plugin.getMessages().getComponent("gui.permanent")
                        .decoration(TextDecoration.ITALIC, false));
            }
        }

        if (boostSystemEnabled) {
            lore.add(Component.empty());
            lore.add(plugin.getMessages()
                    .getComponent(boostActive ? "gui.mutual_boost_active" : "gui.mutual_boost_inactive")
                    .decoration(TextDecoration.ITALIC, false));

            // Per-pair XP and boost time appear only in the player's own view. A record with no
            // entry in the map shows PairStats.EMPTY values.
            if (!ctx.adminView()) {
                PairStats pair = ctx.pairStatsMap().getOrDefault(record.getInvitedUuid(), PairStats.EMPTY);
                lore.add(plugin.getMessages().getComponent("gui.pair_xp_given",
                                "xp", pair.getXpGiven())
                        .decoration(TextDecoration.ITALIC, false));
                lore.add(plugin.getMessages().getComponent("gui.pair_xp_received",
                                "xp", pair.getXpReceived())
                        .decoration(TextDecoration.ITALIC, false));
                lore.add(plugin.getMessages().getComponent("gui.pair_boost_time",
                                "time", PlayerStats.formatBoostSeconds(pair.getBoostTimeSeconds(),
                                        plugin.getDateTimeFormatConfig().getBoostTimeFormat()))
                        .decoration(TextDecoration.ITALIC, false));
            }
        }

        lore.add(Component.empty());

        boolean isFavorite;
        try {
            isFavorite = ctx.favorites().contains(UUID.fromString(record.getInvitedUuid()));
        } catch (IllegalArgumentException e) {
            isFavorite = false;
        }
        if (isFavorite) {
            lore.add(plugin.getMessages().getComponent("gui.favorite_active")
                    .decoration(TextDecoration.ITALIC, false));
        }
        lore.add(plugin.getMessages().getComponent("gui.right_click_favorite")
                .decoration(TextDecoration.ITALIC, false));

        // Checks the viewer's live invite.admin permission rather than ctx.adminView. The uninvite
        // hint is hidden only for targets that are online and hold invite.admin or op; offline
        // targets always get the hint, because their permissions are not checked.
        if (viewer.hasPermission("invite.admin")) {
            boolean targetIsAdmin = false;
            try {
                UUID invitedUuid = UUID.fromString(record.getInvitedUuid());
                org.bukkit.entity.Player targetOnline = Bukkit.getPlayer(invitedUuid);
                if (targetOnline != null) {
                    targetIsAdmin = targetOnline.hasPermission("invite.admin") || targetOnline.isOp();
                }
            } catch (IllegalArgumentException ignored) {}

            if (!targetIsAdmin) {
                lore.add(Component.empty());
                lore.add(plugin.getMessages().getComponent("gui.click_uninvite")
                        .decoration(TextDecoration.ITALIC, false));
            }
        }

        meta.lore(lore);
        skull.setItemMeta(meta);

        // Hides the profile data from the item tooltip, so only the name and lore lines show.
        skull.setData(DataComponentTypes.TOOLTIP_DISPLAY,
                TooltipDisplay.tooltipDisplay()
                        .addHiddenComponents(DataComponentTypes.PROFILE)
                        .build());

        return skull;
    }

    /**
     * Reads fresh stats for the viewer; the overload below takes stats the caller already has.
     */
    private ItemStack buildSelfHead() {
        UUID uuid = viewer.getUniqueId();
        PlayerStats stats = plugin.getPlayerStats().getStats(uuid);
        return buildSelfHead(stats);
    }

    /**
     * Level, bonus slots and the next threshold are always computed, but they are shown only when
     * plugin-xp-slots.enabled is true. A negative next threshold selects the max-level line
     * instead of a progress line.
     */
    private ItemStack buildSelfHead(PlayerStats stats) {
        long xp    = stats.getPluginXp();
        int  level = plugin.getPluginXpLevel(xp);
        int  bonus = plugin.getPluginXpBonusSlots(viewer.getUniqueId());
        long next  = plugin.getNextPluginXpThreshold(xp);

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta  = (SkullMeta) skull.getItemMeta();
        meta.setPlayerProfile(viewer.getPlayerProfile());

        meta.displayName(Component.text(viewer.getName(), NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();

        lore.add(plugin.getMessages().getComponent("gui.self_section_activity")
                .decoration(TextDecoration.ITALIC, false));
        String boostTimeFormat = plugin.getDateTimeFormatConfig().getBoostTimeFormat();
        lore.add(plugin.getMessages().getComponent("gui.self_boost_time",
                        "time", stats.getFormattedBoostTime(boostTimeFormat))
                .decoration(TextDecoration.ITALIC, false));
        lore.add(plugin.getMessages().getComponent("gui.self_boosted_xp",
                        "xp", stats.getBoostedVanillaXp())
                .decoration(TextDecoration.ITALIC, false));
        lore.add(plugin.getMessages().getComponent("gui.self_net_boost_xp",
                        "xp", stats.getNetBoostXp())
                .decoration(TextDecoration.ITALIC, false));

        if (plugin.getConfig().getBoolean("plugin-xp-slots.enabled", false)) {
            lore.add(Component.empty());
            lore.add(plugin.getMessages().getComponent("gui.self_section_level")
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(plugin.getMessages().getComponent("gui.self_xp_level",
                            "level", level)
                    .decoration(TextDecoration.ITALIC, false));
            if (next >= 0) {
                lore.add(plugin.getMessages().getComponent("gui.self_xp_progress",
                                "current", xp, "next", next)
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                lore.add(plugin.getMessages().getComponent("gui.self_xp_max")
                        .decoration(TextDecoration.ITALIC, false));
            }
            if (bonus > 0) {
                lore.add(plugin.getMessages().getComponent("gui.self_bonus_slots",
                                "slots", bonus)
                        .decoration(TextDecoration.ITALIC, false));
            }
        }

        lore.add(Component.empty());
        lore.add(plugin.getMessages().getComponent("gui.self_section_sharing")
                .decoration(TextDecoration.ITALIC, false));
        lore.add(plugin.getMessages().getComponent("gui.self_shared_given",
                        "xp", stats.getSharedXpGiven())
                .decoration(TextDecoration.ITALIC, false));
        lore.add(plugin.getMessages().getComponent("gui.self_shared_received",
                        "xp", stats.getSharedXpReceived())
                .decoration(TextDecoration.ITALIC, false));

        meta.lore(lore);
        skull.setItemMeta(meta);

        skull.setData(DataComponentTypes.TOOLTIP_DISPLAY,
                TooltipDisplay.tooltipDisplay()
                        .addHiddenComponents(DataComponentTypes.PROFILE)
                        .build());

        return skull;
    }

    /**
     * A barrier item with "none" text stands in when the viewer has no inviter record. Otherwise
     * the head uses the online inviter's profile, then the cached one, then the non-player
     * profile. The non-player profile is also used when the inviter UUID is null or does not
     * parse, and the name falls back to "?".
     */
    private ItemStack buildInviterHead() {
        if (ctx.inviterRecord() == null) {
            ItemStack barrier = new ItemStack(Material.BARRIER);
            ItemMeta meta = barrier.getItemMeta();
            meta.displayName(plugin.getMessages().getComponent("gui.inviter_none")
                    .decoration(TextDecoration.ITALIC, false));
            List<Component> lore = new ArrayList<>();
            lore.add(plugin.getMessages().getComponent("gui.inviter_none_lore")
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            barrier.setItemMeta(meta);
            return barrier;
        }

        InviteRecord inviterRecord = ctx.inviterRecord();

        UUID inviterUuid = null;
        if (inviterRecord.getInviterUuid() != null) {
            try { inviterUuid = UUID.fromString(inviterRecord.getInviterUuid()); }
            catch (IllegalArgumentException ignored) {}
        }
        String inviterDisplayName = inviterRecord.getInviterName() != null
                ? inviterRecord.getInviterName() : "?";

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        if (inviterUuid != null) {
            org.bukkit.entity.Player onlineInviter = Bukkit.getPlayer(inviterUuid);
            if (onlineInviter != null) {
                meta.setPlayerProfile(onlineInviter.getPlayerProfile());
            } else {
                // nonPlayerProfile runs only when the cache has no profile for this inviter.
                meta.setPlayerProfile(java.util.Objects.requireNonNullElseGet(
                        plugin.getCachedSkullProfile(inviterUuid),
                        this::nonPlayerProfile));
            }
        } else {
            meta.setPlayerProfile(nonPlayerProfile());
        }

        meta.displayName(plugin.getMessages().getComponent("gui.inviter_title")
                .append(Component.text(" " + inviterDisplayName, NamedTextColor.WHITE))
                .decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();
        java.time.format.DateTimeFormatter dateFormatter =
                plugin.getDateTimeFormatConfig().getDateFormatter();
        lore.add(plugin.getMessages().getComponent("gui.inviter_on",
                        "date", inviterRecord.getFormattedDate(dateFormatter))
                .decoration(TextDecoration.ITALIC, false));

        MutualBoostManager boostManager = plugin.getBoostManager();
        boolean inviterBoostSystemEnabled = boostManager != null && boostManager.isEnabled();
        // The boost and pair section appears only when boosts are enabled, the inviter is a
        // player, and their UUID parsed. Here the XP the viewer received is listed before the XP
        // given.
        if (inviterBoostSystemEnabled && inviterRecord.isInviterPlayer() && inviterUuid != null) {
            boolean inviterBoostActive = boostManager.isBoostActiveWith(viewer.getUniqueId(), inviterUuid);
            lore.add(Component.empty());
            lore.add(plugin.getMessages()
                    .getComponent(inviterBoostActive ? "gui.mutual_boost_active" : "gui.mutual_boost_inactive")
                    .decoration(TextDecoration.ITALIC, false));

            PairStats inviterPair = ctx.inviterPairStats();
            if (inviterPair != null) {
                lore.add(plugin.getMessages().getComponent("gui.inviter_pair_received",
                                "xp", inviterPair.getXpReceived())
                        .decoration(TextDecoration.ITALIC, false));
                lore.add(plugin.getMessages().getComponent("gui.inviter_pair_given",
                                "xp", inviterPair.getXpGiven())
                        .decoration(TextDecoration.ITALIC, false));
                lore.add(plugin.getMessages().getComponent("gui.pair_boost_time",
                                "time", PlayerStats.formatBoostSeconds(inviterPair.getBoostTimeSeconds(),
                                        plugin.getDateTimeFormatConfig().getBoostTimeFormat()))
                        .decoration(TextDecoration.ITALIC, false));
            }
        }

        meta.lore(lore);
        skull.setItemMeta(meta);

        skull.setData(DataComponentTypes.TOOLTIP_DISPLAY,
                TooltipDisplay.tooltipDisplay()
                        .addHiddenComponents(DataComponentTypes.PROFILE)
                        .build());

        return skull;
    }

    /**
     * Builds the head for a non-player inviter. Its UUID is name-based, from a fixed string, so
     * every call gives the same identity, and the texture comes from NON_PLAYER_INVITER_TEXTURE.
     */
    private PlayerProfile nonPlayerProfile() {
        UUID stableUuid = UUID.nameUUIDFromBytes(
                "InviteMe:non-player-inviter".getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = Bukkit.createProfile(stableUuid, "");
        profile.setProperty(new ProfileProperty("textures", NON_PLAYER_INVITER_TEXTURE));
        return profile;
    }

    /**
     * Blue pane for an unused invite slot within the base limit, as laid out in build().
     */
    private ItemStack buildEmptySlot() {
        ItemStack glass = new ItemStack(Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        ItemMeta meta   = glass.getItemMeta();
        meta.displayName(plugin.getMessages().getComponent("gui.empty_slot_name")
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(java.util.List.of(
                plugin.getMessages().getComponent("gui.empty_slot_lore")
                        .decoration(TextDecoration.ITALIC, false),
                plugin.getMessages().getComponent("gui.empty_slot_hint")
                        .decoration(TextDecoration.ITALIC, false)
        ));
        glass.setItemMeta(meta);
        return glass;
    }

    /**
     * Lime pane for a free slot that exists only thanks to plugin-XP bonus slots.
     */
    private ItemStack buildXpSlot() {
        ItemStack glass = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta meta   = glass.getItemMeta();
        meta.displayName(plugin.getMessages().getComponent("gui.xp_slot_name")
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(java.util.List.of(
                plugin.getMessages().getComponent("gui.xp_slot_lore")
                        .decoration(TextDecoration.ITALIC, false),
                plugin.getMessages().getComponent("gui.xp_slot_hint")
                        .decoration(TextDecoration.ITALIC, false)
        ));
        glass.setItemMeta(meta);
        return glass;
    }

    /**
     * Gray pane with an empty name. The meta null check leaves the plain pane when no meta is
     * returned.
     */
    private ItemStack filler() {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta   = glass.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.empty());
            glass.setItemMeta(meta);
        }
        return glass;
    }

    private ItemStack navArrow(Component name) {
        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta meta   = arrow.getItemMeta();
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        arrow.setItemMeta(meta);
        return arrow;
    }

    private ItemStack infoItem(Component name) {
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta   = paper.getItemMeta();
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        paper.setItemMeta(meta);
        return paper;
    }

    /**
     * Read-only accessors so click handlers can build a new context, for example for another page
     * or the toggled filter, from this GUI's state.
     */
    public GUIContext getContext() { return ctx; }
    public int getPage()           { return ctx.page(); }
    public boolean isAdminView()   { return ctx.adminView(); }
    public boolean isFilterActive(){ return ctx.filterActive(); }
    public List<InviteRecord> getRecords() { return ctx.records(); }
    public java.util.Set<UUID> getFavorites() { return ctx.favorites(); }
    public Map<String, PairStats> getPairStatsMap() { return ctx.pairStatsMap(); }
    public java.util.Set<String> getMutualSet() { return ctx.mutualSet(); }
    public @Nullable InviteRecord getInviterRecord() { return ctx.inviterRecord(); }
    public PairStats getInviterPairStats() { return ctx.inviterPairStats(); }
    public boolean hasPreviousPage() { return ctx.page() > 0; }
    /**
     * True when records exist beyond this page: page 0 with 27 visible records gives 27 < 27,
     * false, and with 28 records it is true.
     */
    public boolean hasNextPage()     { return (ctx.page() + 1) * ITEMS_PER_PAGE < getVisibleRecords().size(); }

    /**
     * Turns a slot into an index on the visible list: page 1, slot 4 gives 27 + 4 = 31. An index
     * below 0 or past the end returns null.
     */
    public @Nullable InviteRecord getRecordAt(int slot) {
        List<InviteRecord> visible = getVisibleRecords();
        int index = ctx.page() * ITEMS_PER_PAGE + slot;
        return (index >= 0 && index < visible.size()) ? visible.get(index) : null;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Throws until openFor has run build(), since no inventory exists before that.
        if (inventory == null) {
            throw new IllegalStateException("InviteGUI: openFor() must be called before getInventory()");
        }
        return inventory;
    }

    /**
     * Collects {gui slot, record index} pairs for records on the page whose player is offline and
     * has no cached profile. Unparsable UUIDs are skipped, and nothing is scheduled when all heads
     * already have a skin.
     */
    private static void scheduleMissingSkullFetch(InviteMe plugin, Player player, InviteGUI gui,
                                                   List<InviteRecord> records, int pageIndex) {
        int start = pageIndex * ITEMS_PER_PAGE;
        int end   = Math.min(start + ITEMS_PER_PAGE, records.size());
        java.util.List<int[]> missing = new java.util.ArrayList<>();
        for (int i = start; i < end; i++) {
            InviteRecord rec = records.get(i);
            try {
                UUID uuid = UUID.fromString(rec.getInvitedUuid());
                if (Bukkit.getPlayer(uuid) == null && plugin.getCachedSkullProfile(uuid) == null) {
                    missing.add(new int[]{ i - start, i });
                }
            } catch (IllegalArgumentException ignored) {}
        }
        if (!missing.isEmpty()) scheduleSlotFetch(plugin, player, gui, records, missing, 0);
    }

    // Resolves one missing skull profile at a time, then chains to the next entry.
    private static void scheduleSlotFetch(InviteMe plugin, Player player, InviteGUI gui,
                                           List<InviteRecord> records, java.util.List<int[]> missing, int index) {
        // Ends the chain after the last missing entry.
        if (index >= missing.size()) return;

        // Each step waits 10 ticks and runs off the main thread, because resolving a profile
        // blocks for up to 5 seconds.
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            int[] entry         = missing.get(index);
            int   guiSlot       = entry[0];
            InviteRecord rec    = records.get(entry[1]);
            try {
                UUID uuid = UUID.fromString(rec.getInvitedUuid());
                // update() resolves the profile as a future, and get waits at most 5 seconds. A
                // timeout or any other failure skips this entry without stopping the chain.
                PlayerProfile resolved = Bukkit.createProfile(uuid, rec.getInvitedName())
                        .update().get(5, java.util.concurrent.TimeUnit.SECONDS);
                // Caching the result lets later builds of any GUI use this skin without fetching
                // it again.
                plugin.cacheSkullProfile(uuid, resolved);

                // The slot is patched on the main thread, and only if the player's top inventory
                // still belongs to this exact GUI instance. After a page change, which creates a
                // new instance, or after closing, nothing is written.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    org.bukkit.inventory.Inventory top = player.getOpenInventory().getTopInventory();
                    org.bukkit.inventory.InventoryHolder holder = top.getHolder();
                    if (holder instanceof InviteGUI openGui && openGui == gui) {
                        top.setItem(guiSlot, gui.buildHead(rec));
                    }
                });
            } catch (Exception ignored) {}

            // The next fetch is scheduled only after this one finishes, so fetches run one after
            // another, each at least 10 ticks apart.
            scheduleSlotFetch(plugin, player, gui, records, missing, index + 1);
        }, 10L);
    }

    /**
     * Redraws only the viewer's own head with freshly loaded stats, and does nothing before the
     * first build.
     */
    public void refreshSelfHeadSlot() {
        if (inventory == null) return;
        inventory.setItem(SLOT_SELF, buildSelfHead());
    }

    /**
     * Same as above, but uses the stats the caller passes in instead of loading them.
     */
    public void refreshSelfHeadSlot(PlayerStats stats) {
        if (inventory == null) return;
        inventory.setItem(SLOT_SELF, buildSelfHead(stats));
    }
}
