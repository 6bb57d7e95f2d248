/*
 * Counts process-wide task completions in static atomic integers. Once enabled, it writes them to
 * a Logger every ten seconds from a single daemon thread. Producers may call the completion hooks
 * and the virtual start/complete pair from any thread. The getters and logMetrics read the
 * counters without resetting them. Nothing is scheduled until configure() runs with enable set to
 * true, and logMetrics stays silent while disabled or while no logger is set. shutdown() stops the
 * scheduler thread.
 */
package com.eldato.metrics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class MetricsLogger {
    private static final AtomicInteger cpuCompleted = new AtomicInteger(0);
    private static final AtomicInteger ioCompleted = new AtomicInteger(0);
    private static final AtomicInteger effCompleted = new AtomicInteger(0);
    private static final AtomicInteger virtualActive = new AtomicInteger(0);
    private static final AtomicInteger virtualCompleted = new AtomicInteger(0);
    
    private static boolean enabled = false;
    private static Logger logger;
    /**
     * A daemon thread, so this scheduler never keeps the JVM running on its own.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "EldaTo-MetricsLogger");
        t.setDaemon(true);
        return t;
    });
    
    public static void configure(Logger log, boolean enable) {
        logger = log;
        enabled = enable;
        
        if (enabled) {
            // Log metrics every 10 seconds
            scheduler.scheduleAtFixedRate(MetricsLogger::logMetrics, 10, 10, TimeUnit.SECONDS);
        }
    }
    
    public static void onCpuTaskComplete() {
        cpuCompleted.incrementAndGet();
    }
    
    public static void onIoTaskComplete() {
        ioCompleted.incrementAndGet();
    }
    
    public static void onEffTaskComplete() {
        effCompleted.incrementAndGet();
    }
    
    public static void onVirtualTaskStart() {
        virtualActive.incrementAndGet();
    }
    
    /**
     * Pairs with onVirtualTaskStart. The two counters change in separate atomic steps, so a reader
     * in between may see active already lowered but completed not yet raised.
     */
    public static void onVirtualTaskComplete() {
        virtualActive.decrementAndGet();
        virtualCompleted.incrementAndGet();
    }
    
    public static int getCpuCompleted() {
        return cpuCompleted.get();
    }
    
    public static int getIoCompleted() {
        return ioCompleted.get();
    }
    
    public static int getEffCompleted() {
        return effCompleted.get();
    }
    
    public static int getVirtualActive() {
        // A completion without a matching start can drive the raw counter below zero; callers and
        // logMetrics then see 0 instead.
        return Math.max(0, virtualActive.get());
    }
    
    public static int getVirtualCompleted() {
        return virtualCompleted.get();
    }
    
    public static void logMetrics() {
        if (!enabled) return;
        // Reads the static field once into a local, so the null check and the log call use the
        // same Logger even if configure() runs concurrently.
        Logger log = logger;
        if (log == null) return;
        
        log.info("[EldaTo] Metrics: CPU completed tasks=" + cpuCompleted.get()
            + ", IO completed tasks=" + ioCompleted.get()
            + ", EFF completed tasks=" + effCompleted.get()
            + ", VIRT active=" + getVirtualActive()
            + ", VIRT completed=" + virtualCompleted.get());
    }
    
    public static void shutdown() {
        scheduler.shutdownNow();
    }
}
