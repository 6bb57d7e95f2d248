/*
 * Keeps structure blocks read from disk and places them in a world in bounded batches. A daemon
 * thread started when the class loads checks the structures_dynamic folder every three seconds. It
 * parses each new or changed .json file into a position/material cache and rebuilds one merged
 * cache whenever any file's cache changes. queueCachedStructures registers that merged cache with
 * the macro decision registry and feeds its blocks, through the rate limiter, into a new per-world
 * instance. Each instance queues block changes, and drain passes submit up to 256 of them to the
 * batch manager, which records each in the block cache and defers the actual placement.
 */
package com.eldato.scheduler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.eldato.api.ListenerManager;
import com.eldato.api.EldaToAPI;
import com.eldato.decisions.DecisionHandler;
import com.eldato.decisions.DecisionKey;
import com.eldato.decisions.DecisionRegistry;
import com.eldato.governor.Governor;
import com.eldato.monitor.WorldStatsRegistry;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.BlockCache;
import com.eldato.threading.TaskManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Async caching prefetcher for structures.
 *
 * Loads structure JSON files from disk on a background thread and caches block
 * positions and material assignments. Cached blocks are enqueued into a
 * world-bound apply queue and applied in limited batches.
 */
public final class StructureBatchTask {

    /**
     * Caps the changes submitted per drainQueue pass; anything left makes the drain reschedule
     * itself on the world queue.
     */
    private static final int BLOCKS_PER_TICK = 256;
    private static final int QUEUE_THRESHOLD = 512;
    /**
     * Relative path, so it resolves against the process working directory; StructureData uses the
     * same folder name, so both pollers read the same files.
     */
    private static final File STRUCTURE_DIR = new File("structures_dynamic");
    private static final Gson GSON = new Gson();

    // --- Shared caches ---
    private static final Map<File, Long> lastModifiedTimes = new ConcurrentHashMap<>();
    /**
     * One parsed cache per .json file; mergeCaches concatenates the values into mergedCache.
     */
    private static final Map<File, StructureCache> loadedCaches = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole reference, never changed in place, and volatile so queueCachedStructures
     * sees the latest merge; null when no loaded file holds any block.
     */
    private static volatile StructureCache mergedCache;
    /**
     * Read once into a local in placeBlock, so a concurrent setListenerManager cannot turn it null
     * between the check and the call.
     */
    private static volatile ListenerManager listenerManager;
    /**
     * One flag for the whole class; every queueCachedStructures call overwrites it with its
     * debugFlag.
     */
    private static volatile boolean debug = false;

