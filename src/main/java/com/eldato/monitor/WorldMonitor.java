/*
 * Caches a snapshot of one Bukkit world, looked up by name: its loaded-chunk count, its entity
 * count, its queue size from TaskManager, and the last reported MSPT. recordMspt is the only
 * method that refreshes these values. When the world is not loaded, it changes nothing, not even
 * the stored MSPT. printStatus logs the cached values through the server logger.
 */
package com.eldato.monitor;

import com.eldato.threading.TaskManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class WorldMonitor {

    private final String worldName;

    private final AtomicInteger loadedChunks = new AtomicInteger(0);
    private final AtomicInteger entityCount = new AtomicInteger(0);
    private final AtomicInteger pendingTasks = new AtomicInteger(0);
    /**
     * Starts at 50.0, so a monitor whose world is missing still reports 50 until an update
     * succeeds.
     */
    private volatile double mspt = 50.0D;

    public WorldMonitor(String worldName) {
        this.worldName = worldName;
        recordMspt(50.0D);
    }

    public void recordMspt(double newMspt) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        loadedChunks.set(world.getLoadedChunks().length);
        entityCount.set(world.getEntities().size());
        // NoSuchMethodError is caught so that a TaskManager lacking worldQueueSize at runtime
        // reports 0 pending instead of aborting the rest of the update.
        try {
            pendingTasks.set(TaskManager.worldQueueSize(worldName));
        } catch (NoSuchMethodError e) {
            pendingTasks.set(0);
        }
        this.mspt = newMspt;
    }

    public String getWorldName() { return worldName; }
    public int getLoadedChunks() { return loadedChunks.get(); }
    public int getEntityCount() { return entityCount.get(); }
    public int getPendingTasks() { return pendingTasks.get(); }
    public double getMspt() { return mspt; }

    public void printStatus() {
        Bukkit.getLogger().info("[WorldMonitor] World: " + worldName);
        Bukkit.getLogger().info("  Loaded Chunks: " + getLoadedChunks());
        Bukkit.getLogger().info("  Loaded Entities: " + getEntityCount());
        Bukkit.getLogger().info("  Pending Tasks: " + getPendingTasks());
        Bukkit.getLogger().info("  Current MSPT: " + getMspt());
    }
}
