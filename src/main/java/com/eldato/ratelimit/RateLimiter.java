/*
 * Caps how many permits may be in flight at once, per world-and-task key, per world and in total,
 * and lowers the per-world cap when the server tick time rises. Callers pair each successful
 * tryAcquire with one release using the same world and task strings. tryAcquire first recomputes
 * the world's limit from TaskManager's MSPT and TurboManager, then reserves one slot on all three
 * counters at once through a compare-and-set loop, undoing partial reservations when another
 * thread interferes. Counters for keys that drop to zero are removed on release or by cleanup.
 */
package com.eldato.ratelimit;

import com.eldato.threading.TaskManager;
import com.eldato.turbo.TurboManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple three-level rate limiter:
 * - Task-level (per world:task)
 * - World-level
 * - Global cap
 *
 * Uses lock-free CAS increments.
 */
public final class RateLimiter {
    /**
     * Serves as both the global cap and the per-task cap, and as the world cap while MSPT is below
     * msptThreshold.
     */
    private final int maxPermits;
    private final double msptTarget;
    private final double msptThreshold;
    private final boolean verbose;

    private final AtomicInteger globalCount = new AtomicInteger(0);
    /**
     * Keyed by "world:task", so the same task name in two worlds is counted separately.
     */
    private final ConcurrentHashMap<String, AtomicInteger> taskCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicInteger> worldCounts = new ConcurrentHashMap<>();
    /**
     * Last computed cap per world; it is rewritten on every tryAcquire, so it always reflects the
     * most recent MSPT reading.
     */
    private final ConcurrentHashMap<String, Integer> worldLimits = new ConcurrentHashMap<>();

    public RateLimiter(int maxPermits, double msptTarget, double msptThreshold, boolean verbose) {
        this.maxPermits = maxPermits;
        this.msptTarget = msptTarget;
        this.msptThreshold = msptThreshold;
        this.verbose = verbose;
    }

    /**
     * Scales the cap down in proportion to how far MSPT exceeds the target once it reaches the
     * threshold, e.g. maxPermits=100, msptTarget=50, msptThreshold=45, MSPT=60 gives
     * (int)(100*50/60)=83; the floor of 1 keeps a world from being locked out entirely.
     */
    private void adjustWorldLimit(String world) {
        double mspt = currentMspt();
        int computed = maxPermits;
        if (mspt >= msptThreshold) {
            computed = Math.max(1, (int) (maxPermits * msptTarget / mspt));
        }

        // A turbo multiplier below 1.0 is treated as 1.0 and the result is capped at maxPermits,
        // so turbo can only restore throughput, e.g. 83*1.5=124.5 rounds to 125 and is clamped to
        // 100.
        if (TurboManager.isWorldTurbo(world)) {
            double mul = TurboManager.limiterMultiplierFor(world);
            computed = Math.max(1, (int) Math.round(computed * Math.max(1.0, mul)));
            computed = Math.min(computed, maxPermits);
        }

        worldLimits.put(world, computed);
        if (verbose) {
            System.out.println("[RateLimiter] Adjusted world limit: " + world + " -> " + computed + " (MSPT=" + mspt + ")");
        }
    }

    private double currentMspt() {
        return TaskManager.getMspt();
    }

    /**
     * The world limit is read once before the loop, so a concurrent recomputation for the same
     * world does not affect this attempt.
     */
    public boolean tryAcquire(String world, String task) {
        adjustWorldLimit(world);
        String key = world + ":" + task;
        AtomicInteger cTask = taskCounts.computeIfAbsent(key, k -> new AtomicInteger(0));
        AtomicInteger cWorld = worldCounts.computeIfAbsent(world, w -> new AtomicInteger(0));
        int limitForWorld = worldLimits.getOrDefault(world, maxPermits);

        while (true) {
            int g = globalCount.get();
            int t = cTask.get();
            int w = cWorld.get();

            // Fails fast without waiting; callers must treat false as "try later".
            if (g >= maxPermits || t >= maxPermits || w >= limitForWorld) {
                if (verbose) {
                    System.out.println("[RateLimiter] Blocked acquire: world=" + world + ", key=" + task + ", global=" + g + "/" + maxPermits + ", task=" + t + "/" + maxPermits + ", world=" + w + "/" + limitForWorld);
                }
                return false;
            }

            // Counters are claimed in the fixed order global, task, world; when a later CAS loses
            // a race, the earlier increments are undone before retrying so no permit leaks.
            if (!globalCount.compareAndSet(g, g + 1)) continue;
            if (!cTask.compareAndSet(t, t + 1)) {
                // rollback global
                globalCount.decrementAndGet();
                continue;
            }
            if (!cWorld.compareAndSet(w, w + 1)) {
                // rollback previous
                cTask.decrementAndGet();
                globalCount.decrementAndGet();
                continue;
            }
            return true;
        }
    }

    /**
     * Must be called once per successful tryAcquire; the global counter is decremented even when
     * the key's counters are already gone. Using remove(key, value) deletes only the exact counter
     * instance read here, so a fresh counter created concurrently by tryAcquire survives.
     */
    public void release(String world, String task) {
        String key = world + ":" + task;
        AtomicInteger cTask = taskCounts.get(key);
        AtomicInteger cWorld = worldCounts.get(world);
        if (cTask != null) {
            int nt = cTask.decrementAndGet();
            if (nt <= 0) taskCounts.remove(key, cTask);
        }
        if (cWorld != null) {
            int nw = cWorld.decrementAndGet();
            if (nw <= 0) worldCounts.remove(world, cWorld);
        }
        // global
        globalCount.decrementAndGet();
    }

    /**
     * Sweeps zero or negative counters left behind if a removal in release lost a race.
     */
    public void cleanup() {
        taskCounts.entrySet().removeIf(e -> e.getValue().get() <= 0);
        worldCounts.entrySet().removeIf(e -> e.getValue().get() <= 0);
    }

    public int getGlobalCount() { return globalCount.get(); }
    public int getTaskCount(String world, String task) {
        AtomicInteger cTask = taskCounts.get(world + ":" + task);
        return cTask != null ? cTask.get() : 0;
    }
    public int getWorldCount(String world) {
        AtomicInteger cWorld = worldCounts.get(world);
        return cWorld != null ? cWorld.get() : 0;
    }
    /**
     * Returns maxPermits for a world that has never been adjusted.
     */
    public int getWorldLimit(String world) { return worldLimits.getOrDefault(world, maxPermits); }
}
