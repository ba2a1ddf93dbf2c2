package com.fenretec.inviteme.listeners;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.models.ActionLogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Synchronizes the Minecraft native whitelist with the plugin's invite database.
 * <p>
 * This ensures that:
 * - Players whitelisted manually via /whitelist (console/OP) get registered in invites
 * - Players removed from whitelist are cleaned from the database
 */
public class WhitelistSyncListener implements Listener {

    private final InviteMe plugin;
    /**
     * This is null when no periodic task is running. getNextSyncAt() relies on that to report 0.
     */
    private BukkitRunnable syncTask;
    
    // Cached config values
    private boolean syncEnabled;
    private boolean autoRegisterConsoleInvites;
    private int syncIntervalMinutes;
    private boolean notifyOnSync;

    /**
     * These fields are volatile because the main-thread timer and the async sync write them while
     * other threads may read them.
     */
    private volatile long nextSyncAt;
    private volatile long lastSyncAt;
    /**
     * This is updated only by a sync that runs to completion. A disabled or failed sync leaves it
     * and lastSyncAt unchanged.
     */
    private volatile SyncResult lastSyncResult;

    public WhitelistSyncListener(InviteMe plugin) {
        this.plugin = plugin;
        loadConfig();
        
        // Start periodic sync if enabled
        if (syncEnabled) {
            startSyncTask();
        }
    }

    private void loadConfig() {
        this.syncEnabled = plugin.getConfig().getBoolean("whitelist-sync.enabled", true);
        this.autoRegisterConsoleInvites = plugin.getConfig().getBoolean("whitelist-sync.auto-register-console", true);
        this.syncIntervalMinutes = plugin.getConfig().getInt("whitelist-sync.sync-interval-minutes", 60);
        this.notifyOnSync = plugin.getConfig().getBoolean("whitelist-sync.notify-on-sync", false);
        // Clamp to safe bounds: min 5 minutes, max 24 hours (1440 min)
        if (syncIntervalMinutes < 5) syncIntervalMinutes = 5;
        if (syncIntervalMinutes > 1440) syncIntervalMinutes = 1440;
    }

