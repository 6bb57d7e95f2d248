/*
 * Starts a server with policy.enabled set and the preferred governor mode set to aggressive under
 * the community edition. It then checks that policy is refused with a logged warning, while the
 * aggressive preferred mode survives both startup and later governor passes.
 */
package com.eldato.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.edition.Edition;
import com.eldato.edition.EditionResolver;
import com.eldato.governor.Governor;
import com.eldato.governor.GovernorLevel;

/** The policy gate under COMMUNITY: policy.enabled is refused with a warning and governor.preferred-mode is kept. */
class PolicyGateTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start("policy.enabled", true, "governor.preferred-mode", "aggressive");
    }

    @AfterAll
    static void stop() { s.stop(); }

    @Test
    void policyIsRefusedAndTheConfiguredPreferredModeIsKept() {
        assertEquals(Edition.COMMUNITY, EditionResolver.getEdition());
        // On failure, the message prints the whole captured log.
        assertTrue(TestServer.LOG.stream().anyMatch(l -> l.contains("POLICY_ENGINE is not available")), String.join("\n", TestServer.LOG));
        assertFalse(PolicyController.snapshot().enabled());
        assertEquals(GovernorLevel.AGGRESSIVE, Governor.getPreferredMode());
        // Running 60 ticks gives the governor repeated passes. A pass that reset the preferred
        // mode would show up in the next assertion.
        s.server.runTicks(60);
        assertEquals(GovernorLevel.AGGRESSIVE, Governor.getPreferredMode(), "after three governor passes");
    }
}
