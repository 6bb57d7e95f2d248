/*
 * Installs a handler on the "EldaToCore" java.util.logging logger before the server starts, runs
 * one virtual task to completion, and then waits for the periodic metrics line. The handler, latch
 * and captured line are static because they are set up in @BeforeAll, before any test instance
 * exists.
 */
package com.eldato.metrics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;

/** With debug.enabled, MetricsLogger logs its periodic metrics line to the plug-in's logger. */
class MetricsLoggerTest {
    private static final CountDownLatch LOGGED = new CountDownLatch(1);
    private static final AtomicReference<String> LINE = new AtomicReference<>();
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // The handler is added before TestServer.start so that no line written during or after
        // enabling can be missed.
        Logger.getLogger("EldaToCore").addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                // compareAndSet keeps only the first matching line, so a later line can never
                // replace the text the assertions read.
                if (r.getMessage() != null && r.getMessage().startsWith("[EldaTo] Metrics:") && LINE.compareAndSet(null, r.getMessage())) {
                    LOGGED.countDown();
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        s = TestServer.start("debug.enabled", true);
    }

    @AfterAll
    static void stop() { s.stop(); }

    @Test
    void theMetricsLineIsLoggedPeriodically() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // Waiting for the virtual task to finish first means the metrics line that is due later
        // should count it as completed.
        s.plugin.submitVirtualTask(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The first line is due 10 s after enabling.
        assertTrue(LOGGED.await(20, TimeUnit.SECONDS), "no metrics line within 20 s");
        String line = LINE.get();
        assertTrue(line.contains("CPU completed tasks=") && line.contains("IO completed tasks=")
                && line.contains("EFF completed tasks=") && line.contains("VIRT active=0"), line);
        // The regex requires the line to end with a VIRT completed count of at least one, and no
        // leading zero.
        assertTrue(line.matches(".*VIRT completed=[1-9]\\d*$"), line);
    }
}
