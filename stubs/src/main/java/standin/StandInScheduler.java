// Stand-in host for a Bukkit/Paper server: the task scheduler.
package standin;

import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs sync tasks on the main thread during ticks and async tasks on a cached daemon pool. */
final class StandInScheduler implements BukkitScheduler {
    private final Logger log;
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> sync = new ConcurrentLinkedQueue<>();
    private final Set<Task> async = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn async worker");
        t.setDaemon(true);
        return t;
    });
    /** Number of the last tick started. */
    private volatile long currentTick;

    StandInScheduler(Logger log) { this.log = log; }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long next, long period) {
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Task #" + id + " of " + plugin.getName() + " threw an exception", t);
            }
        }
    }

    /**
     * None of the scheduling methods here checks that the plug-in is enabled. Bukkit's scheduler
     * throws IllegalPluginAccessException for a disabled plug-in, while this one queues the task
     * anyway.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(new Task(plugin, task, currentTick + 1, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(new Task(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    private Task schedule(Task t) {
        sync.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, 0);
        async.add(t);
        pool.execute(() -> {
            try {
                if (!t.isCancelled()) t.run();
            } finally {
                async.remove(t);
            }
        });
        return t;
    }

    /** Runs the sync tasks due at this tick; called on the main thread. */
    void tick(long tick) {
        currentTick = tick;
        for (Iterator<Task> it = sync.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.cancelled) {
                it.remove();
            } else if (t.next <= tick) {
                t.run();
                if (t.period > 0) t.next = tick + t.period;
                else it.remove();
            }
        }
    }

    /** Cancels every task of the plug-in. */
    void cancelTasks(Plugin plugin) {
        for (Task t : sync) if (t.plugin == plugin) t.cancel();
        for (Task t : async) if (t.plugin == plugin) t.cancel();
    }

    /** Cancels everything and stops the async pool. */
    void shutdown() {
        sync.forEach(Task::cancel);
        async.forEach(Task::cancel);
        sync.clear();
        pool.shutdownNow();
    }
}
