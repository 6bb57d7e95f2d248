/*
 * Keeps pending-preload and pending-apply counts per world name. A read-write lock per world
 * guards each WorldStats entry. Writers take the world's write lock and create the entry on first
 * use. Readers take the read lock and return a fresh WorldStats copy, so changing the returned
 * object does not affect the registry. pendingApply is floored at zero whenever it changes, while
 * pendingPreload is stored exactly as given.
 */
package com.eldato.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class WorldStatsRegistry {

    private static final Map<String, WorldStats> statsByWorld = new ConcurrentHashMap<>();
    private static final Map<String, ReentrantReadWriteLock> locksByWorld = new ConcurrentHashMap<>();

    private WorldStatsRegistry() {}

    public static void addPendingApply(String worldName, int delta) {
        ReentrantReadWriteLock lock = locksByWorld.computeIfAbsent(worldName, w -> new ReentrantReadWriteLock());
        lock.writeLock().lock();
        try {
            WorldStats stats = statsByWorld.computeIfAbsent(worldName, w -> new WorldStats(worldName));
            // Floors the result at zero: with pendingApply at 3, a delta of -5 gives 0, not -2.
            stats.pendingApply = Math.max(0, stats.pendingApply + delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void removePendingApply(String worldName, int delta) {
        ReentrantReadWriteLock lock = locksByWorld.computeIfAbsent(worldName, w -> new ReentrantReadWriteLock());
        lock.writeLock().lock();
        try {
            WorldStats stats = statsByWorld.computeIfAbsent(worldName, w -> new WorldStats(worldName));
            // Works as add with a negated delta, floored the same way: 2 minus 5 gives 0. A
            // negative delta raises the count.
            stats.pendingApply = Math.max(0, stats.pendingApply - delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void setPendingPreload(String worldName, int count) {
        ReentrantReadWriteLock lock = locksByWorld.computeIfAbsent(worldName, w -> new ReentrantReadWriteLock());
        lock.writeLock().lock();
        try {
            statsByWorld.computeIfAbsent(worldName, w -> new WorldStats(worldName)).pendingPreload = count;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void remove(String worldName) {
        // Drops both the stats and the lock entry while holding that lock. A later call for the
        // same name builds a new lock and starts again from zero.
        ReentrantReadWriteLock lock = locksByWorld.computeIfAbsent(worldName, w -> new ReentrantReadWriteLock());
        lock.writeLock().lock();
        try {
            statsByWorld.remove(worldName);
            locksByWorld.remove(worldName);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static WorldStats getStats(String worldName) {
        // Even a read creates a lock for an unknown world name. It adds no stats entry, though, so
        // the method returns null.
        ReentrantReadWriteLock lock = locksByWorld.computeIfAbsent(worldName, w -> new ReentrantReadWriteLock());
        lock.readLock().lock();
        try {
            WorldStats stats = statsByWorld.get(worldName);
            if (stats == null) return null;
            // The copy is made under the read lock, so the caller gets a consistent pair of counts
            // that later writes do not change.
            return new WorldStats(stats.worldName, stats.pendingPreload, stats.pendingApply);
        } finally {
            lock.readLock().unlock();
        }
    }

    public static int getPendingApply(String worldName) {
        ReentrantReadWriteLock lock = locksByWorld.computeIfAbsent(worldName, w -> new ReentrantReadWriteLock());
        lock.readLock().lock();
        try {
            WorldStats stats = statsByWorld.get(worldName);
            return stats != null ? Math.max(0, stats.pendingApply) : 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each world is copied under its own lock, so the map is not one consistent snapshot across
     * worlds. A world removed mid-loop makes getStats return null, and it is then skipped.
     */
    public static Map<String, WorldStats> getAllStats() {
        Map<String, WorldStats> snapshot = new ConcurrentHashMap<>();
        for (String world : statsByWorld.keySet()) {
            WorldStats stats = getStats(world);
            if (stats != null) snapshot.put(world, stats);
        }
        return snapshot;
    }

    /**
     * The fields are public and mutable. Entries held by the registry change only under their
     * world's write lock, and the private constructor starts both counts at zero.
     */
    public static final class WorldStats {
        public final String worldName;
        public int pendingPreload;
        public int pendingApply;

        private WorldStats(String worldName) {
            this(worldName, 0, 0);
        }

        public WorldStats(String worldName, int pendingPreload, int pendingApply) {
            this.worldName = worldName;
            this.pendingPreload = pendingPreload;
            this.pendingApply = pendingApply;
        }

        public String describe() {
            return "WorldStats{worldName='" + worldName + "', pendingPreload=" + pendingPreload + ", pendingApply=" + pendingApply + "}";
        }
    }
}
