package com.eldato.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
    private static final Logger PLUGIN_LOG = Logger.getLogger("EldaToCore");
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        PLUGIN_LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { LOG.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        s = TestServer.start("policy.enabled", true, "governor.preferred-mode", "aggressive");
    }

    @AfterAll
    static void stop() { s.stop(); }

    @Test
    void policyIsRefusedAndTheConfiguredPreferredModeIsKept() {
        assertEquals(Edition.COMMUNITY, EditionResolver.getEdition());
        assertTrue(LOG.stream().anyMatch(l -> l.contains("POLICY_ENGINE is not available")), String.join("\n", LOG));
        assertFalse(PolicyController.snapshot().enabled());
        assertEquals(GovernorLevel.AGGRESSIVE, Governor.getPreferredMode());
        s.server.runTicks(60);
        assertEquals(GovernorLevel.AGGRESSIVE, Governor.getPreferredMode(), "after three governor passes");
    }
}
