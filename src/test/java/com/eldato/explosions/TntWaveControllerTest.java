package com.eldato.explosions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;

/** TNT wave smoothing without coalescing: primed TNT is cancelled and exploded in later waves of a capped size. */
class TntWaveControllerTest {
    private static final List<String> BLASTS = TestServer.captureOutput("] explosion at ");
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start(
                "threading.chunk-gen-radius", 0,
                "explosion-waves.enabled", true,
                "explosion-waves.tnt.only-when-overloaded", false,
                "explosion-waves.tnt.random-jitter-ticks", 0,
                "explosion-waves.tnt.max-explosions-per-wave", 2);
    }

    @AfterAll
    static void stop() {
        s.stop();
    }

    private static Block topStone(World w, int x, int z) {
        int y = 127;
        while (w.getBlockAt(x, y, z).getType() != Material.STONE) y--;
        return w.getBlockAt(x, y, z);
    }

    @Test
    void primedTntIsCancelledAndExplodesInALaterWave() throws Exception {
        BLASTS.clear();
        Block below = topStone(s.world(), 8, 8);
        TNTPrimed tnt = s.server.spawnTnt("world", 8.5, below.getY() + 1, 8.5);
        assertTrue(s.tickUntil(tnt::isDead, 100));
        assertEquals(Material.STONE, below.getType(), "not exploded at the prime tick");
        assertTrue(BLASTS.isEmpty(), BLASTS.toString());

        assertTrue(s.tickUntil(() -> below.getType().isAir(), 10), "exploded in the next wave");
        assertEquals(1, BLASTS.size(), BLASTS.toString());
        assertTrue(BLASTS.get(0).contains("power=4.0"), BLASTS.get(0));
    }

    @Test
    void eachWaveExplodesAtMostTheConfiguredNumber() throws Exception {
        BLASTS.clear();
        List<TNTPrimed> tnts = new ArrayList<>();
        for (int x : new int[] {40, 80, 120}) tnts.add(s.server.spawnTnt("world", x, 72, 40));
        assertTrue(s.tickUntil(() -> tnts.stream().allMatch(TNTPrimed::isDead), 100));

        List<Integer> waves = new ArrayList<>();
        for (int i = 0; i < 20 && BLASTS.size() < 3; i++) {
            int before = BLASTS.size();
            s.server.tick();
            if (BLASTS.size() > before) waves.add(BLASTS.size() - before);
        }
        assertEquals(List.of(2, 1), waves);
    }

    @Test
    void delayedTntDoesNotHoldUpTheRestOfItsWaveWithOrWithoutMerging() {
        // Controllers of their own with a jitter under one wave interval and room for all in a
        // wave: a delayed blast waits one wave and the others none. Merging puts each TNT in a
        // cell of its own, so each still gives a blast.
        s.plugin.getConfig().set("explosion-waves.tnt.random-jitter-ticks", 3);
        s.plugin.getConfig().set("explosion-waves.tnt.max-explosions-per-wave", 200);
        for (boolean merge : new boolean[] {false, true}) {
            s.plugin.getConfig().set("explosion-waves.tnt.coalesce.enabled", merge);
            TntWaveController c = new TntWaveController(s.plugin);
            BLASTS.clear();
            for (int i = 0; i < 20; i++) c.onPrime(new ExplosionPrimeEvent(s.server.spawnTnt("world", 16 * i, 72, -200), 4.0f, false));
            c.start();
            s.server.runTicks(12);
            c.stop();
            assertEquals(20, BLASTS.size(), "merging " + merge + ": " + BLASTS);
        }
    }
}
