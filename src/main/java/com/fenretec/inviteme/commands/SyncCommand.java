/*
 * Runs a manual whitelist sync for admins. It reports statistics before the sync, forces the sync
 * listener to run, then reports the outcome and statistics again. Statistics come from withStats,
 * which snapshots the whitelist on the calling thread, computes stats asynchronously, and delivers
 * them back on the main thread to either a success callback or a failure runnable. The steps are
 * chained through callbacks (onCommand, withStats, runSync, withStats), so each phase starts only
 * after the previous one has reported.
 */
package com.fenretec.inviteme.commands;

import com.fenretec.inviteme.InviteMe;
import com.fenretec.inviteme.listeners.WhitelistSyncListener;

import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("NullableProblems")
public class SyncCommand implements CommandExecutor {

    private final InviteMe plugin;

    public SyncCommand(InviteMe plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        if (!sender.hasPermission("invite.admin")) {
            sender.sendMessage(plugin.getMessages().getComponent("general.no_permission"));
            return true;
        }

        // A null listener means sync is switched off; this is the only path where no sync is
        // started.
        WhitelistSyncListener syncListener = plugin.getSyncListener();
        if (syncListener == null) {
            sender.sendMessage(plugin.getMessages().getComponent("sync.disabled"));
            sender.sendMessage(plugin.getMessages().getComponent("sync.enable_in_config"));
            return true;
        }

        sender.sendMessage(plugin.getMessages().getComponent("sync.starting"));
        plugin.getLogger().info(plugin.getMessages().get("console.sync_manual", "sender", sender.getName()));

        // The sync runs whether or not the before-stats succeed. On success they are printed
        // first, then runSync is called. On failure withStats has already sent the error, and the
        // fallback runnable calls runSync directly.
        withStats(sender, syncListener,
                statsBefore -> {
                    sender.sendMessage(plugin.getMessages().getComponent("sync.stats_before",
                            "whitelisted", statsBefore.totalWhitelisted(),
                            "tracked",     statsBefore.totalInvites(),
                            "missing",     statsBefore.missingInvites()));
                    runSync(sender, syncListener);
                },
                () -> runSync(sender, syncListener));

        return true;
    }

    private void runSync(CommandSender sender, WhitelistSyncListener syncListener) {
        // After each completed sync, an expiry check is queued asynchronously, independent of the
        // messages sent below.
        syncListener.forceSyncNow(result -> {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, plugin::runExpiryCheck);

            sender.sendMessage(plugin.getMessages().getComponent("sync.completed",
                    "added",   result.added(),
                    "removed", result.removed()));

            // Removals are logged to the console only when at least one entry was removed.
            if (result.removed() > 0) {
                plugin.getLogger().info(plugin.getMessages().get("console.sync_removed",
                        "count", result.removed()));
            }

            // The failure runnable is empty because withStats already told the sender about the
            // error and nothing else follows the after-sync report.
            withStats(sender, syncListener,
                    statsAfter -> {
                        if (statsAfter.missingInvites() == 0) {
                            sender.sendMessage(plugin.getMessages().getComponent("sync.all_synced"));
                        } else {
                            sender.sendMessage(plugin.getMessages().getComponent("sync.still_missing",
                                    "count", statsAfter.missingInvites()));
                        }
                    },
                    () -> {});
        });
    }

    /**
     * Computes sync statistics off the main thread and delivers exactly one outcome on the main
     * thread: `then` with the stats, or the error message followed by ifFailed.
     */
    private void withStats(CommandSender sender,
                           WhitelistSyncListener syncListener,
                           Consumer<WhitelistSyncListener.SyncStats> then,
                           Runnable ifFailed) {
        // The snapshot is built on the calling thread before the async task starts; the async
        // computation works only on this snapshot.
        Set<WhitelistSyncListener.WhitelistEntry> snapshot = syncListener.buildWhitelistSnapshot();

        BukkitScheduler scheduler = plugin.getServer().getScheduler();
        scheduler.runTaskAsynchronously(plugin, () -> {
            WhitelistSyncListener.SyncStats stats;
            // Any exception from getStats is logged as a warning and reported to the sender with
            // its message. The early return keeps `then` from running in that case.
            try {
                stats = syncListener.getStats(snapshot);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not read whitelist sync statistics: " + e.getMessage());
                scheduler.runTask(plugin, () -> {
                    sender.sendMessage(plugin.getMessages().getComponent("sync.stats_failed",
                            "error", e.getMessage()));
                    ifFailed.run();
                });
                return;
            }
            scheduler.runTask(plugin, () -> then.accept(stats));
        });
    }
}
