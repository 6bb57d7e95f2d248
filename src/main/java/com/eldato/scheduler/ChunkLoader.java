/*
 * Carries out two separate jobs: a static ring preloader for chunks and an instance queue that
 * turns block requests into BlockCache work. preloadRing walks square rings outward from a centre
 * chunk and loads each one only if the RateLimiter grants a permit, using an async chunk load when
 * the world offers one and a regional sync load otherwise. Instance requests go through enqueue,
 * which starts a single drain chain per loader: the world queue runs scheduleDrain, which submits
 * drainChunks to the CPU executor, and drainChunks reschedules itself until the queue is empty.
 * finish flushes the world's cache and notifies listeners on the global queue.
 */
package com.eldato.scheduler;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

import com.eldato.api.EldaToAPI;
import com.eldato.api.ListenerManager;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.BlockCache;
import com.eldato.threading.TaskManager;
import com.eldato.util.SchedulerCompat;

/**
 * ChunkLoader — lightweight enqueuer for block updates. Tasks run with lightweight runnables
 * (CPU-bound).
 */
public final class ChunkLoader {
        /**
         * Resolves the block lazily, so the lookup happens on the CPU thread running the drain
         * rather than on the caller's thread.
         */
        @FunctionalInterface
        public interface BlockSupplier {
            Block get();
        }

        private static final class ChunkRequest {
            final int blockX;
            final int blockY;
            final int blockZ;
            final BlockSupplier blockSupplier;

            ChunkRequest(int blockX, int blockY, int blockZ, BlockSupplier blockSupplier) {
                this.blockX = blockX;
                this.blockY = blockY;
                this.blockZ = blockZ;
                this.blockSupplier = blockSupplier;
            }

            Block getBlock() {
                return blockSupplier.get();
            }
        }

    /**
     * Upper bound of blocks handed to the cache per drain run before yielding back to the world
     * queue.
     */
    private static final int MAX_CHUNKS_PER_TICK = 256;

    private final World world;
    private final int x;
    private final int z;
    private final BlockCache blockCache;
    private final Queue<ChunkRequest> queue = new ConcurrentLinkedQueue<>();
    /**
     * Counts drains scheduled but not yet finished; scheduleDrain raises it and drainChunks lowers
     * it.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Ensures only one drain chain is active per loader.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    public ChunkLoader(World world, int x, int z) {
        this(world, x, z, BlockCache.forWorld(world));
    }

    public ChunkLoader(World world, int x, int z, BlockCache blockCache) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.blockCache = blockCache;
    }

    private void scheduleDrain() {
        pendingCount.incrementAndGet();
        TaskManager.submitCpu(this::drainChunks);
    }

    /**
     * Covers (2r+1)^2 chunks for radius r, e.g. radius 1 gives the centre plus 8 neighbours. All
     * loads share one task key built from the centre coordinates, so the per-task cap bounds how
     * many of this preload's loads are in flight; a chunk refused a permit is skipped, not
     * retried.
     */
    public static void preloadRing(JavaPlugin plugin, World world, int originChunkX, int originChunkZ, int radius, boolean verbose, RateLimiter rateLimiter) {
        String worldName = world.getName();
        String task = "chunkload:" + originChunkX + "," + originChunkZ;

        // For r=0 only the bottom edge loop runs, visiting the centre once; for r=1 the edges
        // contribute 3+2+2+1=8 chunks, each corner visited exactly once because the later edges
        // start one step in.
        for (int r = 0; r <= radius; r++) {
            // bottom edge (z = originChunkZ - r, x from -r..r)
            for (int dx = -r; dx <= r; dx++) {
                loadChunk(plugin, world, originChunkX + dx, originChunkZ - r, worldName, task, rateLimiter);
            }
            // right edge (x = originChunkX + r, z from -r+1..r)
            for (int dz = -r + 1; dz <= r; dz++) {
                loadChunk(plugin, world, originChunkX + r, originChunkZ + dz, worldName, task, rateLimiter);
            }
            // top edge (z = originChunkZ + r, x from r-1..-r)
            for (int dx = r - 1; dx >= -r; dx--) {
                loadChunk(plugin, world, originChunkX + dx, originChunkZ + r, worldName, task, rateLimiter);
            }
            // left edge (x = originChunkX - r, z from r-1..-r+1)
            for (int dz = r - 1; dz >= -r + 1; dz--) {
                loadChunk(plugin, world, originChunkX - r, originChunkZ + dz, worldName, task, rateLimiter);
            }
        }
        if (verbose) {
            plugin.getLogger().info("[EldaTo] Queued chunk ring preload center=" + originChunkX + "," + originChunkZ + " radius=" + radius + " world=" + world.getName());
        }
    }

