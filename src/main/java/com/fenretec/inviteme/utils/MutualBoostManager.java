package com.fenretec.inviteme.utils;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.InviteRecord;
import com.fenretec.inviteme.storage.InviteStorage;
import com.fenretec.inviteme.storage.PlayerPairStatsStorage;
import com.fenretec.inviteme.storage.PlayerStatsStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * The mutual invite boost: an inviter and the player they invited who are both online,
 * in the same world and within the radius boost each other.
 *
 * <p>Every {@value #CHECK_INTERVAL_SECONDS} seconds the active pairs are found again; a pair
 * that was active at the previous check and still is gets the elapsed seconds added to both
 * players' boost time and to the pair's boost time (both directions). While a player has an
 * active partner, picked-up XP is multiplied ({@code mutual-invite-boost.multiplier}): the base
 * amount counts as boosted XP, the extra as net boost XP, and
 * {@code mutual-invite-boost.share-percent} of the base is given to each active partner.</p>
 *
 * <p>The state queries answer from the last check; a player who quits leaves their pairs at once.</p>
 */
public class MutualBoostManager implements Listener {

    /** Seconds between two checks of the pairs. */
    private static final int CHECK_INTERVAL_SECONDS = 5;

    private final InviteMe plugin;
    private final InviteStorage inviteData;
    private final PlayerStatsStorage playerStats;
    private final PlayerPairStatsStorage pairStats;

    private final boolean enabled;
    private final double multiplier;
    private final double sharePercent;

    private BukkitTask task;
    /** Active partners of each boosted player, as of the last check (replaced, never changed). */
    private volatile Map<UUID, Set<UUID>> activePartners = Map.of();

    public MutualBoostManager(InviteMe plugin, InviteStorage inviteData,
                              PlayerStatsStorage playerStats, PlayerPairStatsStorage pairStats) {
        this.plugin = plugin;
        this.inviteData = inviteData;
        this.playerStats = playerStats;
        this.pairStats = pairStats;
        // These settings are read only once, here. A changed config takes effect only through a
        // new manager.
        this.enabled = plugin.getConfig().getBoolean("mutual-invite-boost.enabled", true);
        this.multiplier = plugin.getConfig().getDouble("mutual-invite-boost.multiplier", 1.5);
        this.sharePercent = plugin.getConfig().getDouble("mutual-invite-boost.share-percent", 10.0);

        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            // At 20 ticks per second, 5 seconds is 100 ticks. The first check also waits one full
            // interval.
            long ticks = CHECK_INTERVAL_SECONDS * 20L;
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::check, ticks, ticks);
        }
    }

    // ── State ─────────────────────────────────────────────────────────────────

    /** Whether {@code mutual-invite-boost.enabled} was on when this manager was built. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Cancels the check task and unregisters the XP listener. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Without this, a manager built on reload would run beside this listener and multiply XP
        // twice.
        HandlerList.unregisterAll(this);
        // After the reset every query reports no boost.
        activePartners = Map.of();
    }

    /** Whether the player has at least one active boost partner. */
    public boolean hasActiveBoost(UUID playerUuid) {
        return getBoostPartnerCount(playerUuid) > 0;
    }

    /** The number of the player's active boost partners. */
    public int getBoostPartnerCount(UUID playerUuid) {
        return activePartners.getOrDefault(playerUuid, Set.of()).size();
    }

    /** Whether the two players are an invite pair with an active boost. */
    public boolean isBoostActiveWith(UUID playerUuid, UUID otherUuid) {
        return activePartners.getOrDefault(playerUuid, Set.of()).contains(otherUuid);
    }

    /** The XP multiplier for the player: the configured multiplier while boosted, else 1.0. */
    public double getEffectiveMultiplier(UUID playerUuid) {
        return hasActiveBoost(playerUuid) ? multiplier : 1.0;
    }

    /** The boost radius in a world: {@code radius.custom-worlds.<world>}, else {@code radius.default}. */
    public double getRadius(String worldName) {
        double fallback = plugin.getConfig().getDouble("mutual-invite-boost.radius.default", 50.0);
        // The per-world key overrides the default. A world without its own entry uses
        // radius.default, which is itself 50 when unset.
        return plugin.getConfig().getDouble("mutual-invite-boost.radius.custom-worlds." + worldName, fallback);
    }

    // ── Check task ────────────────────────────────────────────────────────────

    /** Finds the active pairs and credits boost time to those that stayed active. */
    private void check() {
        // Time is credited only for a pair found in both this check and the previous one. A pair's
        // first check adds 0, and 13 checks in a row add 12 × 5 = 60 seconds.
        Map<UUID, Set<UUID>> previous = activePartners;
        Map<UUID, Set<UUID>> current = new HashMap<>();
        for (Player invited : Bukkit.getOnlinePlayers()) {
            InviteRecord record = inviteData.getInviterRecord(invited.getUniqueId()).orElse(null);
            // Console invites never form a pair.
            if (record == null || !record.isInviterPlayer()) continue; // not invited, or by the console
            Player inviter = Bukkit.getPlayer(UUID.fromString(record.getInviterUuid()));
            // The inviter must be online and in the same world.
            if (inviter == null || !inviter.getWorld().equals(invited.getWorld())) continue;
            // Only a distance strictly greater than the radius is out, so a pair exactly at the
            // radius is boosted.
            if (inviter.getLocation().distance(invited.getLocation()) > getRadius(invited.getWorld().getName())) continue;

            UUID a = inviter.getUniqueId();
            UUID b = invited.getUniqueId();
            // If two players invited each other, both are seen as invited. This guard credits the
            // pair once per check.
            if (current.getOrDefault(a, Set.of()).contains(b)) continue; // each invited the other: counted once
            current.computeIfAbsent(a, k -> new HashSet<>()).add(b);
            current.computeIfAbsent(b, k -> new HashSet<>()).add(a);
            if (previous.getOrDefault(a, Set.of()).contains(b)) {
                playerStats.addBoostTime(a, CHECK_INTERVAL_SECONDS);
                playerStats.addBoostTime(b, CHECK_INTERVAL_SECONDS);
                pairStats.addBoostTime(a, b, CHECK_INTERVAL_SECONDS);
                pairStats.addBoostTime(b, a, CHECK_INTERVAL_SECONDS);
            }
        }
        // The map is swapped in whole and never changed afterwards. Readers see either the old
        // state or the new one.
        activePartners = current;
    }

    /** Drops a player who quits from the active pairs, so their partners are not boosted until the next check. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID gone = event.getPlayer().getUniqueId();
        Map<UUID, Set<UUID>> current = new HashMap<>();
        activePartners.forEach((uuid, partners) -> {
            Set<UUID> left = new HashSet<>(partners);
            left.remove(gone);
            // Sets are copied rather than edited because readers may hold the current ones.
            // Partners left with no one are dropped.
            if (!uuid.equals(gone) && !left.isEmpty()) current.put(uuid, left);
        });
        activePartners = current;
    }

    // ── XP ────────────────────────────────────────────────────────────────────

    /** Multiplies XP picked up by a boosted player and shares part of it with the partners. */
    @EventHandler
    public void onExpChange(PlayerExpChangeEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Set<UUID> partners = activePartners.getOrDefault(uuid, Set.of());
        int base = event.getAmount();
        // Zero or negative amounts are left alone.
        if (partners.isEmpty() || base <= 0) return;

        // Rounded to the nearest point: 10 × 1.5 = 15 and 20 × 1.5 = 30.
        int boosted = (int) Math.round(base * multiplier);
        event.setAmount(boosted);
        playerStats.addBoostedXp(uuid, base);
        // Base 10 records 10 boosted and 5 net.
        playerStats.addNetBoostXp(uuid, boosted - base);

        // The share is taken from the base, not the boosted amount. At 10 %, 10 gives 1, 20 gives
        // 2, and 4 rounds to 0, so nothing is shared.
        int share = (int) Math.round(base * sharePercent / 100.0);
        if (share <= 0) return;
        // Every partner gets the full share; it is not divided among them.
        for (UUID partnerUuid : partners) {
            Player partner = Bukkit.getPlayer(partnerUuid);
            // A partner may have left since the last check.
            if (partner == null) continue;
            partner.giveExp(share);
            playerStats.addSharedXpGiven(uuid, share);
            playerStats.addSharedXpReceived(partnerUuid, share);
            pairStats.addXpGiven(uuid, partnerUuid, share);
        }
    }
}
