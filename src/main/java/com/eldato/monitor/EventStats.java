/*
 * Holds four independent thread-safe event counters: dispatched, handled, failed and skipped. Each
 * is raised by its record method and read by its getter. Nothing ties them together, so handled
 * plus failed plus skipped need not equal dispatched. reset() zeroes them one at a time rather
 * than as a single atomic step.
 */
package com.eldato.monitor;

import com.eldato.api.ListenerManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class EventStats {

    private final AtomicInteger dispatched = new AtomicInteger(0);
    private final AtomicInteger handled = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);
    private final AtomicInteger skipped = new AtomicInteger(0);

    private final ListenerManager listeners;

    public EventStats(ListenerManager listeners) {
        this.listeners = listeners;
    }

    public void recordDispatch() { dispatched.incrementAndGet(); }
    public void recordHandled() { handled.incrementAndGet(); }
    public void recordFailure() { failed.incrementAndGet(); }
    public void recordSkip() { skipped.incrementAndGet(); }

    public int getDispatched() { return dispatched.get(); }
    public int getHandled() { return handled.get(); }
    public int getFailed() { return failed.get(); }
    public int getSkipped() { return skipped.get(); }

    public void reset() {
        dispatched.set(0);
        handled.set(0);
        failed.set(0);
        skipped.set(0);
    }
}
