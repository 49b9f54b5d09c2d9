// Stand-in server engine: the scheduler. Sync tasks and timers run on the main thread at 20 ticks a second;
// async tasks run on a thread pool.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> pending = new ConcurrentHashMap<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            pending.remove(id);
        }

        void execute() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable t) {
                String who = owner == null ? "The server" : "Plugin " + owner.getDescription().getFullName();
                server.getLogger().log(Level.WARNING, who + " generated an exception while executing task " + id, t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        // Bukkit rejects a null plug-in and throws IllegalPluginAccessException for a disabled
        // one; this stub accepts null, names such a task "The server" when it fails, and throws
        // IllegalStateException instead.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, body, sync, period);
        // An async task with no delay starts on the pool at once, before the next tick, while
        // CraftScheduler hands it over at its next tick; a repeating one then waits one full
        // period.
        if (!sync && delay <= 0) {
            pool.execute(t::execute);
            if (period <= 0) return t;
            delay = period;
        }
        t.nextRun = server.currentTick() + Math.max(1, delay);
        pending.put(t.id, t);
        return t;
    }

    /** One tick on the main thread: runs the due sync tasks and hands the due async ones to the pool. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        for (Task t : pending.values()) if (t.nextRun <= tick) due.add(t);
        due.sort(Comparator.comparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = tick + t.period; else pending.remove(t.id);
            if (t.sync) t.execute(); else pool.execute(t::execute);
        }
    }

    void shutdown() {
        pending.clear();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(3, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, 0, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, -1, true); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, Math.max(1, period), true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, 0, -1, false); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, -1, false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, Math.max(1, period), false); }

    public void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(pending.values())) if (t.owner == plugin) t.cancel();
    }
}
