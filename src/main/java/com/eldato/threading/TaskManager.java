package com.eldato.threading;

import com.eldato.edition.EditionResolver;
import com.eldato.governor.Governor;
import com.eldato.math.EntityTask;
import com.eldato.math.FastVec3;
import com.eldato.metrics.MetricsLogger;
import com.eldato.monitor.WorldStatsRegistry;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.scheduler.BatchManager;
import com.eldato.scheduler.BatchTask;
import com.eldato.util.SchedulerCompat;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Core scheduler and runtime metrics engine powering EldaTo.
 *
 * <p>This class is responsible for:
 * <ul>
 *   <li>Managing CPU, IO, Efficiency, and Virtual thread pools</li>
 *   <li>Queueing and draining tasks using an adaptive tick-budget model</li>
 *   <li>Tracking MSPT (measured + normalized)</li>
 *   <li>Exposing pool and queue metrics</li>
 *   <li>Providing throttle/caching/world-specific task queues</li>
 * </ul>
 */
public final class TaskManager {

    /* ======================================================================
     *  THREAD POOL DEFINITIONS
     * ====================================================================== */

    /** CPU-heavy worker pool. */
    private static ThreadPoolExecutor cpuExecutor;
    /** IO pool (file/network/db). */
    private static ThreadPoolExecutor ioExecutor;
    /** Low-priority efficiency pool (runs when headroom allows). */
    private static ThreadPoolExecutor efficiencyExecutor;
    /** Virtual-thread executor (experimental). */
    private static ExecutorService virtualExecutor;

    /** Lock object used for executor modification. */
    private static final Object lock = new Object();

    /* ======================================================================
     * TASK QUEUES
     * ====================================================================== */

    /** Tasks assigned to the shared “global” queue. */
    private static final Queue<Runnable> globalQueue = new ConcurrentLinkedQueue<>();

    /** Per-player task queues. */
    private static final ConcurrentHashMap<UUID, Queue<Runnable>> playerQueues = new ConcurrentHashMap<>();

    /** Time each player last produced a task. */
    private static final ConcurrentHashMap<UUID, Long> lastActiveTimes = new ConcurrentHashMap<>();

    /** Round-robin order for player queues. */
    private static final ConcurrentLinkedQueue<UUID> activeOrder = new ConcurrentLinkedQueue<>();

    /** Player IDs currently present in the round-robin order. */
    private static final Set<UUID> activeSet = ConcurrentHashMap.newKeySet();

    /** Counter used for periodic cleanup. */
    private static long tickCounter = 0;

    /** Tasks defer-queue executed at low priority. */
    private static final Queue<Runnable> deferredQueue = new ConcurrentLinkedQueue<>();

    /** Number of tasks waiting in player queues. */
    private static final AtomicInteger pendingCount = new AtomicInteger(0);

    /* ======================================================================
     * BUDGET / TPS MODEL CONFIGURATION
     * ====================================================================== */

    /** Max time TaskManager may spend draining tasks per tick. */
    private static volatile int tickBudgetMillis = 1;

    /** Cap on tasks executed per tick. */
    private static volatile int playerBudget = 50;

    /** Fraction of the per-tick budget available to player and global queues. */
    private static volatile double loadFactor = 0.7;

    /** Baseline TPS assumed when the server does not report one. */
    private static final double defaultTps = 20.0;

    private static final double fallbackTps = 30.0;

    /** Flag indicating plugin initialization has occurred. */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /** Start timestamp for MSPT smoothing and startup gating. */
    private static volatile long startTime = 0;

    /** Whether debugging logs should be printed. */
    private static boolean debugEnabled = false;

    /** Whether Folia runtime behaviours are active. */
    private static boolean foliaEnabled = false;

    /** Optional rate limiter to throttle submissions. */
    private static RateLimiter rateLimiter;

    /* ======================================================================
     * CACHING / COLD QUEUE MANAGEMENT
     * ====================================================================== */

    /** Arbitrary key-value cache across the plugin lifetime. */
    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /** Per-world cache segments. */
    private static final Map<String, Map<String, CacheEntry>> worldCaches = new ConcurrentHashMap<>();

    /** Default TTL for new cache entries. */
    private static volatile long cacheTtl = TimeUnit.MINUTES.toMillis(5);

    /** TTL extension applied when a world cache entry is read. */
    private static volatile long worldCacheTtl = TimeUnit.MINUTES.toMillis(10);

    /** TTL extension applied when a global cache entry is read. */
    private static volatile long cacheRefreshMillis = TimeUnit.MINUTES.toMillis(6);

    /** Internal cold-queue tag for rate limiting. */
    private static final String coldCacheKey = "COLD_CACHE";

    /** Queue for non-critical background tasks executed only under headroom. */
    private static final ConcurrentLinkedQueue<Runnable> coldQueue = new ConcurrentLinkedQueue<>();

    /** Maximum number of queued cold tasks. */
    private static volatile int coldQueueLimit = 50_000;

    /* ======================================================================
     * WORLD TASK QUEUES
     * ====================================================================== */

    /** Worlds the TaskManager is allowed to process. */
    private static final Set<String> trackedWorlds = ConcurrentHashMap.newKeySet();

    /** Deferred queues per-world. */
    private static final Map<String, Queue<Runnable>> worldQueues = new ConcurrentHashMap<>();

    /* ======================================================================
     * MSPT SMOOTHING AND BOUNDS
     * ====================================================================== */

    /** Duration after startup during which MSPT readings are clamped. */
    private static volatile int msptWindowSeconds = 0;

    /** Upper clamp for measured MSPT during the initial window. */
    private static volatile double clampLimit = 55.0;

    /** Hard limit set through {@link #configureMspt(int, double, double)}. */
    private static volatile double warnLimit = 65.0;

