/* Stand-in for Paper's scheduler (CraftScheduler): tasks run by tick number. Each tick runs the due sync tasks on
   the main thread, starts the due async tasks on a pool and waits until they have finished. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The stand-in server's {@link BukkitScheduler}; {@link #tick()} is called by {@link StandInServer}. */
public final class Scheduler implements BukkitScheduler {

    /** A scheduled task: due at {@code nextRun}, again every {@code period} ticks when period > 0. */
    private static final class Entry {
        final BukkitTask task;
        final Runnable runnable;
        final long period;
        long nextRun;

        Entry(BukkitTask task, Runnable runnable, long period, long nextRun) {
            this.task = task;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = nextRun;
        }
    }

    private final Logger logger;
    private final ExecutorService pool;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Entry> entries = new ArrayList<>();
    private long currentTick;

    /** A scheduler that logs failing tasks to {@code logger}; async tasks and {@link #async} run on a pool. */
    public Scheduler(Logger logger) {
        this.logger = logger;
        this.pool = Executors.newCachedThreadPool(Thread.ofPlatform().name("Async Task #", 1).daemon().factory());
    }

    // ── BukkitScheduler ───────────────────────────────────────────────────────

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period == 0 ? 1 : period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period == 0 ? 1 : period);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        entries.removeIf(e -> {
            if (e.task.getOwner() != plugin) {
                return false;
            }
            e.task.cancel();
            return true;
        });
    }

    /**
     * Schedules {@code runnable} for tick {@code now + delay} (at the earliest the next tick);
     * {@code period} > 0 repeats it.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, sync);
        entries.add(new Entry(task, runnable, period, currentTick + Math.max(delay, 0)));
        return task;
    }

    // ── Ticks ─────────────────────────────────────────────────────────────────

    /**
     * Advances one tick: runs the due sync tasks here (the main thread), starts the due async tasks
     * on the pool, then waits for those to finish. Tasks scheduled during the tick run in a later tick.
     */
    public void tick() {
        List<Entry> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            entries.removeIf(e -> e.task.isCancelled());
            for (Entry e : entries) {
                if (e.nextRun <= currentTick) {
                    due.add(e);
                }
            }
            due.sort(Comparator.comparingLong((Entry e) -> e.nextRun).thenComparingInt(e -> e.task.getTaskId()));
            for (Entry e : due) {
                if (e.period > 0) {
                    e.nextRun = currentTick + e.period;
                } else {
                    entries.remove(e);
                }
            }
        }
        List<Future<?>> started = new ArrayList<>();
        for (Entry e : due) {
            if (e.task.isCancelled()) {
                continue;
            }
            if (e.task.isSync()) {
                run(e);
            } else {
                started.add(pool.submit(() -> run(e)));
            }
        }
        for (Future<?> future : started) {
            StandInServer.await(future);
        }
    }

    /** Runs {@code work} on the pool (off the main thread) and waits for it; its exception is rethrown. */
    public void async(Runnable work) {
        StandInServer.await(pool.submit(work));
    }

    /** Cancels everything and stops the pool. */
    public synchronized void shutdown() {
        entries.forEach(e -> e.task.cancel());
        entries.clear();
        pool.shutdownNow();
    }

    private void run(Entry e) {
        try {
            e.runnable.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Plugin " + e.task.getOwner().getName()
                    + " generated an exception while executing task " + e.task.getTaskId(), t);
        }
    }
}
