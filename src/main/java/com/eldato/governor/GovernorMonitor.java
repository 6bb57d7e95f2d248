/*
 * Detects a main thread that has stopped ticking. start has the main thread stamp lastBeat on
 * every tick and has a daemon executor compare that stamp with the clock every quarter of the
 * timeout. Once the silence reaches the timeout, the checker logs once, writes a debug dump and
 * puts Governor into its SAFE override. All state is static and is shared between the main thread
 * and the checker thread. start and stop are synchronized, and start calls stop first.
 */
package com.eldato.governor;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

import com.eldato.util.SchedulerCompat;

/**
 * Governor watchdog: a main-thread heartbeat, checked off the main thread. When the main thread
 * has not ticked for governor.watchdog.timeout-ms, one debug dump is written and SAFE is forced.
 */
final class GovernorMonitor {
    /**
     * Written by the heartbeat on the main thread and read by the checker thread, so it is
     * volatile.
     */
    private static volatile long lastBeat;
    /**
     * Set when a stall is reported and cleared by the first check that sees a recent beat, so each
     * separate stall produces exactly one dump.
     */
    private static volatile boolean stalled;
    private static SchedulerCompat.TaskHandle heartbeat;
    private static ScheduledExecutorService checker;

    private GovernorMonitor() {}

    /**
     * Calling stop first makes a repeated start replace the heartbeat and checker rather than run
     * a second pair.
     */
    static synchronized void start(JavaPlugin plugin) {
        stop();
        if (!plugin.getConfig().getBoolean("governor.watchdog.enabled", true)) return;
        // The 100 ms floor keeps timeoutMs / 4 at 25 ms or more, and scheduleAtFixedRate rejects a
        // zero period; a configured 40 becomes 100 and is checked every 25 ms.
        long timeoutMs = Math.max(100L, plugin.getConfig().getLong("governor.watchdog.timeout-ms", 10_000L));
        File dir = new File(plugin.getDataFolder(), plugin.getConfig().getString("governor.watchdog.dump-subdir", "debug/dumps"));

        // Reset before scheduling, so a stamp left from an earlier run cannot count as silence
        // straight away.
        lastBeat = System.currentTimeMillis();
        stalled = false;
        heartbeat = SchedulerCompat.runRepeating(plugin, () -> lastBeat = System.currentTimeMillis(), 1L, 1L);
        // A daemon thread, so the checker never keeps the JVM alive.
        checker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "EldaTo-Watchdog");
            t.setDaemon(true);
            return t;
        });
        // With the default 10000 ms timeout, checks run every 2500 ms, so a stall is reported
        // between 10000 and 12500 ms after the last beat.
        checker.scheduleAtFixedRate(() -> {
            long silentMs = System.currentTimeMillis() - lastBeat;
            // One dump per stall; a beat after it re-arms the watchdog.
            if (silentMs < timeoutMs) { stalled = false; return; }
            if (stalled) return;
            stalled = true;
            plugin.getLogger().severe("Main thread has not ticked for " + silentMs + " ms; writing a debug dump and forcing SAFE.");
            dir.mkdirs();
            DebugDump.writeDebugDump(plugin, dir, "watchdog");
            Governor.setSafeOverride("watchdog");
        }, timeoutMs / 4, timeoutMs / 4, TimeUnit.MILLISECONDS);
    }

    /**
     * Each handle is null-checked, so stop also works before any start; shutdownNow interrupts a
     * check that is still running.
     */
    static synchronized void stop() {
        if (heartbeat != null) heartbeat.cancel();
        if (checker != null) checker.shutdownNow();
        heartbeat = null;
        checker = null;
    }
}