    /** Cached MSPT + timestamp for reuse. */
    private static volatile double cachedMspt = -1.0;
    private static volatile long cachedMsptTime = 0;

    /** Last known sane MSPT value (used when readings glitch). */
    private static volatile double lastKnownMspt = 1.0;
    private static volatile long lastKnownMsptTime = 0;

    /* ======================================================================
     * INITIALIZATION
     * ====================================================================== */

    /**
     * Initialize TaskManager and create executors.
     *
     * @param cpu      CPU worker count
     * @param io       IO worker count
     * @param debug    Whether to enable debug logging
     * @param efficiency     Whether to create the efficiency pool
     * @param efficiencySize Efficiency pool worker count
     * @param folia    Whether Folia runtime is active
     * @param limiter  Optional rate limiter instance
     */
    public static void initialize(
            int cpu, int io,
            boolean debug,
            boolean efficiency, int efficiencySize,
            boolean folia,
            RateLimiter limiter
    ) {
        // Only the first call configures anything; later calls return without applying their
        // arguments. After shutdown() the flag is false again, so initialize can run again and
        // build new executors.
        if (!running.compareAndSet(false, true)) return;

        startTime = System.currentTimeMillis();
        debugEnabled = debug;
        foliaEnabled = folia;
        rateLimiter = limiter;

        cpuExecutor = createPool("EldaTo-CPU", cpu);
        ioExecutor  = createPool("EldaTo-IO", io);

        if (efficiency) {
            efficiencyExecutor = createPool("EldaTo-Efficiency", efficiencySize);
        }

        // Virtual executor: one virtual thread per task
        virtualExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("EldaTo-Virtual-", 0).factory()
        );