    private static void loadChunk(JavaPlugin plugin, World world, int chunkX, int chunkZ, String worldName, String task, RateLimiter rateLimiter) {
        // acquire a permit before scheduling the regional task
        if (!rateLimiter.tryAcquire(worldName, task)) return;
        try {
            // The async loader is looked up reflectively, so worlds without it, or any failure
            // during the call, fall through to the sync path.
            Object maybeFuture = world.getClass().getMethod("getChunkAtAsync", int.class, int.class).invoke(world, chunkX, chunkZ);
            if (maybeFuture instanceof CompletableFuture<?> future) {
                // ensure we release permit when async load completes
                future.whenComplete((res, ex) -> rateLimiter.release(worldName, task));
                return;
            }
        } catch (Throwable ignored) {
            // fallback to sync chunk load inside region task which will release the permit after finishing
        }

        // Fallback path: the chunk is loaded synchronously on its regional thread and the permit
        // is released afterwards even if loading throws.
        SchedulerCompat.runRegional(plugin, world, chunkX, chunkZ, () -> {
            try {
                world.getChunkAt(chunkX, chunkZ);
            } finally {
                rateLimiter.release(worldName, task);
            }
        });
    }

    private void drainChunks() {
        int processed = 0;
        try {
            while (processed < MAX_CHUNKS_PER_TICK) {
                ChunkRequest request = queue.poll();
                if (request == null) {
                    break;
                }
                Block block = request.getBlock();
                // Requests whose supplier yields null are dropped without counting toward the
                // per-run limit.
                if (block == null) {
                    continue;
                }
                if (blockCache != null) {
                    // Enqueue generation work for this block
                    blockCache.enqueue(world.getName(), request.blockX, request.blockY, request.blockZ, block.getType());
                }
                processed++;
            }
        } finally {
            pendingCount.decrementAndGet();
            // When work remains, the next drain is queued while draining stays true, so concurrent
            // enqueues do not start a second chain.
            if (!queue.isEmpty()) {
                TaskManager.enqueueWorld(world.getName(), this::scheduleDrain);
            } else {
                draining.set(false);
                // An enqueue between the empty check and this reset found the flag still set, so
                // it is drained here.
                if (!queue.isEmpty() && draining.compareAndSet(false, true)) {
                    TaskManager.enqueueWorld(world.getName(), this::scheduleDrain);
                }
            }
        }
    }

    /**
     * Only the caller that flips draining from false to true schedules a drain; every other caller
     * relies on that chain to pick its request up.
     */
    public void enqueue(int blockX, int blockY, int blockZ, BlockSupplier blockSupplier) {
        queue.offer(new ChunkRequest(blockX, blockY, blockZ, blockSupplier));
        if (draining.compareAndSet(false, true)) {
            TaskManager.enqueueWorld(world.getName(), this::scheduleDrain);
        }
    }

    /**
     * Runs on the global queue; it does not wait for queued requests to drain.
     */
    public void finish() {
        TaskManager.enqueueGlobal(() -> {
            if (blockCache != null) {
                blockCache.flushWorld(world.getName());
            }
            ListenerManager listener = EldaToAPI.getListenerManager();
            if (listener != null) {
                listener.notifyChunkComplete(world, x, z, 16);
            }
        });
    }

    /**
     * All three checks are needed: a drain can be queued but not yet counted, or counted while the
     * queue is already empty.
     */
    public boolean isIdle() {
        return pendingCount.get() == 0 && queue.isEmpty() && !draining.get();
    }
}
