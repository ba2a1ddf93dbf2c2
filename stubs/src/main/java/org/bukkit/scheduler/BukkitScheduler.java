/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler (an interface, as bStats calls it through invokeinterface);
   implemented by standin.Scheduler. Delays and periods are in ticks (20 per second). */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the main thread (sync) or on a pool (async), now, later or repeatedly. */
public interface BukkitScheduler {

    /** Runs {@code task} on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs {@code task} off the main thread at the next tick. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs {@code task} on the main thread after {@code delay} ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs {@code task} off the main thread after {@code delay} ticks. */
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    /** Runs {@code task} on the main thread after {@code delay} ticks, then every {@code period} ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs {@code task} off the main thread after {@code delay} ticks, then every {@code period} ticks. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Cancels every task of {@code plugin}. */
    void cancelTasks(Plugin plugin);
}