        if (debugEnabled) {
            System.out.println("[EldaTo] TaskManager initialized:");
            System.out.println(" CPU=" + cpu +
                    " IO=" + io +
                    (efficiency ? " Efficiency=" + efficiencySize : "") +
                    " Folia=" + folia +
                    " Virtual=enabled" +
                    (rateLimiter != null ? " RateLimiter=enabled" : ""));
        }
    }

    /**
     * Build a named thread pool for the requested purpose.
     *
     * @param name Thread name
     * @param size Worker count
     * @return Thread pool executor
     */
    private static ThreadPoolExecutor createPool(String name, int size) {
        // Every thread in one pool gets the same name. Daemon threads do not keep the JVM alive.
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };

        // Fixed size with an unbounded work queue, so AbortPolicy can only fire after shutdown.
        // Submitting then throws RejectedExecutionException. A size below 1 makes this constructor
        // throw IllegalArgumentException.
        return new ThreadPoolExecutor(
                size, size,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                factory,
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /* ======================================================================
     * PUBLIC SUBMISSION API
     * ====================================================================== */

    /**
     * Submit a CPU-bound task immediately.
     *
     * @param task Task to execute
     */
    public static void submitCpu(Runnable task) {
        // Requires initialize() to have run first, because the executor field is null until then.
        cpuExecutor.submit(wrapWithHooks(task, MetricsLogger::onCpuTaskComplete));
    }

    /**
     * Submit IO work immediately.
     *
     * @param task Task to execute asynchronously
     */
    public static void submitIo(Runnable task) {
        ioExecutor.submit(wrapWithHooks(task, MetricsLogger::onIoTaskComplete));
    }

    /**
     * Submit low-priority efficiency work.
     *
     * <p>If the governor reports headroom, the task runs on the efficiency pool.
     * Otherwise, work is deferred to the cold queue, or to the CPU pool when the
     * cold queue is full.</p>
     *
     * @param task Runnable to execute
     */
    public static void submitEfficiency(Runnable task) {
        if (task == null) return;

        if (efficiencyExecutor == null) {
            submitCpu(task);
            return;
        }

        try {
            // A governor failure falls through to the cold queue, the same as having no headroom.
            // Tasks submitted directly here skip the efficiency metrics hook; only tasks drained
            // from the cold queue get it.
            if (Governor.isHeadroomAvailable()) {
                efficiencyExecutor.submit(task);
                return;
            }
        } catch (Throwable ignored) {}

        // The size check and the offer are separate steps, so concurrent callers can push the
        // queue slightly past the limit. ConcurrentLinkedQueue.size() walks the whole queue.
        if (coldQueue.size() < coldQueueLimit) {
            coldQueue.offer(task);
        } else {
            submitCpu(task);
        }
    }

    /**
     * Attempt to enqueue a cold-cache job.
     *
     * <p>Cold jobs are background-only. Nothing is queued if the governor disallows
     * cold work, there is no efficiency pool, or the cold queue is full. A queued job
     * is queued again if the rate limiter denies it.</p>
     *
     * @param worldName Rate-limit key (defaults to GLOBAL)
     * @param task      Task payload
     * @return true if queued successfully, false otherwise
     */
    public static boolean offerColdTask(String worldName, Runnable task) {
        if (task == null) return false;
        if (worldName == null || worldName.isEmpty()) worldName = "GLOBAL";

        boolean allow;
        try {
            allow = Governor.isColdCacheAllowed();
        } catch (Throwable ignored) {
            return false;
        }

        if (!allow) return false;
        if (efficiencyExecutor == null) return false;
        if (coldQueue.size() >= coldQueueLimit) return false;

        final String w = worldName;

        // The rate limiter is consulted when the job runs, not when it is queued. A denied job is
        // queued again, as this method has already returned true for it.
        coldQueue.offer(() -> {
            boolean acquired = false;
            try {
                if (rateLimiter != null) {
                    acquired = rateLimiter.tryAcquire(w, coldCacheKey);
                    if (!acquired) { offerColdTask(w, task); return; }
                }
                task.run();
            } catch (Throwable ignored) {
            } finally {
                try {
                    // Release only a permit this run actually acquired; a denied or limiter-less
                    // run must not release one.
                    if (acquired && rateLimiter != null) {
                        rateLimiter.release(w, coldCacheKey);
                    }
                } catch (Throwable ignored) {}
            }
        });

        return true;
    }

    /**
     * Submit a task to EldaTo Virtual Threads.
     *
     * @param task Task to run asynchronously
     */
    public static void submitVirtual(Runnable task) {
        Runnable wrapped = () -> {
            MetricsLogger.onVirtualTaskStart();
            try {
                // The entity check runs on the virtual thread at execution time. A skipped task
                // still calls the start and complete metrics as a pair, because the return happens
                // inside the try.
                if (task instanceof EntityTask et && !et.shouldProcess()) return;
                wrapWithHooks(task, () -> {
                }).run();

            } finally {
                MetricsLogger.onVirtualTaskComplete();
            }
        };

        virtualExecutor.submit(wrapped);
    }

    /** Default submission path (alias for CPU). */
    public static void submitDefault(Runnable task) { submitCpu(task); }

    /**
     * Wrap a task with standard logging + completion hooks.
     *
     * @param task       Original task
     * @param onComplete Completion callback
     * @return Wrapped task
     */
    private static Runnable wrapWithHooks(Runnable task, Runnable onComplete) {
        // Failures are printed and swallowed, so a Future returned by submit() never reports them.
        // The completion hook runs whether the task succeeds or throws.
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                onComplete.run();
            }
        };
    }
    /** Fallback submission (alias for CPU). */
    public static void submitFallback(Runnable task) { submitCpu(task); }

    /** Automatic submission mode (alias for Efficiency). */
    public static void submitAuto(Runnable task) { submitEfficiency(task); }

    /**
     * Run a global task for the given plugin.
     *
     * @param plugin Owning plugin
     * @param task   Task to run
     */
    public static void runForPlugin(JavaPlugin plugin, Runnable task) {
        SchedulerCompat.runGlobal(plugin, task);
    }

    /* ======================================================================
     * GLOBAL / PLAYER / WORLD QUEUE MANAGEMENT
     * ====================================================================== */

    /**
     * Add a task to the shared global queue drained by the tick loop.
     *
     * @param task Task to enqueue
     */
    public static void enqueueGlobal(Runnable task) {
        if (task == null) return;

        try {
            int limit = EditionResolver.getLimits().timeBudget;
            // A limit of 0 or less means unbounded. When the queue is full the task is dropped
            // without notice, and a resolver failure lets the task through.
            if (limit > 0 && globalQueue.size() >= limit) return;
        } catch (Throwable ignored) {}

        globalQueue.offer(task);
    }

    /**
     * Queue a task dedicated to a specific player.
     *
     * @param id   Player-unique ID
     * @param task Task to run during tick
     */
    public static void enqueuePlayer(UUID id, Runnable task) {
        if (id == null || task == null) return;

        // The offer runs inside compute, so the tick cannot remove the queue between the lookup and
        // the offer.
        playerQueues.compute(id, (k, q) -> {
            if (q == null) q = new ConcurrentLinkedQueue<>();
            q.offer(task);
            return q;
        });
        // This counter covers player queues only and must be lowered whenever a player task runs
        // or is discarded.
        pendingCount.incrementAndGet();
        lastActiveTimes.put(id, System.currentTimeMillis());

        // The set keeps each ID in the round-robin order at most once, however many tasks that
        // player queues.
        if (activeSet.add(id)) activeOrder.offer(id);
    }

    /**
     * Queue either a player task or fallback global task based on key type.
     *
     * @param key  Key or UUID string
     * @param task Task to enqueue
     */
    public static void enqueueByKey(String key, Runnable task) {
        if (task == null) return;

        if (key != null) {
            try {
                // Any key that UUID.fromString rejects goes to the global queue instead.
                enqueuePlayer(UUID.fromString(key), task);
                return;
            } catch (IllegalArgumentException ignored) {}
        }
        enqueueGlobal(task);
    }

    /**
     * Queue a deferred low-priority task (executes only when under-budget).
     *
     * @param task Task to defer
     */
    public static void enqueueDeferred(Runnable task) {
        if (task != null) deferredQueue.offer(task);
    }

    /** Alias for {@link #enqueueDeferred(Runnable)}. */
    public static void deferTask(Runnable task) { enqueueDeferred(task); }

    /* ======================================================================
     * MAIN TICK — EXECUTES BUDGETED WORK
     * ====================================================================== */

    /**
     * Run EldaTo’s internal budget-limited tick loop.
     *
     * <p>This method performs player-queue servicing, global queue draining, and
     * deferred task execution within a time budget.</p>
     */
    public static void tick() {
        // Pruning runs on every 200th call. The counter is a plain long, so tick() is expected to
        // be called from one thread.
        if (++tickCounter % 200 == 0) pruneOfflinePlayers();
        trackedWorlds.forEach(TaskManager::flushWorld);

        long start = System.currentTimeMillis();
        int done = 0;

        int budget = playerBudget;
        // Player and global stages share the load-factor share of the task cap; deferred and
        // leftover work run up to the full cap. With the defaults, round(50 * 0.7) = 35 tasks go
        // to stages 1 and 2, leaving at least 15 for stages 3 and 4.
        int limit = (int) Math.round(budget * clamp01(loadFactor));

        // --- Stage 1: Player tasks ---
        while (done < limit) {
            UUID id = activeOrder.poll();
            if (id == null) break;

            Queue<Runnable> q = playerQueues.get(id);
            // An ID whose queue was already pruned can still sit in the order queue. It is dropped
            // here without counting toward the cap.
            if (q == null) { activeSet.remove(id); continue; }

            Runnable t = q.poll();
            if (t != null) {
                try { t.run(); } catch (Throwable th) { th.printStackTrace(); }
                pendingCount.decrementAndGet();
                done++;
            }

            // Round-robin: a player with tasks left goes back to the tail, so each player gets at
            // most one task per pass through the order. An empty queue is removed only while it is
            // still empty, and the player is put back in the order if a task came in meanwhile.
            if (!q.isEmpty()) activeOrder.offer(id);
            else {
                activeSet.remove(id);
                if (playerQueues.computeIfPresent(id, (k, v) -> v.isEmpty() ? null : v) != null && activeSet.add(id)) activeOrder.offer(id);
            }

            // The time budget is checked only after a task has run, so one slow task can
            // overrun it. With a budget of 0 the check always passes, so exactly one task runs
            // per call. An early return here also skips every later stage, including the
            // cold-queue hand-off.
            if (t != null && System.currentTimeMillis() - start >= tickBudgetMillis) return;
        }

        // --- Stage 2: Global tasks ---
        while (done < limit) {
            Runnable t = globalQueue.poll();
            if (t == null) break;

            try { t.run(); } catch (Throwable th) { th.printStackTrace(); }
            done++;

            if (System.currentTimeMillis() - start >= tickBudgetMillis) return;
        }

        // --- Stage 3: Deferred tasks ---
        while (done < budget) {
            Runnable t = deferredQueue.poll();
            if (t == null) break;

            try { t.run(); } catch (Throwable th) { th.printStackTrace(); }
            done++;

            if (System.currentTimeMillis() - start >= tickBudgetMillis) return;
        }

        // --- Stage 4: Remaining budget, player queues first, then global tasks ---
        while (done < budget) {
            UUID id = activeOrder.poll();
            if (id != null) {
                Queue<Runnable> q = playerQueues.get(id);
                // The continue does not advance the counter, so the loop still ends once the order
                // queue runs dry and the global queue is empty.
                if (q == null) { activeSet.remove(id); continue; }

                Runnable t = q.poll();
                if (t != null) {
                    try { t.run(); } catch (Throwable th) { th.printStackTrace(); }
                    pendingCount.decrementAndGet();
                    done++;
                }

                if (!q.isEmpty()) activeOrder.offer(id);
                else {
                    activeSet.remove(id);
                    if (playerQueues.computeIfPresent(id, (k, v) -> v.isEmpty() ? null : v) != null && activeSet.add(id)) activeOrder.offer(id);
                }

                if (t != null && System.currentTimeMillis() - start >= tickBudgetMillis) return;
                continue;
            }

            Runnable t = globalQueue.poll();
            if (t == null) break;

            try { t.run(); } catch (Throwable th) { th.printStackTrace(); }
            done++;

            if (System.currentTimeMillis() - start >= tickBudgetMillis) return;
        }

        // --- Stage 5: Hand queued cold tasks to the efficiency pool ---
        drainColdQueue();
    }

    /** Submit up to 64 cold-queue tasks to the efficiency pool if governor headroom allows. */
    private static void drainColdQueue() {
        if (efficiencyExecutor == null) return;

        try {
            if (!Governor.isHeadroomAvailable()) return;
        } catch (Throwable ignored) {
            return;
        }

        // At most 64 cold tasks are handed over per tick.
        int max = 64;
        for (int i = 0; i < max; i++) {
            Runnable t = coldQueue.poll();
            if (t == null) break;
            efficiencyExecutor.submit(wrapWithHooks(t, MetricsLogger::onEffTaskComplete));
        }
    }

    /* ======================================================================
     * PERFORMANCE CONTROL API
     * ====================================================================== */

    /**
     * Set how many queued tasks may be executed per tick.
     *
     * @param size Budget size (1–20000)
     */
    public static void setPlayerBudget(int size) {
        // Clamped to 1–20,000, so 0 becomes 1.
        if (size < 1) size = 1;
        if (size > 20000) size = 20000;
        playerBudget = size;
    }

    /** @return total pending tasks across player, global and deferred queues */
    public static int pendingTasks() {
        // Counts player, global and deferred queues only; world and cold queues are not included.
        return pendingCount.get() + globalQueue.size() + deferredQueue.size();
    }

    /** @return number of active player queues */
    public static int playerQueueCount() {
        return playerQueues.size();
    }

    /**
     * Snapshot of current player queues (debug insight), largest first.
     *
     * @param max Maximum entries to return
     */
    public static List<QueueSnapshot> snapshotPlayerQueues(int max) {
        // A max below 1 is treated as 1.
        int limit = Math.max(1, max);
        long now = System.currentTimeMillis();
        List<QueueSnapshot> out = new ArrayList<>();

        for (Map.Entry<UUID, Queue<Runnable>> entry : playerQueues.entrySet()) {
            UUID id = entry.getKey();
            Queue<Runnable> q = entry.getValue();
            int size = q == null ? 0 : q.size();

            long last = lastActiveTimes.getOrDefault(id, 0L);
            // Time since the player's last enqueue, or -1 if none is recorded; this is not the age
            // of the oldest task.
            long wait = last <= 0 ? -1 : Math.max(0, now - last);

            OfflinePlayer off = Bukkit.getOfflinePlayer(id);
            String name = off != null && off.getName() != null ? off.getName() : id.toString();
            boolean online = off != null && off.isOnline();

            out.add(new QueueSnapshot(id, name, online, size, wait));
        }

        // Largest queue first.
        out.sort((a, b) -> Integer.compare(b.queueSize(), a.queueSize()));

        if (out.size() > limit) return out.subList(0, limit);
        return out;
    }

    /**
     * Set the load factor (clamped to 0.0–1.0).
     *
     * @param f Load factor
     */
    public static void setLoadFactor(double f) { loadFactor = clamp01(f); }

    /**
     * Update the millisecond budget available per tick.
     *
     * @param ms Budget value
     */
    public static void setTickBudget(int ms) { tickBudgetMillis = Math.max(0, ms); }

    /**
     * Remove queues for disconnected/inactive players.
     * Called periodically by the tick loop.
     */
    private static void pruneOfflinePlayers() {
        long now = System.currentTimeMillis();

        // Iterates over a copy of the keys so that removals below act on a fixed set.
        for (UUID id : new ArrayList<>(playerQueues.keySet())) {
            OfflinePlayer off;
            // If the lookup fails, the player is skipped until the next prune.
            try { off = Bukkit.getOfflinePlayer(id); }
            catch (Throwable ignored) { continue; }

            // Online players are never pruned, however long they have been idle.
            if (off != null && off.isOnline()) continue;

            Queue<Runnable> q = playerQueues.get(id);
            long last = lastActiveTimes.getOrDefault(id, 0L);
            // With no recorded activity the player counts as idle forever, so the queue is removed
            // on this pass.
            long idle = last <= 0 ? Long.MAX_VALUE : now - last;

            if (q == null) {
                playerQueues.remove(id);
                lastActiveTimes.remove(id);
                activeSet.remove(id);
                continue;
            }

            // An empty queue is dropped after 60 s offline. A non-empty one is kept until 300 s,
            // then its tasks are discarded without running.
            if (q.isEmpty() && idle >= 60_000) {
                playerQueues.remove(id);
                lastActiveTimes.remove(id);
                activeSet.remove(id);
                continue;
            }

            if (idle >= 300_000) {
                int sz = q.size();
                q.clear();
                // Discarded tasks must come off the pending counter, since they will never reach
                // the tick loop's decrement.
                pendingCount.addAndGet(-sz);
                playerQueues.remove(id);
                lastActiveTimes.remove(id);
                activeSet.remove(id);
            }
        }
    }

    /** Clamp a double into the range [0, 1]. */
    private static double clamp01(double d) {
        // NaN or infinite becomes 0. A load factor of 0 gives stages 1 and 2 no share, while stage
        // 4 still serves players and global tasks.
        if (!Double.isFinite(d)) return 0.0;
        return Math.max(0.0, Math.min(1.0, d));
    }

    /* ======================================================================
     * CACHE MANAGEMENT
     * ====================================================================== */

    /**
     * Store an entry in the global cache.
     *
     * @param key   Cache key
     * @param value Value object
     */
    public static void putCache(String key, Object value) {
        // A null key throws from ConcurrentHashMap. A stored null value is allowed, so getCache
        // cannot tell it apart from a missing key.
        cache.put(key, new CacheEntry(value, cacheTtl));
    }

    /**
     * Retrieve a global cache entry (or null if missing/expired).
     *
     * @param key Cache key
     * @return Stored value or null
     */
    public static Object getCache(String key) {
        CacheEntry e = cache.get(key);
        if (e == null) return null;
        // Two-argument remove deletes only this exact entry, so a value put concurrently under the
        // same key survives.
        if (e.isExpired()) { cache.remove(key, e); return null; }

        // A read restarts the idle clock and can only raise the TTL. An entry stored with 5 min
        // becomes 6 min after its first read, and it expires after that long without reads.
        e.refresh(cacheRefreshMillis);
        return e.value;
    }

    /**
     * Store a value inside a per-world cache.
     */
    public static void putWorldCache(String world, String key, Object value) {
        worldCaches
                .computeIfAbsent(world, w -> new ConcurrentHashMap<>())
                .put(key, new CacheEntry(value, cacheTtl));
    }

    /**
     * Retrieve a value from a world-specific cache.
     */
    public static Object getWorldCache(String world, String key) {
        Map<String, CacheEntry> m = worldCaches.get(world);
        if (m == null) return null;

        CacheEntry e = m.get(key);
        if (e == null) return null;
        if (e.isExpired()) { m.remove(key, e); return null; }

        e.refresh(worldCacheTtl);
        return e.value;
    }

    /**
     * Configure TTL values and the cold queue limit.
     *
     * @param ttl        TTL for new cache entries
     * @param worldTtl   TTL extension on world cache reads
     * @param refresh    TTL extension on global cache reads
     * @param coldLimit  Maximum entries in cold queue
     */
    public static void configureCaches(long ttl, long worldTtl, long refresh, int coldLimit) {
        // Out-of-range values are ignored and the previous setting is kept. The bounds are
        // exclusive: ttl must be over 1000 ms and under 6 h.
        if (ttl > 1000 && ttl < TimeUnit.HOURS.toMillis(6)) cacheTtl = ttl;
        if (worldTtl > 1000 && worldTtl < TimeUnit.HOURS.toMillis(12)) worldCacheTtl = worldTtl;
        if (refresh > 1000 && refresh < TimeUnit.HOURS.toMillis(12)) cacheRefreshMillis = refresh;

        // Zero or negative is ignored. Other values are clamped to 1,000–250,000, so 500 becomes
        // 1,000.
        if (coldLimit > 0) coldQueueLimit = Math.max(1_000, Math.min(250_000, coldLimit));
    }

    /**
     * A simple time-aware cache wrapper.
     *
     * @param value      Stored value
     * @param ttlMillis  Time-to-live in milliseconds
     */
    private static final class CacheEntry {
        final Object value;
        /**
         * Wall-clock time, so a system clock jump shifts every expiry.
         */
        final long createdAt = Instant.now().toEpochMilli();
        volatile long lastAccessAt;
        volatile long ttlMillis;

        /** Create a new cache entry with an expiration window. */
        CacheEntry(Object value, long ttlMillis) {
            this.lastAccessAt = this.createdAt;
            this.value = value;
            // Every entry lives at least 1 second, even when configured lower.
            this.ttlMillis = Math.max(1000, ttlMillis);
        }

        boolean isExpired() {
            return (System.currentTimeMillis() - lastAccessAt) > ttlMillis;
        }

        void refresh(long newTtl) {
            lastAccessAt = System.currentTimeMillis();
            // The TTL is never lowered and never raised past 12 hours.
            if (newTtl > ttlMillis) ttlMillis = Math.min(newTtl, TimeUnit.HOURS.toMillis(12));
        }
    }

    /* ======================================================================
     * WORLD TRACKING API
     * ====================================================================== */

    /**
     * Register a new world for EldaTo task processing.
     *
     * @param w World ID/name
     */
    public static void registerWorld(String w) {
        // The world must be registered before enqueueWorld accepts tasks for it.
        trackedWorlds.add(w);
        worldQueues.putIfAbsent(w, new ConcurrentLinkedQueue<>());
    }

    /**
     * Queue a world-specific task (respecting global rate limit if configured).
     *
     * @param name World name (must be registered)
     * @param task Task to enqueue
     */
    public static void enqueueWorld(String name, Runnable task) {
        // Tasks for unregistered worlds are dropped silently.
        if (!trackedWorlds.contains(name)) return;

        if (rateLimiter != null) {
            // The permit is taken at enqueue and held until the wrapped task finishes running. A
            // denied task is retried from the deferred queue, as callers wait on it to run.
            if (!rateLimiter.tryAcquire("WORLD_TASK", "GLOBAL")) { enqueueDeferred(() -> enqueueWorld(name, task)); return; }

            Runnable wrapped = () -> {
                try { task.run(); }
                finally { rateLimiter.release("WORLD_TASK", "GLOBAL"); }
            };

            // computeIfAbsent recreates the queue if it was removed between the tracking check and
            // this offer.
            worldQueues.computeIfAbsent(name, k -> new ConcurrentLinkedQueue<>()).offer(wrapped);
            return;
        }

        worldQueues.computeIfAbsent(name, k -> new ConcurrentLinkedQueue<>()).offer(task);
    }

    /** Submit all tasks pending for a world to the CPU pool. */
    public static void flushWorld(String w) {
        Queue<Runnable> q = worldQueues.get(w);
        if (q == null) return;

        Runnable r;
        while ((r = q.poll()) != null) submitCpu(r);
    }

    /** Remove a world, its cache, and its queue. */
    public static void cleanWorld(String w) {
        trackedWorlds.remove(w);
        Queue<Runnable> q = worldQueues.remove(w);
        // A dropped task never runs, so the permit enqueueWorld took for it is released here.
        if (q != null) {
            while (q.poll() != null) {
                if (rateLimiter != null) rateLimiter.release("WORLD_TASK", "GLOBAL");
            }
        }

        // Global keys prefixed with the world name and a colon are removed, and so are the keys
        // with that prefix in every other world's map. The world's own map goes whole.
        cache.keySet().removeIf(k -> k.startsWith(w + ":"));
        worldCaches.remove(w);
        worldCaches.values().forEach(m -> m.keySet().removeIf(k -> k.startsWith(w + ":")));
        WorldStatsRegistry.remove(w);

        if (debugEnabled) System.out.println("[EldaTo] World cleaned: " + w);
    }

    /** Folia-aware world resolver. */
    public static World findWorldFolia(String name) {
        World w = Bukkit.getWorld(name);
        if (w == null && foliaEnabled) {
            try { w = Bukkit.getServer().getWorld(name); } catch (Exception ignored) {}
        }
        return w;
    }

    /** Resolve a world by name, retrying through the server instance. */
    public static World findWorldFallback(String name) {
        World w = Bukkit.getWorld(name);
        if (w == null) {
            try { w = Bukkit.getServer().getWorld(name); } catch (Exception ignored) {}
        }
        return w;
    }

    /** @return number of pending tasks in a world queue */
    public static int worldQueueSize(String world) {
        Queue<Runnable> q = worldQueues.get(world);
        return q != null ? q.size() : 0;
    }

    /** Evict expired cache entries. */
    public static void pruneCaches() {
        cache.entrySet().removeIf(e -> e.getValue().isExpired());
        worldCaches.values().forEach(m -> m.entrySet().removeIf(e -> e.getValue().isExpired()));
    }

    /* ======================================================================
     * SHUTDOWN
     * ====================================================================== */

    /** Shutdown executors and release resources. */
    public static void shutdown() {
        // Runs once per initialize. shutdownNow interrupts running work and discards queued
        // executor work. Player, deferred and cold queues are not cleared here.
        if (!running.compareAndSet(true, false)) return;

        cpuExecutor.shutdownNow();
        ioExecutor.shutdownNow();

        if (efficiencyExecutor != null) efficiencyExecutor.shutdownNow();
        if (virtualExecutor != null) virtualExecutor.shutdownNow();

        cache.clear();
        worldCaches.clear();
        globalQueue.clear();
        worldQueues.clear();
        trackedWorlds.clear();

        if (debugEnabled) System.out.println("[EldaTo] TaskManager shutdown.");
    }

    /** @return true if Folia mode is active */
    public static boolean isFoliaEnabled() { return foliaEnabled; }

    /** Folia-aware world resolver. */
    public static World resolveWorld(String name) {
        World w = Bukkit.getWorld(name);
        if (w == null && foliaEnabled) {
            try { w = Bukkit.getServer().getWorld(name); } catch (Exception ignored) {}
        }
        return w;
    }

    /* ======================================================================
     * MSPT ENGINE
     * ====================================================================== */

    /**
     * Configure MSPT smoothing window and clamp limits.
     *
     * @param sec Smoothing window duration
     * @param soft "Soft limit" for early-MSPT clamping
     * @param hard "Hard limit"
     */
    public static void configureMspt(int sec, double soft, double hard) {
        // A negative window becomes 0. A non-finite or non-positive limit is ignored and the old
        // one kept.
        msptWindowSeconds = Math.max(0, sec);
        if (Double.isFinite(soft) && soft > 0) clampLimit = soft;
        if (Double.isFinite(hard) && hard > 0) warnLimit = hard;
    }

    /**
     * Register a raw reading.
     *
     * @param mspt Sampled value
     */
    public static void recordMspt(double mspt) {
        long now = System.currentTimeMillis();
        double v = computeMspt(mspt, now);

        // Rejected readings leave both the cache and the last-known value untouched.
        if (v > 0) {
            cachedMspt = v;
            cachedMsptTime = now;
            lastKnownMspt = v;
            lastKnownMsptTime = now;
        }
    }

    /**
     * Measure the server tick time using the server API or reflection.
     *
     * @return measured value or -1 if unreadable
     */
    public static double measureMspt() {
        // Primary source: server-provided value
        try {
            // Looked up by reflection, so servers without this method fall through to the next
            // source. The value is returned as is.
            Object avg = Bukkit.getServer().getClass()
                    .getMethod("getAverageTickTime")
                    .invoke(Bukkit.getServer());

            if (avg instanceof Number n) {
                double v = n.doubleValue();
                // Readings at or below 0.01, or non-finite, count as unreadable.
                if (Double.isFinite(v) && v > 0.01) {
                    return v;
                }
            }
        } catch (Throwable ignored) {}

        // Secondary: ticks time array
        try {
            // Any failure, including the method being absent at runtime, is caught by Throwable
            // and falls through.
            long[] arr = Bukkit.getServer().getTickTimes();
            if (arr != null && arr.length > 0) {
                double mspt = tickTimeToMillis(arr[arr.length - 1]);
                if (Double.isFinite(mspt) && mspt > 0.01) {
                    return mspt;
                }
            }
        } catch (Throwable ignored) {}

        // Tertiary: server tick-time field read via reflection
        try {
            long ns = TickTimeReader.readLatestTickTime();
            // A non-positive tick time ends the search with -1.
            if (ns <= 0) return -1.0;
            double v = tickTimeToMillis(ns);
            return Double.isFinite(v) && v > 0.01 ? v : -1.0;

        } catch (Throwable ignored) {}

        return -1.0;
    }

    /** Convert a recorded tick duration into milliseconds. */
    private static double tickTimeToMillis(long t) {
        // Values under 10,000 are taken as milliseconds; larger ones as nanoseconds. For example
        // 50,000,000 ns gives 50.0 ms, and 42 stays 42.
        if (t <= 0) return -1.0;
        if (t < 10_000) return t;                // Small values are taken as-is
        return t / 1_000_000.0;                  // Convert ns → ms
    }

    /**
     * Normalize raw sample (clamping, anomaly detection).
     *
     * @param raw Raw value
     * @param now Current timestamp
     * @return Clamped value, or -1 if rejected
     */
    private static double computeMspt(double raw, long now) {
        // Non-finite, non-positive and over-60,000 readings are rejected; -1 tells callers to keep
        // the previous value.
        if (!Double.isFinite(raw) || raw <= 0.0) return -1.0;
        if (raw > 60_000.0) return -1.0;

        // Falls back to 20 when the server reports nothing usable, so the 200 check below still
        // applies then.
        double baseline = defaultTps;

        try {
            double[] s = Bukkit.getServer().getTPS();
            if (s != null && s.length > 0 && Double.isFinite(s[0])) {
                double v = s[0];
                if (v > 0) baseline = v;
            }
        } catch (Throwable ignored) {}

        // With a healthy baseline, large readings are treated as glitches. At a reported 19.8 a
        // raw 250 is rejected; at 15.0 it passes and is capped at 5,000 below.
        if (baseline >= 18.0 && raw > 200.0) return -1.0;

        // Inside the startup window readings are capped at the soft limit, 55 by default. A window
        // of 0 disables this.
        if (msptWindowSeconds > 0 && startTime > 0) {
            long elapsed = now - startTime;
            if (elapsed >= 0 && elapsed <= TimeUnit.SECONDS.toMillis(msptWindowSeconds)) {
                raw = Math.min(raw, clampLimit);
            }
        }

        if (raw > 5000) raw = 5000;
        return raw;
    }

    /**
     * Returns the best known normalized reading.
     *
     * @return Best known value, or 1.0 if none is available
     */
    public static double getMspt() {
        long now = System.currentTimeMillis();

        // Return cached MSPT if fresh
        double cached = cachedMspt;
        // Only recordMspt fills this cache, so without it every call measures again. A cached value
        // stays fresh for 5 s.
        if (cached > 0.0 && (now - cachedMsptTime) <= 5000) return cached;

        double raw = measureMspt();
        double v = computeMspt(raw, now);

        if (v > 0) {
            lastKnownMspt = v;
            lastKnownMsptTime = now;
            return v;
        }

        // A last good value is reused for up to 30 s. The initial 1.0 has time 0, so before any
        // reading this falls through to 1.0.
        if (lastKnownMspt > 0.0 && (now - lastKnownMsptTime) <= 30_000) return lastKnownMspt;
        return 1.0;
    }

    /* ======================================================================
     * EXECUTOR ACCESS + RUNTIME RESIZING
     * ====================================================================== */

    /** Update CPU pool size (live-resize). */
    public static void setCpuPoolSize(int n) {
        if (n < 1) n = 1;
        // The lock serializes resizes so core and maximum sizes are changed together.
        synchronized (lock) {
            // A core size above the current maximum is refused, so a growing pool raises the
            // maximum first.
            if (n > cpuExecutor.getMaximumPoolSize()) cpuExecutor.setMaximumPoolSize(n);
            cpuExecutor.setCorePoolSize(n);
            cpuExecutor.setMaximumPoolSize(n);
        }
    }

    /** Update IO pool size. */
    public static void setIoPoolSize(int n) {
        if (n < 1) n = 1;
        synchronized (lock) {
            if (n > ioExecutor.getMaximumPoolSize()) ioExecutor.setMaximumPoolSize(n);
            ioExecutor.setCorePoolSize(n);
            ioExecutor.setMaximumPoolSize(n);
        }
    }

    /** Update efficiency pool size. */
    public static void setEfficiencyPoolSize(int n) {
        if (efficiencyExecutor == null) return;
        if (n < 1) n = 1;

        synchronized (lock) {
            if (n > efficiencyExecutor.getMaximumPoolSize()) efficiencyExecutor.setMaximumPoolSize(n);
            efficiencyExecutor.setCorePoolSize(n);
            efficiencyExecutor.setMaximumPoolSize(n);
        }
    }

    /**
     * These getters require initialize(), because the CPU and IO executors are null before it.
     */
    public static int getCpuPoolSize() { return cpuExecutor.getCorePoolSize(); }
    public static int getCpuActiveCount() { return cpuExecutor.getActiveCount(); }
    public static int getCpuQueueSize() { return cpuExecutor.getQueue().size(); }
    public static int getIoPoolSize() { return ioExecutor.getCorePoolSize(); }
    public static int getIoActiveCount() { return ioExecutor.getActiveCount(); }
    public static int getIoQueueSize() { return ioExecutor.getQueue().size(); }
    public static int getEfficiencyPoolSize() { return efficiencyExecutor != null ? efficiencyExecutor.getCorePoolSize() : 0; }
    public static int getEfficiencyActiveCount() { return efficiencyExecutor != null ? efficiencyExecutor.getActiveCount() : 0; }
    public static int getEfficiencyQueueSize() { return efficiencyExecutor != null ? efficiencyExecutor.getQueue().size() : 0; }
    public static boolean hasEfficiencyPool() { return efficiencyExecutor != null; }
    public static int getPlayerBudget() { return playerBudget; }

    /* ======================================================================
     * UTILITY API
     * ====================================================================== */
    /**
     * Create a new {@link FastVec3} container.
     *
     * @param x X component
     * @param y Y component
     * @param z Z component
     * @return Vector instance
     */
    public static FastVec3 newVector(double x, double y, double z) {
        return new FastVec3(x, y, z);
    }
    /**
     * Submit an entity task to the virtual execution layer.
     *
     * @param task Entity task instance
     */
    public static void submitEntity(EntityTask task) { submitVirtual(task); }
    /**
     * Submit a task to the virtual execution layer.
     *
     * @param task Runnable task
     */
    public static void submitRegion(Runnable task) { submitVirtual(task); }
    /**
     * Schedule a batch of entity work using the BatchManager and CPU executor.
     *
     * @param owner World or tag identifier
     * @param batch Entity batch object
     */
    public static void scheduleEntityWork(String owner, BatchTask batch) {
        // The completion callback itself runs on the CPU pool.
        BatchManager.submit(
                owner,
                BatchManager.TaskType.ENTITY_WORK,
                () -> submitCpu(batch::onBatchComplete)
        );
    }

    /**
     * Immutable snapshot of a player’s pending queue.
     *
     * @param uuid      Player UUID
     * @param name      Cached player name (best effort)
     * @param online    Whether the player is online during snapshot
     * @param queueSize Size of the queued task list
     * @param waitMillis Time since last activity (-1 if unknown)
     */
    public record QueueSnapshot(UUID uuid, String name, boolean online, int queueSize, long waitMillis) {
        public String getName() { return name; }
        public boolean isOnline() { return online; }
        public int getQueueSize() { return queueSize; }
        public long getWaitMillis() { return waitMillis; }
    }

    /** Reads the most recent tick time from the server's internal tick-time array. */
    private static final class TickTimeReader {
        private static volatile Object serverHandle;
        private static volatile Field tickTimesField;
        private static volatile boolean resolved;

        static long readLatestTickTime() {
            resolve();
            Field field = tickTimesField;
            Object handle = serverHandle;
            if (field != null && handle != null) {
                try {
                    Object value = field.get(handle);
                    // Anything other than a non-empty long array counts as unreadable.
                    if (!(value instanceof long[] times)) return -1L;
                    if (times.length <= 0) return -1L;
                    return times[times.length - 1];
                } catch (Throwable ignored) {
                    return -1L;
                }
            }
            return -1L;
        }

        /** Look up the server handle and its tick-time field once. */
        private static void resolve() {
            // Double-checked with volatile fields. resolved is set before the lookup, so the
            // lookup is tried only once; after a failure every read returns -1.
            if (resolved) return;
            synchronized (TickTimeReader.class) {
                if (resolved) return;
                resolved = true;
                try {
                    Server server = Bukkit.getServer();
                    Object handle = server.getClass().getMethod("getServer").invoke(server);
                    serverHandle = handle;

                    Field field = null;
                    // Names are tried in order and the first declared field found wins.
                    for (String name : new String[] {"recentTickTimes", "tickTimes", "h"}) {
                        try {
                            Field candidate = handle.getClass().getDeclaredField(name);
                            field = candidate;
                            candidate.setAccessible(true);
                            break;
                        } catch (NoSuchFieldException ignored) {}
                    }
                    tickTimesField = field;
                } catch (Throwable ignored) {
                    serverHandle = null;
                    tickTimesField = null;
                }
            }
        }
    }
}
