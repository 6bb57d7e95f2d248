/*
 * Queues block changes per world and applies them in batches, with one shared instance per world
 * name. schedule routes through forWorld to enqueue, which starts a single drain chain on the
 * world queue. Each drain takes up to batchSize changes, drops later changes to a position already
 * taken in the current backlog, and sends each accepted change to an executor that records it in
 * BlockCache and then queues applyChange on the global queue. pendingCount rises on enqueue and
 * falls only when a change is applied or discarded, so isIdle turns true only after the last block
 * is set.
 */
package com.eldato.scheduler;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;

import com.eldato.api.EldaToAPI;
import com.eldato.api.ListenerManager;
import com.eldato.threading.BlockCache;
import com.eldato.threading.TaskManager;

/**
 * PhysicsBatcher — batches block changes per world and applies them through the global queue.
 */
public final class PhysicsBatcher {
        /**
         * Backlog size above which change tasks go to the virtual-thread executor instead of the
         * CPU executor.
         */
        private static final int QUEUE_THRESHOLD = 128;
    /**
     * Keyed by world name, so the ListenerManager passed to forWorld matters only for the first
     * call for that name.
     */
    private static final Map<String, PhysicsBatcher> INSTANCES = new ConcurrentHashMap<>();

    private final World world;
    private final ListenerManager listenerManager;
    private final BlockCache blockCache;
    private final Queue<PendingChange> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final AtomicBoolean draining = new AtomicBoolean(false);
    /**
     * Positions already accepted since the queue last emptied; the first material queued for a
     * position wins until the backlog is fully drained and this map is cleared.
     */
    private final Map<Long, Material> pendingBlocks = new ConcurrentHashMap<>();

    /**
     * Adjusted by adjustBatchSize between 4 and maxBatchCap.
     */
    private int batchSize = 16;
    private final int maxBatchCap = 64;

    private PhysicsBatcher(World world, ListenerManager listenerManager) {
        this.world = world;
        this.listenerManager = listenerManager;
        this.blockCache = BlockCache.forWorld(world);
    }

    private void enqueue(int x, int y, int z, Material material, boolean explode, boolean spawnParticle) {
        queue.offer(new PendingChange(x, y, z, material, explode, spawnParticle));
        // Counted before the drain is started so isIdle cannot report idle while this change is
        // queued.
        pendingCount.incrementAndGet();
        if (draining.compareAndSet(false, true)) {
            TaskManager.enqueueWorld(world.getName(), this::drain);
        }
    }

    /**
     * Runs on the world queue; duplicates still count toward the batch so a flood of repeats
     * cannot stall the drain.
     */
    private void drain() {
        int processed = 0;
        while (processed < batchSize) {
            PendingChange change = queue.poll();
            if (change == null) break;
            long key = packPosition(change.x, change.y, change.z);
            // Position packed into a long, e.g. x=1, y=64, z=2 gives (1<<38)|(2<<12)|64.
            Material prior = pendingBlocks.putIfAbsent(key, change.material);
            if (prior != null) {
                // A discarded duplicate will never reach applyChange, so its count is released
                // here.
                pendingCount.decrementAndGet();
                processed++;
                continue;
            }
            // For heavy physics batches route generation via virtual executor
            Runnable task = () -> {
                blockCache.enqueue(world.getName(), change.x, change.y, change.z, change.material);
                TaskManager.enqueueGlobal(() -> applyChange(change));
            };
            // The choice is made per change from the live backlog size, so one batch can use both
            // executors.
            if (queue.size() > QUEUE_THRESHOLD) {
                TaskManager.submitVirtual(task);
            } else {
                TaskManager.submitCpu(task);
            }
            processed++;
        }
        adjustBatchSize();
        if (!queue.isEmpty()) {
            TaskManager.enqueueWorld(world.getName(), this::drain);
        } else {
            // Duplicate tracking resets only when the backlog empties, so the same position can be
            // queued again afterwards.
            pendingBlocks.clear();
            draining.set(false);
            // An enqueue between the empty check and this reset found the flag still set, so it
            // is drained here.
            if (!queue.isEmpty() && draining.compareAndSet(false, true)) {
                TaskManager.enqueueWorld(world.getName(), this::drain);
            }
        }
    }

    private void applyChange(PendingChange change) {
        Block block = world.getBlockAt(change.x, change.y, change.z);
        // setType is called only when the material differs and with applyPhysics false, so
        // neighbours are not updated by this change.
        if (block.getType() != change.material) {
            block.setType(change.material, false);
        }
        if (change.spawnParticle) {
            world.spawnParticle(Particle.EXPLOSION, change.x + 0.5, change.y + 0.5, change.z + 0.5, 1);
        }
        if (change.explode) {
            // Power 2.0 with fire and block breaking both disabled.
            world.createExplosion(change.x + 0.5, change.y + 0.5, change.z + 0.5, 2.0f, false, false);
        }
        if (listenerManager != null) {
            EldaToAPI.PhysicsEvent event = new EldaToAPI.PhysicsEvent(
                    world, "PhysicsBatchTask", change.x, change.y, change.z);
            listenerManager.notifyPhysicsEvent(event);
        }
        // Decremented last so isIdle stays false until the particle, explosion and listener
        // notification have been issued.
        pendingCount.decrementAndGet();
    }

    /**
     * Halves under load and grows by 4 when quiet, e.g. 16 becomes 8 when over 200 tasks are
     * pending and 20 when under 50; between 50 and 200 it is left unchanged.
     */
    private void adjustBatchSize() {
        int pending = TaskManager.pendingTasks();
        if (pending > 200) {
            batchSize = Math.max(batchSize / 2, 4);
        } else if (pending < 50) {
            batchSize = Math.min(batchSize + 4, maxBatchCap);
        }
    }

    public static PhysicsBatcher forWorld(World world, ListenerManager listenerManager) {
        return INSTANCES.computeIfAbsent(world.getName(), key -> new PhysicsBatcher(world, listenerManager));
    }

    public static void schedule(World world, ListenerManager listenerManager, int x, int y, int z, Material material, boolean explode, boolean spawnParticle) {
        forWorld(world, listenerManager).enqueue(x, y, z, material, explode, spawnParticle);
    }

    /**
     * Keeps the low 26 bits of x and z and the low 12 bits of y, so negative coordinates wrap,
     * e.g. x=-1 contributes 0x3FFFFFF.
     */
    private static long packPosition(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static final class PendingChange {
        final int x;
        final int y;
        final int z;
        final Material material;
        final boolean explode;
        final boolean spawnParticle;

        PendingChange(int x, int y, int z, Material material, boolean explode, boolean spawnParticle) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
            this.explode = explode;
            this.spawnParticle = spawnParticle;
        }
    }

    /**
     * Checks both because pendingCount lags the queue for a change that has been accepted but not
     * yet applied.
     */
    public boolean isIdle() {
        return pendingCount.get() == 0 && queue.isEmpty();
    }
}
