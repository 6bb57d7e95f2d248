package com.eldato.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldato.threading.TaskManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The limiter reads its load from TaskManager.getMspt(), which returns the last reading fed to
 * TaskManager.recordMspt for 5 s. With no server, computeMspt uses a baseline of 20, so readings
 * above 200 are rejected. Every test records its own reading first.
 */
class RateLimiterTest {

    /** Below the threshold the world cap stays at maxPermits. */
    private static final double IDLE_MSPT = 1.0;

    @Test
    void globalCapRefusesAcrossWorldsAndReleaseFreesAPermit() {
        TaskManager.recordMspt(IDLE_MSPT);
        RateLimiter limiter = new RateLimiter(3, 45, 55, false);

        assertTrue(limiter.tryAcquire("w1", "a"));
        assertTrue(limiter.tryAcquire("w2", "a"));
        assertTrue(limiter.tryAcquire("w3", "a"));
        // No world or task holds more than one permit; only the global count is at 3.
        assertFalse(limiter.tryAcquire("w4", "a"));
        assertEquals(3, limiter.getGlobalCount());

        limiter.release("w1", "a");
        assertTrue(limiter.tryAcquire("w4", "a"));
        assertEquals(3, limiter.getGlobalCount());
    }

    @Test
    void worldCapShrinksUnderLoadAndRefusesOnlyThatWorld() {
        TaskManager.recordMspt(90.0);
        RateLimiter limiter = new RateLimiter(64, 45, 55, false);

        // 64 * 45 / 90 = 32; the cap is recomputed on each acquire.
        for (int i = 0; i < 32; i++) {
            assertTrue(limiter.tryAcquire("busy", "t" + i), "permit " + i);
        }
        assertEquals(32, limiter.getWorldLimit("busy"));
        assertFalse(limiter.tryAcquire("busy", "other"));
        // Global (32 of 64) and other worlds are untouched by this world's cap.
        assertTrue(limiter.tryAcquire("calm", "t0"));

        limiter.release("busy", "t0");
        assertTrue(limiter.tryAcquire("busy", "other"));

        // A reading computeMspt rejects (over 200 with a healthy baseline) keeps 90 in effect.
        TaskManager.recordMspt(250.0);
        limiter.tryAcquire("calm", "t1");
        assertEquals(32, limiter.getWorldLimit("calm"));
    }

    @Test
    void worldCapShrinksFromTheThresholdOnAndNeverBelowOne() {
        RateLimiter limiter = new RateLimiter(64, 45, 55, false);

        TaskManager.recordMspt(54.9);
        limiter.tryAcquire("w", "t");
        assertEquals(64, limiter.getWorldLimit("w"));

        // At the threshold itself: (int) (64 * 45 / 55.0) = (int) 52.36 = 52.
        TaskManager.recordMspt(55.0);
        limiter.tryAcquire("w", "t");
        assertEquals(52, limiter.getWorldLimit("w"));

        // 2 * 1 / 200 = 0.01 is floored at one permit.
        RateLimiter tiny = new RateLimiter(2, 1, 55, false);
        TaskManager.recordMspt(200.0);
        assertTrue(tiny.tryAcquire("w", "a"));
        assertEquals(1, tiny.getWorldLimit("w"));
        assertFalse(tiny.tryAcquire("w", "b"));
    }

    @Test
    void releaseDropsCountersOnlyOnceTheyReachZero() throws ReflectiveOperationException {
        TaskManager.recordMspt(IDLE_MSPT);
        RateLimiter limiter = new RateLimiter(8, 45, 55, false);
        Map<?, ?> taskCounts = map(limiter, "taskCounts");
        Map<?, ?> worldCounts = map(limiter, "worldCounts");

        assertTrue(limiter.tryAcquire("w", "a"));
        assertTrue(limiter.tryAcquire("w", "a"));
        limiter.release("w", "a");
        // Still held once: the live counters must stay.
        assertEquals(1, limiter.getTaskCount("w", "a"));
        assertEquals(1, limiter.getWorldCount("w"));
        assertEquals(1, taskCounts.size());
        assertEquals(1, worldCounts.size());

        limiter.release("w", "a");
        assertEquals(0, limiter.getGlobalCount());
        assertEquals(0, limiter.getTaskCount("w", "a"));
        assertEquals(0, limiter.getWorldCount("w"));
        assertTrue(taskCounts.isEmpty(), "task counter at zero must be dropped");
        assertTrue(worldCounts.isEmpty(), "world counter at zero must be dropped");
    }

    private static Map<?, ?> map(RateLimiter limiter, String name) throws ReflectiveOperationException {
        Field field = RateLimiter.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(limiter);
    }
}
