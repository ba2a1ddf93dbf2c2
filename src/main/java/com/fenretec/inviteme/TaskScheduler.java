package com.fenretec.inviteme;

import com.fenretec.inviteme.storage.ActionLogStorage;
import com.fenretec.inviteme.storage.InviteStorage;
import com.fenretec.inviteme.storage.PlayerPairStatsStorage;
import com.fenretec.inviteme.storage.PlayerStatsStorage;
import com.fenretec.inviteme.utils.ConsoleLogger;
import com.fenretec.inviteme.utils.Messages;
import com.fenretec.inviteme.utils.VersionChecker;
import com.fenretec.inviteme.utils.WebhookDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the plugin's repeating background work: the invite expiry check and the
 * player/pair stats flush (both every minute, off the main thread), and the
 * Modrinth {@link VersionChecker} when {@code version-checker.enabled} is true.
 *
 * <p>Built and started on enable and on every reload; {@link #stopAll()} runs
 * before a reload replaces it and on disable.</p>
 */
public class TaskScheduler {

    /** One minute in ticks: the period of the expiry check and of the stats flush. */
    private static final long MINUTE_TICKS = 60L * 20L;

    private final InviteMe               plugin;
    private final InviteService          inviteService;
    private final PlayerStatsStorage     playerStats;
    private final PlayerPairStatsStorage pairStats;
    private final ConsoleLogger          consoleLogger;

    private final List<BukkitTask> tasks = new ArrayList<>();
    /** The update checker; null while {@code version-checker.enabled} is false. */
    private VersionChecker versionChecker;

    /**
     * Creates the scheduler for the given services. The invite storage, action log,
     * webhooks and messages are reached through the {@link InviteService}'s expiry check.
     */
    public TaskScheduler(InviteMe plugin, InviteService inviteService,
                         PlayerStatsStorage playerStats, PlayerPairStatsStorage pairStats,
                         InviteStorage inviteData, ActionLogStorage actionLog,
                         WebhookDispatcher webhookDispatcher, Messages messages,
                         ConsoleLogger consoleLogger) {
        this.plugin        = plugin;
        this.inviteService = inviteService;
        this.playerStats   = playerStats;
        this.pairStats     = pairStats;
        this.consoleLogger = consoleLogger;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Starts the expiry check, the stats flush and (when enabled) the version checker. */
    public void startAll() {
        BukkitScheduler scheduler = plugin.getServer().getScheduler();
        tasks.add(scheduler.runTaskTimerAsynchronously(plugin,
                inviteService::runExpiryCheck, MINUTE_TICKS, MINUTE_TICKS));
        tasks.add(scheduler.runTaskTimerAsynchronously(plugin,
                this::flushStats, MINUTE_TICKS, MINUTE_TICKS));

        if (plugin.getConfig().getBoolean("version-checker.enabled", true)) {
            versionChecker = new VersionChecker(plugin, consoleLogger);
            versionChecker.start();
        }
    }

    /** Cancels the tasks, flushes the stats and cancels the version checker. */
    public void stopAll() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        flushStats();
        if (versionChecker != null) versionChecker.cancel();
    }

    private void flushStats() {
        playerStats.flush();
        pairStats.flush();
    }

    // ── Update checks ─────────────────────────────────────────────────────────

    /** Hands the first finished update check to {@code listener}, which tells whether it printed the result. */
    public void onFirstUpdateCheck(Predicate<VersionChecker.UpdateStatus> listener) {
        if (versionChecker != null) versionChecker.setFirstResultListener(listener);
    }

    /** The last check's outcome, or {@link VersionChecker.UpdateStatus#disabled()} when checks are off. */
    public VersionChecker.UpdateStatus getUpdateStatus() {
        return versionChecker != null
                ? versionChecker.getStatus()
                : VersionChecker.UpdateStatus.disabled();
    }

    /** Tells a joining admin about a known update (once per version). */
    public void notifyAdminOfUpdate(Player admin) {
        if (versionChecker != null) versionChecker.notifyAdmin(admin);
    }

    /**
     * Runs a check now (or reuses a fresh result) and passes the outcome to
     * {@code onComplete} on the main thread.
     *
     * @return {@code false} when update checks are disabled
     */
    public boolean checkForUpdatesNow(Consumer<VersionChecker.UpdateStatus> onComplete) {
        if (versionChecker == null) return false;
        versionChecker.checkNow(onComplete);
        return true;
    }

    /** Wall-clock millis of the next scheduled update check, or 0 when none is known. */
    public long getNextUpdateCheckAt() {
        return versionChecker != null ? versionChecker.getNextCheckAt() : 0L;
    }
}
