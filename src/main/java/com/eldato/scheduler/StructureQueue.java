/*
 * Queues cached structure blocks for one world and hands each to a StructureBatchTask owned by
 * that world's queue. enqueueCache feeds a merged cache through the rate limiter into enqueue,
 * which schedules drainQueue on the world queue through the scheduled flag. Each drain pass
 * submits up to 256 blocks, to virtual threads while the backlog is large and to the CPU pool
 * otherwise. Each submitted task passes the block to the batch task and also defers a direct
 * placement. clear also wipes the structure folder and caches shared by all worlds.
 */
package com.eldato.scheduler;

import com.eldato.api.ListenerManager;
import com.eldato.api.EldaToAPI;
import com.eldato.monitor.WorldStatsRegistry;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.TaskManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lightweight, rate-limited queue that batches cached structure blocks for later
 * placement on the main thread.
 */
public final class StructureQueue {

    private static final int BLOCKS_PER_TICK = 256;
    private static final int QUEUE_THRESHOLD = 512; // above this backlog, work goes to virtual threads

    private static final class PendingBlock {
        final int x, y, z;
        final Material material;

        PendingBlock(int x, int y, int z, Material material) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
        }
    }

    private final World world;
    /**
     * Every drained block goes into this batch task's queue as well as to the deferred placeBlock
     * here, so each block takes both paths.
     */
    private final StructureBatchTask batch;
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    private final Queue<PendingBlock> pending = new ConcurrentLinkedQueue<>();
    private final RateLimiter rateLimiter;
    private final boolean logging;
    private final JavaPlugin plugin;

    public StructureQueue(JavaPlugin plugin, World world, RateLimiter rateLimiter, boolean logging) {
        this.plugin = plugin;
        this.world = world;
        this.rateLimiter = rateLimiter;
        this.logging = logging;
        this.batch = new StructureBatchTask(world);
    }

    private void drainQueue() {
        int processed = 0;
        while (processed < BLOCKS_PER_TICK) {
            PendingBlock cb = pending.poll();
            if (cb == null) break;
            Runnable placeBlock = () -> {
                // Hand the block to the world's batch task
                batch.enqueue(cb.x, cb.y, cb.z, cb.material);
                // Then place it directly as a deferred task
                TaskManager.enqueueDeferred(() -> {
                    placeBlock(cb.x, cb.y, cb.z, cb.material);
                });
            };
            // The size is read after the poll. With 1,000 queued, the first pass sends all 256 to
            // virtual threads, and the second sends 231 there before the count drops to 512 and
            // the CPU pool takes over.
            if (pending.size() > QUEUE_THRESHOLD) {
                TaskManager.submitVirtual(placeBlock);
            } else {
                TaskManager.submitCpu(placeBlock);
            }
            processed++;
        }
        // A non-empty queue keeps the flag set and reschedules; only an empty queue clears it.
        if (!pending.isEmpty()) {
            TaskManager.enqueueWorld(this.world.getName(), this::drainQueue);
        } else {
            scheduled.set(false);
            // An enqueue between the empty check and this reset found the flag still set, so it
            // is drained here.
            if (!pending.isEmpty() && scheduled.compareAndSet(false, true)) {
                TaskManager.enqueueWorld(this.world.getName(), this::drainQueue);
            }
        }
    }

    /**
     * Gets the listener from EldaToAPI rather than StructureBatchTask's static field, and does
     * nothing if the world is gone or the material is null.
     */
    private void placeBlock(int x, int y, int z, Material material) {
        World w = TaskManager.findWorldFallback(this.world.getName());
        if (w == null) return;
        if (material == null) return;
        Block block = w.getBlockAt(x, y, z);
        block.setType(material, false);
        WorldStatsRegistry.addPendingApply(this.world.getName(), 1);
        ListenerManager l = EldaToAPI.getListenerManager();
        if (l != null) l.notifyStructureEvent(new EldaToAPI.StructureEvent(w, x, y, z, material.name()));
        WorldStatsRegistry.removePendingApply(this.world.getName(), 1);
    }

    /**
     * Enqueue single block that has been preloaded by the async cache stage.
     */
    public void enqueue(int x, int y, int z, Material material) {
        pending.offer(new PendingBlock(x, y, z, material));
        WorldStatsRegistry.setPendingPreload(this.world.getName(), pending.size());
        if (scheduled.compareAndSet(false, true)) {
            TaskManager.enqueueWorld(this.world.getName(), this::drainQueue);
        }
    }

    /**
     * Enqueue all blocks from a merged cache respecting the rate limiter.
     */
    public void enqueueCache(StructureBatchTask.StructureCache cache) {
        // Without a cache or a limiter nothing is queued.
        if (cache == null || rateLimiter == null) return;
        // Same permit pattern as StructureBatchTask: each permit is returned right after its block
        // is enqueued, and the loop ends at the first refusal.
        for (int i = 0; i < cache.positions.length && rateLimiter.tryAcquire(EldaToAPI.CAT_API, EldaToAPI.KEY_STRUCTURE); i++) {
            int[] pos = cache.positions[i];
            enqueue(pos[0], pos[1], pos[2], cache.materials[i]);
            rateLimiter.release(EldaToAPI.CAT_API, EldaToAPI.KEY_STRUCTURE);
        }
        if (logging) plugin.getLogger().info("[EldaTo] Queued " + cache.positions.length + " structure blocks for " + world.getName());
    }

    /** Clear any queued blocks and cached data */
    public void clear() {
        // The cache clear is static, so it empties the folder and merged cache that every world
        // shares, not only this queue's.
        StructureBatchTask.clearCache();
        pending.clear();
        scheduled.set(false);
    }
}
