/*
 * Buffers block changes per world until they are applied. enqueue records a block in a shared
 * coordinate map and a per-world queue, and writes its material to a file under pulse_cache in the
 * background. flushWorld later drains the queue into TaskManager tasks that set each block. All
 * maps are static and keyed by world name, so every instance shares them; an instance only makes
 * sure its own world's queue and counters exist. Entries older than five minutes count as expired:
 * contains ignores them, flushWorld drops them and evictExpired removes them in batches.
 */
package com.eldato.threading;

import com.eldato.edition.EditionResolver;
import com.eldato.monitor.WorldStatsRegistry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class BlockCache {
    /**
     * Per-world FIFO of blocks waiting for flushWorld; the constructor creates it and clearWorld
     * removes it.
     */
    private static final Map<String, Queue<CachedBlock>> queues = new ConcurrentHashMap<>();
    /**
     * Every world's blocks by key, e.g. "world:10:64:-5"; contains looks blocks up here and
     * cachedCount counts them.
     */
    private static final Map<String, CachedBlock> blocks = new ConcurrentHashMap<>();
    private static final long EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final File CACHE_DIR = new File("pulse_cache");
    /**
     * pendingCounts counts disk writes not yet finished; activeCounts counts apply tasks queued by
     * flushWorld that have not yet run.
     */
    private static final Map<String, AtomicInteger> pendingCounts = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> activeCounts = new ConcurrentHashMap<>();

    static {
        // The cache folder is relative to the process working directory and is created once, when
        // the class loads.
        if (!CACHE_DIR.exists()) CACHE_DIR.mkdirs();
    }

    public static int cachedCount() {
        try { return blocks.size(); } catch (Throwable e) { return 0; }
    }

    private final String worldName;
    /**
     * Each forWorld call makes a new instance with its own lock, so the lock only serializes
     * enqueue and clearWorld calls made on the same instance.
     */
    private final Object lock = new Object();

    public static BlockCache forWorld(World world) { return new BlockCache(world.getName()); }

    private BlockCache(String worldName) {
        this.worldName = worldName;
        queues.computeIfAbsent(worldName, w -> new ConcurrentLinkedQueue<>());
        pendingCounts.computeIfAbsent(worldName, w -> new AtomicInteger(0));
        activeCounts.computeIfAbsent(worldName, w -> new AtomicInteger(0));
    }

    /**
     * Keys join the world name and the coordinates with colons; evictExpired and clearWorld rely
     * on the "world:" prefix.
     */
    private String key(String world, int x, int y, int z) { return world + ":" + x + ":" + y + ":" + z; }

    private void writeToDisk(CachedBlock cb) {
        try {
            File worldDir = new File(CACHE_DIR, cb.world);
            if (!worldDir.exists()) worldDir.mkdirs();
            // One file per coordinate holds the material name, e.g. 3_64_-7.block, and a later
            // block at the same spot overwrites it. IO errors are printed and not rethrown, so the
            // background task still decrements its counter.
            File file = new File(worldDir, cb.x + "_" + cb.y + "_" + cb.z + ".block");
            try (FileWriter fw = new FileWriter(file)) { fw.write(cb.material.name()); }
        } catch (IOException e) { e.printStackTrace(); }
    }

    public static void runAsync(String world, Runnable task) { TaskManager.enqueueGlobal(task); }

    /**
     * Walks the shared map and removes at most maxCount blocks of one world that are older than
     * five minutes, returning how many it removed. The prefix includes the colon, so "world" does
     * not match "world_nether" keys. remove(k, cb) removes only while the key still maps to the
     * same block, so a newer block enqueued in the meantime survives. Queue entries are left
     * alone; flushWorld skips them once they have expired.
     */
    public static int evictExpired(String worldName, int maxCount) {
        if (worldName == null || worldName.isBlank() || maxCount <= 0) return 0;
        int evicted = 0;
        long nowMs = System.currentTimeMillis();
        for (Map.Entry<String, CachedBlock> e : blocks.entrySet()) {
            if (evicted >= maxCount) break;
            String k = e.getKey();
            CachedBlock cb = e.getValue();
            if (cb == null) continue;
            if (!k.startsWith(worldName + ":")) continue;
            long age = nowMs - cb.createdAt;
            // Age must exceed 300000 ms; a block exactly five minutes old is kept.
            if (age <= EXPIRY_MILLIS) continue;
            if (blocks.remove(k, cb)) evicted++;
        }
        return evicted;
    }
    /**
     * Needs the world's queue and counters, which the constructor creates for its own name; the
     * world argument is used as given and is not compared with this instance's worldName.
     */
    public void enqueue(String world, int x, int y, int z, Material mat) {
        synchronized (lock) {
            String k = key(world, x, y, z);
            CachedBlock cb = new CachedBlock(world, x, y, z, mat);
            int maxQueue = -1;
            // Any failure reading the limit leaves -1, and a capacity of zero or less means the
            // queue has no cap.
            try { maxQueue = EditionResolver.getLimits().queueCapacity; } catch (Throwable ignored) {}
            // A block refused by a full queue is not stored, as it would never be applied.
            if (maxQueue > 0 && queues.get(world).size() >= maxQueue) {
                return;
            }
            // A second enqueue at the same coordinate replaces the map entry, but the earlier
            // block also stays in the queue.
            blocks.put(k, cb);
            queues.get(world).offer(cb);
            pendingCounts.get(world).incrementAndGet();
            WorldStatsRegistry.setPendingPreload(world, queues.get(world).size());
            // The disk write runs off the calling thread; the pending count drops only after the
            // write finishes. The counter and queue are taken now, as clearWorld may drop the
            // world's entries before then.
            AtomicInteger pending = pendingCounts.get(world);
            Queue<CachedBlock> queue = queues.get(world);
            TaskManager.submitVirtual(() -> {
                writeToDisk(cb);
                pending.decrementAndGet();
                WorldStatsRegistry.setPendingPreload(world, queue.size());
            });
        }
    }

    /**
     * Runs without the instance lock. Each polled block either is expired and leaves the map, or
     * raises the world's active count and pending-apply stat and becomes a task for
     * TaskManager.enqueueGlobal.
     */
    public void flushWorld(String world) {
        Queue<CachedBlock> queue = queues.get(world);
        if (queue == null) return;
        // Taken once, as clearWorld may drop the world's counter before the apply tasks run.
        AtomicInteger active = activeCounts.get(world);
        CachedBlock cb;
        while ((cb = queue.poll()) != null) {
            if (cb.isExpired()) {
                blocks.remove(key(world, cb.x, cb.y, cb.z));
                continue;
            }
            active.incrementAndGet();
            WorldStatsRegistry.addPendingApply(world, 1);
            // A final copy for the lambda, since the loop reassigns cb.
            CachedBlock applied = cb;
            TaskManager.enqueueGlobal(() -> {
                // When getWorld returns null the block is skipped, but the counters below still
                // drop by one, so they stay balanced.
                World world2 = applied.getWorld();
                if (world2 != null) {
                    Block block = world2.getBlockAt(applied.x, applied.y, applied.z);
                    // Writes only when the material differs, so an already matching block is left
                    // untouched.
                    if (block.getType() != applied.material) {
                        block.setType(applied.material);
                    }
                }
                active.decrementAndGet();
                WorldStatsRegistry.addPendingApply(world, -1);
            });
            // The map entry is removed right after scheduling, so contains reports false before
            // the task has actually set the block.
            blocks.remove(key(world, cb.x, cb.y, cb.z));
        }
        WorldStatsRegistry.setPendingPreload(world, queue.size());
    }

    /**
     * True only for a stored block less than five minutes old; an expired entry still in the map
     * reads as absent.
     */
    public boolean contains(String world, int x, int y, int z) {
        CachedBlock cb = blocks.get(key(world, x, y, z));
        return cb != null && !cb.isExpired();
    }

    /**
     * Removes the world's queue, map keys, counters and stats, then deletes the files in its cache
     * folder and the folder itself. After this, enqueue for the world needs a new forWorld call to
     * recreate its queue and counters.
     */
    public void clearWorld(String world) {
        synchronized (lock) {
            Queue<CachedBlock> queue = queues.remove(world);
            if (queue != null) queue.clear();
            blocks.keySet().removeIf(k -> k.startsWith(world + ":"));
            pendingCounts.remove(world);
            activeCounts.remove(world);
            WorldStatsRegistry.remove(world);
            File worldDir = new File(CACHE_DIR, world);
            if (worldDir.exists() && worldDir.isDirectory()) {
                for (File f : worldDir.listFiles()) f.delete();
                worldDir.delete();
            }
        }
    }

    private static final class CachedBlock {
        final String world; final int x, y, z; final Material material; final long createdAt;
        CachedBlock(String world, int x, int y, int z, Material material) {
            this.world = world; this.x = x; this.y = y; this.z = z; this.material = material;
            this.createdAt = System.currentTimeMillis();
        }
        boolean isExpired() { return System.currentTimeMillis() - createdAt > EXPIRY_MILLIS; }
        /**
         * Resolves the world by name through TaskManager on every call; a null result makes the
         * apply task skip the block.
         */
        World getWorld() { return TaskManager.findWorldFallback(world); }
    }
}