    static {
        // Started from the static initializer, so the first use of the class starts exactly one
        // poller per class load; as a daemon it does not keep the JVM alive.
        Thread poller = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    reloadChangedFiles();
                    // The reload comes before the sleep, so the first scan runs as soon as the
                    // class loads.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the loop condition false and ends the
                    // thread.
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    // Any other error is printed and the loop keeps polling.
                    t.printStackTrace();
                }
            }
        }, "StructureBatchTask-HotRefresh");
        poller.setDaemon(true);
        poller.start();
    }

    /** Immutable cache of structure blocks */
    public static final class StructureCache {
        /**
         * positions[i] holds {x, y, z} for materials[i]; both arrays have one slot per block.
         */
        final int[][] positions;
        final Material[] materials;

        StructureCache(int[][] positions, Material[] materials) {
            this.positions = positions;
            this.materials = materials;
        }
    }

    /**
     * One pending placement, held in pendingBlocks until a drain pass submits it.
     */
    private static final class BlockChange {
        final int x, y, z;
        final Material material;

        BlockChange(int x, int y, int z, Material material) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
        }
    }

    /** JSON entry; the field names are the keys read from the files (a, b, c = coordinates, d = material name). */
    private static final class BlockEntry {
        int a, b, c;
        String d;
    }

    private final World world;
    private final BlockCache blockCache;
    /**
     * Written by enqueue from any thread and read by drainQueue, hence a lock-free concurrent
     * queue.
     */
    private final Queue<BlockChange> pendingBlocks = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a drain is scheduled until a pass finds the queue empty; enqueue
     * schedules a drain only when it flips this from false to true.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean(false);

    public StructureBatchTask(World world) {
        this.world = world;
        this.blockCache = BlockCache.forWorld(world);
    }

    /**
     * Drain limited number of pending block changes per tick.
     */
    private void drainQueue() {
        int processed = 0;
        // When the governor refuses, the flag is cleared and the queued blocks stay put until the
        // next enqueue schedules a drain.
        if (!Governor.canRunAsync()) {
            scheduled.set(false);
            return;
        }
        while (processed < BLOCKS_PER_TICK) {
            BlockChange change = pendingBlocks.poll();
            if (change == null) break;
            // Under backpressure the polled change goes back to the tail, behind newer changes,
            // and the pass ends; the non-empty check below then reschedules.
            if (TaskManager.pendingTasks() >= Governor.getPrefetchMaxApplyQueue()) {
                // Re-queue to avoid dropping work under backpressure
                pendingBlocks.offer(change);
                break;
            }
            Runnable r = () -> {
                blockCache.enqueue(world.getName(), change.x, change.y, change.z, change.material);
                TaskManager.enqueueDeferred(() -> placeBlock(change));
            };
            // The count is raised before submitting and lowered in the finally block, so it
            // balances even if the task throws; it covers the cache and defer step, not the later
            // placement.
            WorldStatsRegistry.addPendingApply(world.getName(), 1);
            BatchManager.submit(world.getName(), BatchManager.TaskType.STRUCTURE_GEN, () -> {
                try { r.run(); } finally { WorldStatsRegistry.removePendingApply(world.getName(), 1); }
            });
            processed++;
        }
        if (!pendingBlocks.isEmpty()) {
            TaskManager.enqueueWorld(this.world.getName(), this::drainQueue);
        } else {
            scheduled.set(false);
            // An enqueue between the empty check and this reset found the flag still set, so it
            // is drained here.
            if (!pendingBlocks.isEmpty() && scheduled.compareAndSet(false, true)) {
                TaskManager.enqueueWorld(this.world.getName(), this::drainQueue);
            }
        }
    }

    /**
     * Runs as a deferred TaskManager task and looks the world up by name at that time, returning
     * quietly if none is found or the material is null. The false flag tells Bukkit not to apply
     * physics updates.
     */
    private void placeBlock(BlockChange change) {
        World w = TaskManager.findWorldFallback(this.world.getName());
        if (w == null) return;
        if (change.material == null) return;
        Block block = w.getBlockAt(change.x, change.y, change.z);
        block.setType(change.material, false);
        ListenerManager l = listenerManager;
        if (l != null) {
            l.notifyStructureEvent(new EldaToAPI.StructureEvent(w, change.x, change.y, change.z, change.material.name()));
        }
    }

    /**
     * Runs only on the poller thread. Example: a.json with lastModified 1000 is loaded on the
     * first pass and skipped while it stays 1000. A file whose load fails gets no timestamp, so it
     * is retried every poll, and any earlier cache for it is kept.
     */
    private static void reloadChangedFiles() {
        if (!STRUCTURE_DIR.exists()) STRUCTURE_DIR.mkdirs();
        // listFiles returns null when the folder cannot be listed; that poll then changes nothing.
        File[] files = STRUCTURE_DIR.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return;
        boolean changed = false;
        for (File file : files) {
            long lm = file.lastModified();
            Long prev = lastModifiedTimes.get(file);
            // prev is unboxed for the comparison, so the timestamps are compared by value.
            if (prev == null || prev != lm) {
                StructureCache cache = loadCacheFile(file);
                if (cache != null) {
                    loadedCaches.put(file, cache);
                    lastModifiedTimes.put(file, lm);
                    changed = true;
                    if (debug) System.out.println("[StructureBatchTask] Reloaded file: " + file.getName());
                }
            }
        }
        // A file gone from the directory drops its cache, and is loaded afresh if it comes back.
        changed |= loadedCaches.keySet().retainAll(List.of(files));
        lastModifiedTimes.keySet().retainAll(List.of(files));
        if (changed) {
            mergeCaches();
        }
    }

    /**
     * Gson reads a JSON array of objects keyed a, b, c, d; a missing coordinate stays 0. An empty
     * file or an empty array returns null, which the caller treats as not loaded.
     */
    private static StructureCache loadCacheFile(File file) {
        try (FileReader reader = new FileReader(file)) {
            Type type = new TypeToken<List<BlockEntry>>() {}.getType();
            List<BlockEntry> entries = GSON.fromJson(reader, type);
            if (entries == null || entries.isEmpty()) return null;
            // Example: [{"a":1,"b":64,"c":2,"d":"OAK_LOG"}] gives pos[0] = {1, 64, 2} and mats[0]
            // = OAK_LOG; a missing or unknown d falls back to STONE.
            int[][] pos = new int[entries.size()][3];
            Material[] mats = new Material[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                BlockEntry e = entries.get(i);
                pos[i][0] = e.a;
                pos[i][1] = e.b;
                pos[i][2] = e.c;
                try {
                    mats[i] = Material.valueOf(e.d);
                } catch (Exception ex) {
                    mats[i] = Material.STONE;
                }
            }
            return new StructureCache(pos, mats);
        } catch (IOException | RuntimeException e) {
            // Malformed JSON throws a parse error, or yields a null entry (a stray comma), and
            // fails the load like a read error.
            if (debug) e.printStackTrace();
            return null;
        }
    }

    /**
     * Concatenates every file's blocks in the map's iteration order, which ConcurrentHashMap
     * leaves unspecified, so blocks from different files have no fixed order. Files with 3 and 5
     * blocks merge to 8. The position arrays are shared with the per-file caches.
     */
    private static void mergeCaches() {
        List<int[]> posList = new ArrayList<>();
        List<Material> matList = new ArrayList<>();
        for (StructureCache c : loadedCaches.values()) {
            for (int i = 0; i < c.positions.length; i++) {
                posList.add(c.positions[i]);
                matList.add(c.materials[i]);
            }
        }
        if (posList.isEmpty()) {
            mergedCache = null;
        } else {
            mergedCache = new StructureCache(posList.toArray(new int[0][]), matList.toArray(new Material[0]));
            if (debug) System.out.println("[StructureBatchTask] Merged cache rebuilt, total blocks: " + mergedCache.positions.length);
        }
    }

    /**
     * Queue cached structures for a world by draining them into this world's
     * StructureBatchTask instance.
     */
    public static void queueCachedStructures(JavaPlugin plugin, World world, boolean debugFlag, RateLimiter limiter) {
        // Set before the null checks, so even a call that queues nothing changes the class-wide
        // flag.
        debug = debugFlag;
        if (limiter == null) return;
        StructureCache cache = mergedCache;
        if (cache == null) return;

        // Route to MacroDecision cache (best-effort, non-throwing)
        DecisionRegistry registry = EldaToAPI.getMacroDecisionCache();
        if (registry != null) {
            try {
                // The key depends only on the world name. Once a handler is registered for it,
                // later calls reuse that handler's cache until a reload replaces the merged cache.
                DecisionKey key = DecisionKey.of(world.getName(), 0, 0, 32, STRUCTURE_DIR.getName(), "v1");
                var existing = registry.handlerFor(key);
                if (existing != null) {
                    // A handler of another type is left in place, and the merged cache read above
                    // is used.
                    if (existing instanceof CachedStructureDecision csd) {
                        // A handler from before a reload is replaced, so reloaded files reach
                        // this world.
                        if (csd.getCache() != cache) registry.register(key, csd = new CachedStructureDecision(cache));
                        // After a replacement this is the same merged cache, so the blocks queued
                        // below always come from the current merge.
                        cache = csd.getCache();
                    }
                } else {
                    registry.register(key, new CachedStructureDecision(cache));
                }
            } catch (Throwable t) {
                if (debug) plugin.getLogger().warning("[EldaTo] MacroDecision cache error: " + t.getMessage());
            }
        }

        // A fresh instance per call, with its own queue and flag, so calls for the same world
        // drain independently.
        StructureBatchTask task = new StructureBatchTask(world);
        // Each block takes a permit and hands it back right after it is enqueued. The loop stops
        // at the first refused permit, and the rest of the cache is not queued by this call.
        for (int i = 0; i < cache.positions.length && limiter.tryAcquire(EldaToAPI.CAT_API, EldaToAPI.KEY_STRUCTURE); i++) {
            int[] pos = cache.positions[i];
            task.enqueue(pos[0], pos[1], pos[2], cache.materials[i]);
            limiter.release(EldaToAPI.CAT_API, EldaToAPI.KEY_STRUCTURE);
        }
        if (debug) plugin.getLogger().info("[EldaTo] Queued " + cache.positions.length + " structure blocks for " + world.getName());
    }

    /**
     * Holds the merged cache it was built with; queueCachedStructures compares that reference to
     * tell whether a reload has happened since registration.
     */
    private static final class CachedStructureDecision implements DecisionHandler {
        private final StructureCache cache;
        CachedStructureDecision(StructureCache cache) { this.cache = cache; }
        @Override public String name() { return "structure"; }
        @Override public void attachThread(BlockCache cache) { /* no-op */ }
        StructureCache getCache() { return cache; }
    }

    public static void setListenerManager(ListenerManager manager) {
        listenerManager = manager;
    }

    /**
     * Deletes every entry in the folder, not only .json files, and then empties both maps and the
     * merged cache. The next poll then finds nothing to load.
     */
    public static void clearCache() {
        if (!STRUCTURE_DIR.exists()) return;
        File[] files = STRUCTURE_DIR.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        loadedCaches.clear();
        lastModifiedTimes.clear();
        mergedCache = null;
        if (debug) System.out.println("[StructureBatchTask] Cleared dynamic folder and cache");
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    /**
     * The block is offered before the flag is tested, so a drain scheduled here, or one already
     * running, will see it.
     */
    public void enqueue(int x, int y, int z, Material material) {
        pendingBlocks.offer(new BlockChange(x, y, z, material));
        WorldStatsRegistry.setPendingPreload(world.getName(), pendingBlocks.size());
        if (scheduled.compareAndSet(false, true)) {
            TaskManager.enqueueWorld(world.getName(), this::drainQueue);
        }
    }

}
