/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitRunnable: a Runnable that schedules and cancels itself. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A task that knows its own schedule; it can be scheduled once. */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    /** Runs this on the main thread after {@code delay} ticks, then every {@code period} ticks. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    /** Cancels the scheduled task. */
    public synchronized void cancel() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        task.cancel();
    }
}
