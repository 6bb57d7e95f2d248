/*
 * Starts a server with small turbo credit settings: a cap of 10, a drain of 5 per second, a
 * minimum of 6 to start, and a recharge of 1 credit per second. It then checks engaging and its
 * refusals, draining until turbo ends, and recharge. The governor's SAFE mode is forced on and off
 * through its override.
 */
package com.eldato.turbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.governor.Governor;
import com.eldato.governor.GovernorLevel;

/** Per-world turbo: engaging and its refusals, credit draining to the end of turbo, and recharge. */
class TurboManagerTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // A startup grace of 0 lets the governor act from the first ticks.
        s = TestServer.start(
                "governor.startup-grace-seconds", 0,
                "threading.chunk-gen-radius", 0,
                "turbo.credit.max-seconds", 10.0,
                "turbo.credit.drain-per-second", 5.0,
                "turbo.credit.min-start-seconds", 6.0,
                "turbo.credit.recharge-seconds-per-credit", 1.0);
    }

    @AfterAll
    static void stop() { s.stop(); }

    /**
     * The override does not take effect at once. Up to 60 ticks are run until the governor's mode
     * matches the requested state.
     */
    private static void forceSafe(boolean safe) throws InterruptedException {
        if (safe) Governor.setOverride(GovernorLevel.SAFE, "test");
        else Governor.clearOverride();
        assertTrue(s.tickUntil(() -> (Governor.getState().getMode() == GovernorLevel.SAFE) == safe, 60));
    }

    @Test
    void engagesAKnownWorldButNotAnUnknownOneOrUnderSafe() throws Exception {
        assertFalse(TurboManager.engage("nowhere", null));
        assertFalse(TurboManager.isActive("nowhere"));

        forceSafe(true);
        assertFalse(TurboManager.engage("world_nether", null), "SAFE refuses turbo");
        assertFalse(TurboManager.isActive("world_nether"));
        forceSafe(false);

        assertTrue(TurboManager.engage("world_nether", null));
        assertTrue(TurboManager.isActive("world_nether"));
        // Engaging a world whose turbo is already active still returns true.
        assertTrue(TurboManager.engage("world_nether", null), "engaging again is accepted");
        TurboManager.abortAll("test");
        assertFalse(TurboManager.isActive("world_nether"));
    }

    @Test
    void creditDrainsToEndTurboThenRechargesOnlyWhileHealthy() throws Exception {
        // Up to 300 ticks are allowed for the world's credit to reach the full cap of 10.
        assertTrue(s.tickUntil(() -> TurboManager.getCreditSeconds("world") == 10, 300));
        assertTrue(TurboManager.engage("world", null));
        assertTrue(s.tickUntil(() -> TurboManager.getCreditSeconds("world") < 10, 30));
        // The first observed drop is from 10 to 5, one second's drain at 5 per second.
        assertEquals(5, TurboManager.getCreditSeconds("world"));
        assertTrue(TurboManager.isActive("world"));
        // Another 5 brings the credit to 0, and turbo must switch itself off.
        assertTrue(s.tickUntil(() -> !TurboManager.isActive("world"), 30), "turbo ends when its credit runs out");
        assertEquals(0, TurboManager.getCreditSeconds("world"));
        // Zero credit is below the minimum of 6 needed to start.
        assertFalse(TurboManager.engage("world", null), "too little credit");

        forceSafe(true);
        s.server.runTicks(60);
        assertEquals(0, TurboManager.getCreditSeconds("world"), "no recharge under SAFE");
        forceSafe(false);

        // At 1 credit per second, the credit should reach 1 within 30 ticks.
        assertTrue(s.tickUntil(() -> TurboManager.getCreditSeconds("world") >= 1, 30), "an idle healthy world recharges");
        assertFalse(TurboManager.engage("world", null), "still below the minimum to start");
        // Reaching 6 takes about six seconds of recharge, so up to 150 ticks are allowed.
        assertTrue(s.tickUntil(() -> TurboManager.getCreditSeconds("world") >= 6, 150));
        assertTrue(TurboManager.engage("world", null));
    }
}
