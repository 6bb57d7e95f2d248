package com.eldato.governor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.turbo.TurboManager;

/** The governor's mode following measured tick times and apply queue, SAFE aborting turbo, and the override. */
class GovernorTest {
    private static final double DEGRADED_ENTER = 6.0;
    private static final double SAFE_ENTER = 15.0;
    private static final double SAFE_EXIT = 9.0;
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start(
                "governor.startup-grace-seconds", 0,
                "governor.interval-ticks", 10,
                "governor.thresholds.target-mspt", 3.0,
                "governor.thresholds.degraded-enter-mspt", DEGRADED_ENTER,
                "governor.thresholds.safe-enter-mspt", SAFE_ENTER,
                "governor.thresholds.safe-exit-mspt", SAFE_EXIT,
                "governor.apply-queue.degrade-threshold", 500,
                "threading.chunk-gen-radius", 0);
    }

    @AfterAll
    static void stop() { s.stop(); }

    private static GovernorLevel mode() { return Governor.getState().getMode(); }

    /** A task on the server that makes every tick last at least ms. */
    private static BukkitTask slowTicks(long ms) {
        return Bukkit.getScheduler().runTaskTimer(s.plugin, () -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, 1, 1);
    }

    @Test
    void modeFollowsLoadToSafeAbortingTurboAndLeavesSafeBelowTheExitThreshold() throws Exception {
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.NORMAL, 300));
        assertTrue(TurboManager.engage("world", null));

        BukkitTask load = slowTicks(10);
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.DEGRADED, 300), "mode " + mode());
        assertTrue(TurboManager.isActive("world"), "DEGRADED keeps turbo");
        load.cancel();

        load = slowTicks(25);
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.SAFE, 300), "mode " + mode());
        assertFalse(TurboManager.isActive("world"));
        assertTrue(TestServer.LOG.stream().anyMatch(l -> l.contains("Turbo aborted (safe)")), "the governor aborts turbo on entering SAFE");
        load.cancel();

        // Every state the governor publishes on the way down.
        List<ThrottleSettings> states = new ArrayList<>();
        assertTrue(s.tickUntil(() -> {
            ThrottleSettings st = Governor.getState();
            if (states.isEmpty() || states.get(states.size() - 1) != st) states.add(st);
            return st.getMode() == GovernorLevel.NORMAL;
        }, 500), "mode " + mode());
        int exit = 0;
        while (states.get(exit).getMode() == GovernorLevel.SAFE) exit++;
        assertTrue(states.subList(0, exit).stream().anyMatch(st -> st.getMspt() < SAFE_ENTER), "SAFE held below its entry threshold");
        assertTrue(states.subList(0, exit).stream().allMatch(st -> st.getMspt() > SAFE_EXIT), "SAFE held until the exit threshold");
        assertEquals(GovernorLevel.DEGRADED, states.get(exit).getMode(), "SAFE steps down to DEGRADED first");
        assertTrue(states.get(exit).getMspt() <= SAFE_EXIT);
        assertTrue(states.get(states.size() - 1).getMspt() < DEGRADED_ENTER);
    }

    @Test
    void aLongApplyQueueDegradesUntilItDrains() throws Exception {
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.NORMAL, 300));
        for (int i = 0; i < 5000; i++) s.plugin.enqueueBackgroundApply(() -> {});
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.DEGRADED, 20), "mode " + mode());
        assertEquals("applyQueue>=threshold", Governor.getState().getReason());
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.NORMAL, 200), "mode " + mode());
    }

    @Test
    void overrideWinsOverLoadUntilClearedAndSafeResetsThePreferredMode() throws Exception {
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.NORMAL, 300));
        s.console("eldato mode aggressive");
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.AGGRESSIVE, 30), "a healthy server runs the preferred mode");

        s.console("eldato mode safe");
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.SAFE, 30));
        s.server.runTicks(50);
        assertEquals(GovernorLevel.SAFE, mode(), "the override holds on a healthy server");
        assertEquals("manual", Governor.getState().getReason());
        assertEquals(GovernorLevel.NORMAL, Governor.getPreferredMode(), "entering SAFE resets the preference");

        s.console("eldato mode clear");
        assertTrue(s.tickUntil(() -> mode() == GovernorLevel.NORMAL, 50), "mode " + mode());
    }
}
