/*
 * Tracks four gauges of executor work: running, queued, waiting and blocked. Each is raised by its
 * begin or enqueue method and lowered by the matching end or dequeue method. Callers must pair
 * these calls, because an unpaired end or dequeue leaves a gauge negative and nothing clamps it.
 * reset() zeroes the gauges one at a time, so work that starts before a reset and ends after it
 * can leave a count below zero.
 */
package com.eldato.monitor;

import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorStats {
    private final AtomicInteger running = new AtomicInteger(0);
    private final AtomicInteger queued = new AtomicInteger(0);
    private final AtomicInteger waiting = new AtomicInteger(0);
    private final AtomicInteger blocked = new AtomicInteger(0);

    public void beginRunning() { running.incrementAndGet(); }
    public void enqueue() { queued.incrementAndGet(); }
    public void beginWaiting() { waiting.incrementAndGet(); }
    public void beginBlocked() { blocked.incrementAndGet(); }
    public void endRunning() { running.decrementAndGet(); }
    public void dequeue() { queued.decrementAndGet(); }
    public void endWaiting() { waiting.decrementAndGet(); }
    public void endBlocked() { blocked.decrementAndGet(); }

    public int getRunning() { return running.get(); }
    public int getQueued() { return queued.get(); }
    public int getWaiting() { return waiting.get(); }
    public int getBlocked() { return blocked.get(); }

    public void reset() {
        running.set(0);
        queued.set(0);
        waiting.set(0);
        blocked.set(0);
    }
}
