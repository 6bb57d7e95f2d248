/*
 * Traces rays through EldaToAPI.rayTracing() in the world's generated terrain and works out the
 * expected hits from the ground height found by top(). It covers a ray straight down, rays that
 * hit nothing, line of sight that ends short of the ground, and a reflective ray whose energy is
 * the product of the reflectivities at its bounces.
 */
package com.eldato.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.World;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.api.ray.PulseRayHit;
import com.eldato.api.ray.PulseRayProfile;
import com.eldato.api.ray.PulseRayRequest;
import com.eldato.api.ray.PulseRayResult;

/** Ray tracing through EldaToAPI.rayTracing() and the PulseRuntime stand-in: hits, clear rays and bounces. */
class PulseRayTracingTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception { s = TestServer.start(); }

    @AfterAll
    static void stop() { s.stop(); }

    /**
     * Scans down from y = 127 and returns the first non-air y; it stops at 0 even if the whole
     * column is air.
     */
    private static int top(World w, int x, int z) {
        int y = 127;
        while (y > 0 && w.getBlockAt(x, y, z).getType().isAir()) y--;
        return y;
    }

    private static PulseRayResult trace(Vector origin, Vector direction, double max, int bounces, PulseRayProfile profile) {
        return EldaToAPI.rayTracing().trace(new PulseRayRequest(s.world(), origin, direction, max, bounces, profile));
    }

    @Test
    void aRayDownHitsTheTopBlockOfItsColumn() {
        World w = s.world();
        int top = top(w, 5, 7);
        // The direction has length 3, yet the expected distance below is in blocks, so direction
        // length does not scale the distance.
        PulseRayResult r = trace(new Vector(5.5, 100.5, 7.5), new Vector(0, -3, 0), 64, 0, PulseRayProfile.AI_VISIBILITY);
        assertTrue(r.anyHit());
        // The ray meets the top face at top + 1; with top = 63 the distance is 100.5 - 64 = 36.5.
        double distance = 100.5 - (top + 1);
        assertEquals(distance, r.firstDistance(), 1e-9);
        assertEquals(1, r.hits().size());
        PulseRayHit hit = r.hits().get(0);
        assertEquals(distance, hit.distance(), 1e-9);
        assertEquals(5.5, hit.position().getX(), 1e-9);
        assertEquals(top + 1, hit.position().getY(), 1e-9);
        assertEquals(7.5, hit.position().getZ(), 1e-9);
        // Hitting the top face from above gives an upward normal.
        assertEquals(1.0, hit.normal().getY(), 1e-9);
        assertEquals(w.getBlockAt(5, top, 7).getType().name(), hit.label());
        assertEquals(PulseRayProfile.AI_VISIBILITY, r.profile());
        assertEquals(0, r.bounces());
        // Without bounces no energy is lost.
        assertEquals(1.0, r.energy(), 1e-9);
    }

    @Test
    void aRayThroughOpenAirOrStoppingShortHitsNothing() {
        World w = s.world();
        // Straight up, nothing is hit, so none of the 2 allowed bounces is used.
        PulseRayResult up = trace(new Vector(5.5, 100.5, 7.5), new Vector(0, 1, 0), 64, 2, PulseRayProfile.GENERIC);
        assertFalse(up.anyHit());
        assertTrue(up.hits().isEmpty());
        assertEquals(0, up.bounces());
        // Line of sight to a point half a block above the ground: clear when the ray stops there,
        // blocked when it may reach the ground.
        Vector from = new Vector(5.5, 100.5, 7.5);
        Vector to = new Vector(5.5, top(w, 5, 7) + 1.5, 7.5);
        // The ground lies 0.5 below the target, so maxDistance gap stops short of it, while gap +
        // 1 reaches it; with top = 63, gap is 36, the ground is 36.5 away and 37 covers it.
        double gap = from.getY() - to.getY();
        assertTrue(EldaToAPI.hasLineOfSight(w, from, to, gap));
        assertFalse(EldaToAPI.hasLineOfSight(w, from, to, gap + 1));
    }

    @Test
    void aReflectingRayCountsItsBouncesAndLosesEnergyAtEach() {
        Vector origin = new Vector(0.5, 100.5, 0.5);
        Vector direction = new Vector(1, -2, 0.5);
        PulseRayResult r = trace(origin, direction, 256, 3, PulseRayProfile.SOUND_REFLECTIVE);
        assertTrue(r.anyHit());
        assertTrue(r.bounces() >= 1 && r.bounces() <= 3, "bounces=" + r.bounces());
        assertTrue(r.hits().size() >= r.bounces(), "a bounce without its hit");
        double energy = 1.0;
        // The expected energy multiplies the reflectivity of each hit that caused a bounce,
        // starting from 1.0.
        for (int i = 0; i < r.bounces(); i++) energy *= r.hits().get(i).reflectivity();
        assertEquals(energy, r.energy(), 1e-9);
        assertTrue(r.energy() < 1.0);
        assertEquals(r.hits().get(0).distance(), r.firstDistance(), 1e-9);
        assertEquals(PulseRayProfile.SOUND_REFLECTIVE, r.profile());
        // The same ray without reflections stops at its first hit with full energy.
        PulseRayResult single = EldaToAPI.rayTracing().trace(s.world(), origin, direction, 256, PulseRayProfile.GENERIC);
        assertEquals(0, single.bounces());
        assertEquals(1.0, single.energy(), 1e-9);
        assertEquals(r.firstDistance(), single.firstDistance(), 1e-9);
    }
}
