/*
 * Collects work per world and per task type and periodically hands it to worker threads in
 * bounded, rate-limited batches. submit appends to a lazily created queue and registers a
 * per-world flag; the repeating tick, started by initialize, schedules at most one drainWorld per
 * world on that world's queue when the Governor allows async work. drainWorld walks each TaskType
 * in declaration order, and drainQueue takes a RateLimiter permit per task before running it on
 * the CPU executor, returning the permit when the task finishes. All state is static, so
 * initialize must run before submit or tick does anything.
 */
package com.eldato.scheduler;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import com.eldato.governor.Governor;
import com.eldato.monitor.WorldStatsRegistry;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.TaskManager;
import com.eldato.turbo.TurboManager;
import com.eldato.util.SchedulerCompat;

/**
 * Incremental scheduler: per-world, per-type task queues and periodic processing.
 */
public final class BatchManager {
    private BatchManager() {}

    public enum TaskType { CHUNK_GEN, STRUCTURE_GEN, ENTITY_WORK, PHYSICS_WORK }

    /**
     * World name to per-type FIFO queues; both levels are concurrent because submit and the drains
     * run on different threads.
     */
    private static final Map<String, Map<TaskType, Queue<Runnable>>> pendingQueues = new ConcurrentHashMap<>();
    /**
     * True while a drainWorld for that world is queued or running, which prevents piling duplicate
     * drains onto one world queue.
     */
    private static final Map<String, AtomicBoolean> scheduledWorlds = new ConcurrentHashMap<>();

    /**
     * Bounds and current batch size are volatile so setters from any thread are seen by the next
     * drain.
     */
    private static volatile int maxBatchSize = 64;
    private static volatile int minBatchSize = 8;
    private static volatile int batchSize = 32;
    private static volatile int tickInterval = 1;

    private static JavaPlugin plugin;
    private static RateLimiter rateLimiter;
    private static boolean verbose = false;

    /**
     * Reads the polling interval from config, forcing at least 1 tick, and starts the repeating
     * tick after a 1-tick delay.
     */
    public static void initialize(JavaPlugin plugin, RateLimiter rateLimiter, boolean verbose) {
        BatchManager.plugin = plugin;
        BatchManager.rateLimiter = rateLimiter;
        BatchManager.verbose = verbose;
        // polling interval in ticks
        tickInterval = Math.max(1, plugin.getConfig().getInt("batching.async.tick-interval", 1));
        SchedulerCompat.scheduleRepeating(BatchManager.plugin, BatchManager::tick, 1L, tickInterval);
    }

    public static void submit(String world, TaskType type, Runnable task) {
        pendingQueues.computeIfAbsent(world, w -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> new ConcurrentLinkedQueue<>()).offer(task);
        // Registering the flag here is what makes tick willing to schedule a drain for this world.
        scheduledWorlds.computeIfAbsent(world, w -> new AtomicBoolean(false));
        if (verbose) plugin.getLogger().info("[BatchManager] Submitted task to " + type.name() + " in world " + world);
    }

    private static void tick() {
        if (plugin == null || rateLimiter == null) return;
        // Yields the whole tick, so queued work waits until the Governor allows async work again.
        if (!Governor.canRunAsync()) return; // Yield
        for (String world : pendingQueues.keySet()) {
            // skip if world no longer has any fallback (might be unloaded)
            World bworld = TaskManager.findWorldFallback(world);
            // A world that can no longer be resolved has its queues and flag discarded, dropping
            // any tasks still pending in it.
            if (bworld == null) {
                // try cleanup mapping for this world
                removeWorld(world);
                continue;
            }
            AtomicBoolean scheduled = scheduledWorlds.get(world);
            // compareAndSet(false, true) lets only one tick claim the drain; the flag stays set
            // until drainWorld's finally clears it.
            if (scheduled != null && scheduled.compareAndSet(false, true)) {
                // enqueue per-world drain
                TaskManager.enqueueWorld(world, () -> drainWorld(world));
            }
        }
    }

    private static void drainWorld(String world) {
        try {
            Map<TaskType, Queue<Runnable>> queues = pendingQueues.get(world);
            if (queues == null) return;
            for (TaskType type : TaskType.values()) {
                Queue<Runnable> q = queues.get(type);
                drainQueue(world, type, q);
            }
        } finally {
            AtomicBoolean scheduled = scheduledWorlds.get(world);
            if (scheduled != null) scheduled.set(false);
        }
    }

    /**
     * Each call submits at most one batch per type; leftover tasks wait for a later tick.
     */
    private static void drainQueue(String world, TaskType type, Queue<Runnable> queue) {
        if (queue == null || queue.isEmpty()) return;
        int count = 0;
        int batch = batchSize;
        if (TurboManager.isWorldTurbo(world)) {
            double m = TurboManager.batchMultiplierFor(world);
            // Math.max means a turbo multiplier below 1 never shrinks the batch, e.g. batchSize 32
            // with multiplier 1.5 gives 48, with 0.5 it stays 32.
            batch = Math.max(batch, (int) Math.round(batch * m));
        }
        while (count < batch) {
                // Acquire a rate limit permit for this world/task (task identity = type name)
                String taskName = type.name();
                // The permit is taken before polling so a blocked acquire leaves the task in the
                // queue; all tasks of one type share the task key formed from the type's name.
                if (!rateLimiter.tryAcquire(world, taskName)) break;
                Runnable r = queue.poll();
                // The queue emptied between the check and the poll, so the permit just taken is
                // returned at once.
                if (r == null) { rateLimiter.release(world, taskName); break; }
                WorldStatsRegistry.addPendingApply(world, 1);
                TaskManager.submitCpu(() -> {
                    try {
                        r.run();
                    } finally {
                        WorldStatsRegistry.removePendingApply(world, 1);
                        rateLimiter.release(world, taskName);
                    }
                });
            count++;
        }
    }

    /** Cleanup per-world structures. Safe to call on world unload. */
    public static void removeWorld(String world) {
        pendingQueues.remove(world);
        scheduledWorlds.remove(world);
        if (verbose) plugin.getLogger().info("[BatchManager] Cleaned up world: " + world);
    }

    /** Clear all internal state. */
    public static void shutdown() {
        pendingQueues.clear();
        scheduledWorlds.clear();
        if (verbose) plugin.getLogger().info("[BatchManager] Shutdown complete");
    }

    public static int getBatchSize() { return batchSize; }
    /**
     * Clamps to the current bounds, e.g. with bounds 8..64, s=100 becomes 64 and s=0 becomes 8.
     */
    public static void setBatchSize(int s) {
        if (s < 1) s = 1;
        s = Math.max(minBatchSize, s);
        batchSize = Math.min(maxBatchSize, s);
    }
    /**
     * Non-positive arguments leave that bound unchanged, max is raised to at least min, and the
     * current size is pulled inside the new range, e.g. setBatchBounds(16, 10) yields 16..16.
     */
    public static void setBatchBounds(int min, int max) {
        if (min > 0) minBatchSize = min;
        if (max > 0) maxBatchSize = Math.max(minBatchSize, max);
        if (batchSize < minBatchSize) batchSize = minBatchSize;
        if (batchSize > maxBatchSize) batchSize = maxBatchSize;
    }

    /**
     * Exposes the live map, so callers see and can change the real queues.
     */
    public static Map<String, Map<TaskType, Queue<Runnable>>> getQueues() { return pendingQueues; }
}
