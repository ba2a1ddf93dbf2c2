/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a handle to a task of the stand-in scheduler (standin.Scheduler). */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; cancelling stops its future runs. */
public class BukkitTask {

    private final int taskId;
    private final Plugin owner;
    private final boolean sync;
    private volatile boolean cancelled;

    public BukkitTask(int taskId, Plugin owner, boolean sync) {
        this.taskId = taskId;
        this.owner = owner;
        this.sync = sync;
    }

    /** The task's id. */
    public int getTaskId() {
        return taskId;
    }

    /** The plugin that scheduled the task. */
    public Plugin getOwner() {
        return owner;
    }

    /** Whether the task runs on the main thread. */
    public boolean isSync() {
        return sync;
    }

    /** Whether the task has been cancelled. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancels the task: it will not run (again). */
    public void cancel() {
        cancelled = true;
    }
}