    private void startSyncTask() {
        // Cancelling the old timer keeps a reload from leaving two timers running.
        if (syncTask != null) {
            syncTask.cancel();
        }

        // Convert sync interval to ticks (1 minute = 1200 ticks)
        final long intervalTicks = syncIntervalMinutes * 60 * 20L;

        // First run is delayed by 1 minute
        nextSyncAt = System.currentTimeMillis() + 60_000L;

        syncTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Compute next sync as now + interval in real milliseconds
                nextSyncAt = System.currentTimeMillis() + (intervalTicks * 50L); // 1 tick = 50ms
                // runTaskTimer runs this on the main thread, so the snapshot is taken there. Only
                // the database work moves to an async task.
                Set<WhitelistEntry> snapshot = buildWhitelistSnapshot();
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                        () -> syncWhitelistWithInvites(snapshot));
            }
        };

        // First run: start after 1200 ticks (1 minute delay)
        syncTask.runTaskTimer(plugin, 1200L, intervalTicks);
    }

    /**
     * Returns the sync interval in minutes.
     */
    public int getSyncIntervalMinutes() {
        return syncIntervalMinutes;
    }

    /**
     * Returns the epoch (in ms) of the next scheduled auto-sync run, or 0 if disabled.
     */
    public long getNextSyncAt() {
        // nextSyncAt keeps its last value after stop(), so a null task is what signals that
        // syncing is disabled.
        return syncTask != null ? nextSyncAt : 0L;
    }

    /** Returns the epoch (in ms) of the last completed sync, or 0 if never run. */
    public long getLastSyncAt() { return lastSyncAt; }

    /** Returns the result of the last completed sync, or null if never run. */
    public SyncResult getLastSyncResult() { return lastSyncResult; }

    /**
     * Stops the periodic sync task.
     */
    public void stop() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Auto-registration on join needs both sync and console auto-registration to be enabled.
        if (!syncEnabled || !autoRegisterConsoleInvites) return;

        Player player = event.getPlayer();

        // Only players already on the native whitelist are registered. Everyone else is left to
        // the invite flow.
        if (!player.isWhitelisted()) return;

        UUID playerUuid = player.getUniqueId();
        String playerName = player.getName();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            if (!plugin.getInviteData().wasInvited(playerUuid)) {
                registerConsoleInvite(playerUuid, playerName);
            }
        });
    }

    private void registerConsoleInvite(UUID playerUuid, String playerName) {
        UUID consoleUuid = getConsoleUuid();
        // Every auto-registered invite uses the inviter id from getConsoleUuid(). getStats()
        // counts console invites by that same id.
        plugin.getInviteData().addInvite(consoleUuid, "Console", playerUuid, playerName);
        plugin.getActionLog().logAction("SYNC_ADD", "Console",
                ActionLogEntry.CONSOLE_UUID,
                playerName, playerUuid.toString(), null);

        plugin.getConsoleLogger().success("Auto-registered " + playerName + " as Console invite");

        if (notifyOnSync) {
            // The admin notification is sent from a task on the main thread, since this method
            // runs on an async thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission("invite.admin"))
                        .forEach(admin -> admin.sendMessage(
                                plugin.getMessages().getComponent("sync.auto_registered", "player", playerName)
                        ));
            });
        }
    }

    // ==================== SYNC METHODS ====================

    /**
     * A lightweight snapshot of a whitelisted player's identity.
     * Captured on the main thread so it can be safely passed to async methods.
     */
    public record WhitelistEntry(UUID uuid, String name) {}

    /**
     * Builds a snapshot of the current whitelist from the Bukkit API.
     * <p>
     * Must be called on the main thread ({@code Bukkit.getWhitelistedPlayers()} is not thread-safe).
     * The returned snapshot can then be safely passed to async methods.
     * <p>
     * Players with a {@code null} cached name (e.g. whitelisted by UUID but never logged in)
     * stay in the snapshot with a {@code null} name: they count as whitelisted, but are not
     * auto-registered.
     *
     * @return set of whitelist entries
     */
    public Set<WhitelistEntry> buildWhitelistSnapshot() {
        // The whitelist is copied to an array first, and the set removes duplicate entries with
        // the same UUID and name.
        return Arrays.stream(Bukkit.getWhitelistedPlayers().toArray(new OfflinePlayer[0]))
                .peek(p -> {
                    if (p.getName() == null) {
                        plugin.getLogger().warning(
                                "Whitelisted player with no cached name can't be auto-registered (UUID: "
                                + p.getUniqueId() + "). They may never have logged in.");
                    }
                })
                .map(p -> new WhitelistEntry(p.getUniqueId(), p.getName()))
                .collect(Collectors.toSet());
    }

    /**
     * Synchronizes the whitelist with the invite database, building the snapshot first.
     * <p>
     * The snapshot is built on the calling thread, so this should be called from the main thread.
     * From an async context, prefer {@link #syncWhitelistWithInvites(Set)} with a snapshot
     * built on the main thread.
     *
     * @return SyncResult with counts of added/removed entries
     */
    public SyncResult syncWhitelistWithInvites() {
        return syncWhitelistWithInvites(buildWhitelistSnapshot());
    }

    /**
     * Synchronizes the whitelist with the invite database using a pre-built snapshot.
     * <p>
     * This method is safe to call from any thread. All Bukkit API calls must happen before
     * calling this method (see {@link #buildWhitelistSnapshot()}).
     * <p>
     * This method:
     * 1. Finds players in whitelist but not in invites → registers them as Console invites
     * 2. Finds invites for players no longer whitelisted → removes them from invite tree
     *
     * @param snapshot pre-built whitelist snapshot from {@link #buildWhitelistSnapshot()}
     * @return SyncResult with counts of added/removed entries
     */
    public SyncResult syncWhitelistWithInvites(Set<WhitelistEntry> snapshot) {
        if (!syncEnabled) {
            // When sync is disabled, the zero result is not stored in lastSyncResult.
            return new SyncResult(0, 0, 0);
        }

        int added = 0;
        int removed = 0;
        List<String> addedNames = new ArrayList<>();
        List<String> removedNames = new ArrayList<>();

        try {
            // Convert snapshot to a UUID set for invite cleanup
            Set<UUID> whitelistedUuids = snapshot.stream()
                    .map(WhitelistEntry::uuid)
                    .collect(Collectors.toSet());
            int alreadySynced = 0;

            // This is null when auto-registration is off. It is only used inside the guarded
            // branch below.
            UUID consoleUuid = autoRegisterConsoleInvites ? getConsoleUuid() : null;

            // Build a set of invited UUIDs once to avoid an N+1 DB query per whitelist entry
            java.util.Set<UUID> invited = plugin.getInviteData().getInvitedUuids();

            for (WhitelistEntry entry : snapshot) {
                boolean hasRecord = invited.contains(entry.uuid());

                if (hasRecord) {
                    alreadySynced++;
                    continue;
                }

                // Entries with a null name are neither added nor counted as already synced. Their
                // UUID is still in whitelistedUuids, so cleanup does not remove their invites.
                if (autoRegisterConsoleInvites && entry.name() != null) {
                    plugin.getInviteData().addInvite(
                            consoleUuid, "Console",
                            entry.uuid(), entry.name()
                    );
                    plugin.getActionLog().logAction("SYNC_ADD", "Console",
                            ActionLogEntry.CONSOLE_UUID,
                            entry.name(), entry.uuid().toString(), null);
                    addedNames.add(entry.name());
                    added++;
                }
            }

            // Remove orphaned invites (for players no longer whitelisted)
            boolean cleanupOrphaned = plugin.getConfig().getBoolean("whitelist-sync.cleanup-removed", true);
            if (cleanupOrphaned) {
                // removedNames is passed in here and later logged together with the returned
                // count.
                removed = plugin.getInviteData().cleanupOrphanedWithNames(whitelistedUuids, removedNames);
            }

            // A pass that adds and removes nothing produces no log line and no admin message.
            if (added > 0 || removed > 0) {
                plugin.getConsoleLogger().syncComplete(added, removed, addedNames, removedNames);
                if (notifyOnSync) {
                    // These are final copies so the lambda can capture the counts.
                    final int addedCopy = added, removedCopy = removed;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.getOnlinePlayers().stream()
                                .filter(p -> p.hasPermission("invite.admin"))
                                .forEach(admin -> admin.sendMessage(
                                        plugin.getMessages().getComponent("sync.completed",
                                                "added", addedCopy,
                                                "removed", removedCopy)
                                ));
                    });
                }
            }

            SyncResult result = new SyncResult(added, removed, alreadySynced);
            this.lastSyncResult = result;
            this.lastSyncAt = System.currentTimeMillis();
            return result;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Error during whitelist sync: " + e.getMessage(), e);
            return new SyncResult(0, 0, 0);
        }
    }

    /**
     * Gets the Console UUID.
     */
    private UUID getConsoleUuid() {
        // Use a consistent UUID for console-registered invites
        return new UUID(0, 0);
    }

    // ==================== PUBLIC API ====================

    /**
     * Forces an immediate sync operation.
     */
    public void forceSyncNow(Consumer<SyncResult> callback) {
        // Always snapshot on main thread to avoid calling Bukkit.getWhitelistedPlayers() from an async task.
        Runnable doSync = () -> {
            Set<WhitelistEntry> snapshot = buildWhitelistSnapshot();
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                SyncResult result = syncWhitelistWithInvites(snapshot);
                // The callback may be null. When given, it runs on the main thread after the async
                // sync.
                if (callback != null) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(result));
                }
            });
        };
        // The snapshot must be built on the main thread, so calls from other threads first hop
        // there via runTask.
        if (Bukkit.isPrimaryThread()) {
            doSync.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, doSync);
        }
    }

    public void forceSyncNow() {
        forceSyncNow(null);
    }

    /**
     * Reloads config and restarts sync task.
     */
    public void reload() {
        reload(null);
    }

    /**
     * Reloads config, restarts sync task, and forces an immediate sync.
     */
    public void reload(Consumer<SyncResult> callback) {
        loadConfig();
        if (syncEnabled) {
            // This restarts the timer, whose first run is a minute away, and then syncs
            // immediately so the new settings apply at once.
            startSyncTask();
            // Run an immediate sync to reflect the new config state
            forceSyncNow(callback);
        } else {
            // stop() leaves lastSyncAt and lastSyncResult as they were.
            stop();
        }
    }

    /**
     * Gets sync statistics using a pre-built snapshot.
     * <p>
     * Safe to call from any thread. Build the snapshot on the main thread first via
     * {@link #buildWhitelistSnapshot()} if not already on the main thread.
     *
     * @param snapshot pre-built whitelist snapshot (must be built on the main thread)
     */
    public SyncStats getStats(Set<WhitelistEntry> snapshot) {
        Set<UUID> whitelisted = snapshot.stream()
                .map(WhitelistEntry::uuid)
                .collect(Collectors.toSet());

        int totalWhitelisted = whitelisted.size();
        int totalInvites = plugin.getInviteData().getTotalInvites();
        int consoleInvites = plugin.getInviteData().getInviteCount(getConsoleUuid());

        // Build invited UUID set once to avoid N+1 DB queries
        java.util.Set<UUID> invited = plugin.getInviteData().getInvitedUuids();
        int missingInvites = 0;

        // missingInvites counts every whitelisted UUID without an invite, including entries with
        // no name that sync never registers.
        for (UUID uuid : whitelisted) {
            if (!invited.contains(uuid)) {
                missingInvites++;
            }
        }

        return new SyncStats(totalWhitelisted, totalInvites, consoleInvites, missingInvites);
    }

    // ==================== INNER RECORDS ====================

    /**
     * Result of a sync operation.
     */
    public record SyncResult(int added, int removed, int alreadySynced) {}

    /**
     * Statistics about the whitelist sync state.
     */
    public record SyncStats(int totalWhitelisted, int totalInvites, 
                            int consoleInvites, int missingInvites) {}
}
