/*
 * Base for a per-world queue of runnables that are handed out to the CPU executor in small slices.
 * enqueue appends and refreshes the world's pending-preload metric; each runPending call polls
 * tasks until the queue empties, maxTasksPerRun is reached or the millisecond budget runs out, and
 * submits each one asynchronously. The pending-apply metric is raised before submission and
 * lowered when the task finishes. cancel blocks further enqueues and runs and discards queued
 * work.
 */
package com.eldato.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.java.JavaPlugin;

import com.eldato.monitor.WorldStatsRegistry;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.TaskManager;

/**
 * BatchTask — queued, time-budgeted execution of tasks asynchronously.
 */
public abstract class BatchTask {
    protected final JavaPlugin plugin;
    protected final RateLimiter rateLimiter;
    protected final String worldName;
    protected final boolean debugLogging;
    /**
     * Shared between enqueuing threads, runPending and the executor tasks, which read its size for
     * metrics.
     */
    protected final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    protected int maxTasksPerRun = 100;
    /**
     * A budget of 1 ms means at least one task is submitted per call, since the elapsed time is
     * checked only after a submission.
     */
    protected int timeBudgetMs = 1;

    public BatchTask(JavaPlugin plugin, RateLimiter rateLimiter, String worldName, boolean debugLogging) {
        this.plugin = plugin;
        this.rateLimiter = rateLimiter;
        this.worldName = worldName;
        this.debugLogging = debugLogging;
    }

    /** Add a task to the queue to be executed asynchronously. */
    public void enqueue(Runnable task) {
        // Tasks offered after cancel are silently dropped.
        if (cancelled.get()) return;
        queue.offer(task);
        // update world pending preload metric
        WorldStatsRegistry.setPendingPreload(worldName, getPendingCount());
    }

    /** Cancel further processing of this batch. */
    public void cancel() {
        cancelled.set(true);
        // Tasks already submitted to the executor are not stopped; only queued ones are discarded.
        queue.clear();
    }

    /** Process a single batch according to the time budget. */
    public void runPending() {
        if (cancelled.get()) return;

        int processed = 0;
        // Millisecond clock resolution makes the budget coarse: elapsed time reads 0 until the
        // clock ticks over.
        long start = System.currentTimeMillis();

        while (!queue.isEmpty() && processed < maxTasksPerRun) {
            if (cancelled.get()) break;
            Runnable task = queue.poll();
                if (task == null) continue;
            WorldStatsRegistry.addPendingApply(worldName, 1);
            // Execute the task asynchronously on CPU executor
            TaskManager.submitCpu(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    if (debugLogging) plugin.getLogger().warning("BatchTask execution failed: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // update metrics
                    WorldStatsRegistry.setPendingPreload(worldName, getPendingCount());
                    WorldStatsRegistry.removePendingApply(worldName, 1);
                }
            });
            processed++;
            if (System.currentTimeMillis() - start >= timeBudgetMs) break;
        }

        if (debugLogging) plugin.getLogger().info("[EldaTo] BatchTask processed " + processed + " tasks for world " + worldName);
    }

    /** Current pending task count. */
    public int getPendingCount() { return queue.size(); }

    /**
     * Both setters clamp to at least 1 so runPending always makes progress.
     */
    public void setMaxTasksPerRun(int max) { this.maxTasksPerRun = Math.max(1, max); }
    public void setTimeBudgetMs(int ms) { this.timeBudgetMs = Math.max(1, ms); }

    /** Implemented by subclasses to handle batch completion. */
    public abstract void onBatchComplete();
}
