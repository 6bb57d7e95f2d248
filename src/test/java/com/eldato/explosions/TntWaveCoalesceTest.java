package com.eldato.explosions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.TNTPrimed;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;

/** TNT wave smoothing with coalescing: queued TNT in one grid cell merges into one capped blast. */
class TntWaveCoalesceTest {
    private static final List<String> BLASTS = TestServer.captureOutput("] explosion at ");
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start(
                "threading.chunk-gen-radius", 0,
                "explosion-waves.enabled", true,
                "explosion-waves.tnt.only-when-overloaded", false,
                "explosion-waves.tnt.random-jitter-ticks", 0,
                "explosion-waves.tnt.coalesce.enabled", true,
                "explosion-waves.tnt.coalesce.cell-size", 8,
                "explosion-waves.tnt.coalesce.max-radius", 6.0);
    }

    @AfterAll
    static void stop() {
        s.stop();
    }

    @Test
    void tntInOneCellMergesIntoOneBlastOfCappedRadius() throws Exception {
        double[][] at = {{17.5, 17.5}, {21.5, 21.5}, {49, 49}, {51, 51}, {53, 53}, {100, 100}};
        List<TNTPrimed> tnts = new ArrayList<>();
        for (double[] p : at) tnts.add(s.server.spawnTnt("world", p[0], 72, p[1]));
        assertTrue(s.tickUntil(() -> tnts.stream().allMatch(TNTPrimed::isDead), 100));
        assertTrue(BLASTS.isEmpty(), BLASTS.toString());

        assertTrue(s.tickUntil(() -> !BLASTS.isEmpty(), 10));
        Set<String> blasts = BLASTS.stream().map(l -> l.substring(l.indexOf("explosion at "), l.indexOf(" broke="))).collect(Collectors.toSet());
        // Two radius-4 blasts merge to sqrt(32); three would give sqrt(48) but are capped at 6.
        assertEquals(Set.of(
                "explosion at 19.5,72.0,19.5 power=" + (float) Math.sqrt(32),
                "explosion at 51.0,72.0,51.0 power=6.0",
                "explosion at 100.0,72.0,100.0 power=4.0"), blasts);
        s.server.runTicks(20);
        assertEquals(3, BLASTS.size(), BLASTS.toString());
    }
}
