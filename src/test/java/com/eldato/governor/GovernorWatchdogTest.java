/*
 * Checks that the governor watchdog, with a 500 ms timeout, leaves a ticking server alone, and
 * that once ticks stop it writes one non-empty dump and sets the override to SAFE. A second dump
 * comes only after ticks resume and stop again. The test thread drives the server: tickFor calls
 * tick by hand, while waitFor only sleeps, which the watchdog sees as a stall.
 */
package com.eldato.governor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;

/** The governor watchdog: a main thread that stops ticking gets one debug dump and forces SAFE. */
class GovernorWatchdogTest {
    private static final long TIMEOUT_MS = 500;
    private static TestServer s;
    private static File dumps;

    @BeforeAll
    static void start() throws Exception {
        dumps = new File("plugins/EldaToCore/watchdog-dumps");
        File[] old = dumps.listFiles();
        // Clears dumps from earlier runs so the count assertions start from zero.
        if (old != null) for (File f : old) f.delete();
        s = TestServer.start(
                "threading.chunk-gen-radius", 0,
                "governor.watchdog.enabled", true,
                "governor.watchdog.timeout-ms", TIMEOUT_MS,
                "governor.watchdog.dump-subdir", "watchdog-dumps");
    }

    @AfterAll
    static void stop() { s.stop(); }

    private static int dumpCount() {
        // Counts only files ending in -watchdog.txt; a folder that does not exist yet makes
        // listFiles return null, which counts as zero.
        File[] files = dumps.listFiles((d, n) -> n.endsWith("-watchdog.txt"));
        return files == null ? 0 : files.length;
    }

    /** Waits without ticking, up to ms, for the condition. */
    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        // Checks once more after the deadline, so a condition that came true during the last sleep
        // still passes.
        return condition.getAsBoolean();
    }

    /** Ticks every few milliseconds for ms. */
    private static void tickFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            s.server.tick();
            Thread.sleep(5);
        }
    }

    @Test
    void aStalledMainThreadGetsOneDumpPerStallAndForcesSafe() throws Exception {
        tickFor(2 * TIMEOUT_MS);
        assertEquals(0, dumpCount(), "a ticking server is left alone");
        assertNull(Governor.getOverride());

        assertTrue(waitFor(() -> dumpCount() == 1, 10 * TIMEOUT_MS), "no dump in " + dumps);
        assertTrue(waitFor(() -> Governor.getOverride() == GovernorLevel.SAFE, TIMEOUT_MS));
        assertTrue(dumps.listFiles()[0].length() > 0);
        // Stays stalled for two more timeouts (1000 ms) to show that one stall yields only one
        // dump.
        Thread.sleep(2 * TIMEOUT_MS);
        assertEquals(1, dumpCount(), "one dump per stall");

        assertTrue(s.tickUntil(() -> Governor.getState().getMode() == GovernorLevel.SAFE, 40));
        tickFor(TIMEOUT_MS);
        // After a timeout of ticking, waitFor stops ticking again, which makes a new stall and so
        // a second dump.
        assertTrue(waitFor(() -> dumpCount() == 2, 10 * TIMEOUT_MS), "ticking again re-arms the watchdog");
    }
}
