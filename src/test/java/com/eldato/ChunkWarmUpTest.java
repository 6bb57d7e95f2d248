/*
 * Checks that the background warm-up loads exactly the square of chunks around each world's origin
 * at the configured radius. It then checks that engaging turbo on one world widens only that
 * world's square, up to turbo.scan-radius-max. Loaded chunks are compared as sets of "x,z"
 * strings.
 */
package com.eldato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.turbo.TurboManager;

/** The background chunk warm-up around each world's origin, wider while the world is in turbo. */
class ChunkWarmUpTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // An interval of 5 ticks makes the warm-up run soon. Radius 1 gives a 3x3 square of 9
        // chunks; in turbo the radius is 1 × 3 = 3, capped to 2, giving a 5x5 square of 25.
        s = TestServer.start(
                "chunk-gen.check-interval", 5,
                "threading.chunk-gen-radius", 1,
                "turbo.scan-radius-multiplier", 3.0,
                "turbo.scan-radius-max", 2);
    }

    @AfterAll
    static void stop() { s.stop(); }

    private static Set<String> loaded(String world) {
        Set<String> out = new HashSet<>();
        for (Chunk c : Bukkit.getWorld(world).getLoadedChunks()) out.add(c.getX() + "," + c.getZ());
        return out;
    }

    /**
     * Side 2r+1 around the origin; r = 1 yields the 9 keys from "-1,-1" to "1,1".
     */
    private static Set<String> square(int r) {
        Set<String> out = new HashSet<>();
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) out.add(x + "," + z);
        return out;
    }

    @Test
    void loadsTheChunksAroundTheOriginAndWiderInTurbo() throws Exception {
        assertTrue(s.tickUntil(() -> loaded("world").equals(square(1)) && loaded("world_nether").equals(square(1)), 100),
                "world " + loaded("world") + " nether " + loaded("world_nether"));
        // Twenty more ticks show the warm-up stops at the square and does not keep spreading.
        s.server.runTicks(20);
        assertEquals(square(1), loaded("world"), "no wider than the radius");

        assertTrue(TurboManager.engage("world", null));
        // radius 1 times 3, capped at 2
        assertTrue(s.tickUntil(() -> loaded("world").equals(square(2)), 100), "world " + loaded("world"));
        // The nether never entered turbo, so it stays at the radius-1 square.
        assertEquals(square(1), loaded("world_nether"), "only the turbo world scans wider");
    }
}
