/*
 * Drives the plug-in's repeating per-player task through joins, moves, ticks, a quit and a kick.
 * It checks the position returned by getPredictedPosition and the state held by
 * SimulationRegistry. Both tests share one server, started once and stopped after all of them.
 */
package com.eldato.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.math.FastVec3;

import standin.StandInPlayer;

/** Per-player motion prediction by the plug-in's repeating task, and the state dropped on quit and kick. */
class PlayerPredictionTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception { s = TestServer.start(); }

    @AfterAll
    static void stop() { s.stop(); }

    /**
     * The failure message carries the actual predicted position.
     */
    private static void assertPrediction(double x, double y, double z, StandInPlayer p) {
        FastVec3 v = s.plugin.getPredictedPosition(p);
        String at = v.x + "," + v.y + "," + v.z;
        assertEquals(x, v.x, 1e-9, at);
        assertEquals(y, v.y, 1e-9, at);
        assertEquals(z, v.z, 1e-9, at);
    }

    @Test
    void predictionExtrapolatesAStepPerTickAndSettlesWhenStill() {
        StandInPlayer p = s.server.join("Walker");
        // One tick after joining lets the task record a starting position before any movement.
        s.server.tick();
        int ahead = s.plugin.getPredictionLookaheadTicks();
        assertEquals(2, ahead, "community look-ahead");
        Location l = p.getLocation();
        double x = l.getX(), y = l.getY(), z = l.getZ();
        // Each pass moves by (0.5, 0.1, -0.25) in a single tick, and the prediction is expected at
        // position + step * look-ahead. With a look-ahead of 2, for example, x is predicted 1.0
        // ahead and z 0.5 behind.
        for (int i = 0; i < 4; i++) {
            x += 0.5;
            z -= 0.25;
            y += 0.1;
            s.server.move("Walker", x, y, z);
            s.server.tick();
            assertPrediction(x + 0.5 * ahead, y + 0.1 * ahead, z - 0.25 * ahead, p);
        }
        // A tick with no movement gives zero velocity, so the prediction collapses onto the
        // current position.
        s.server.tick();
        assertPrediction(x, y, z, p);
        PlayerSimulationState state = SimulationRegistry.getState(p);
        // The community ranges of 24, 16 and 32 blocks are held as their squares.
        assertEquals(24.0 * 24.0, state.aggroRangeSquared);
        assertEquals(16.0 * 16.0, state.combatRangeSquared);
        assertEquals(32.0 * 32.0, state.particleRangeSquared);
        s.server.quit("Walker");
    }

    @Test
    void stateIsDroppedOnQuitAndOnKickSoARejoinStartsFresh() {
        StandInPlayer p = s.server.join("Leaver");
        s.server.tick();
        s.server.move("Leaver", 40.5, 90, 40.5);
        s.server.tick();
        PlayerSimulationState before = SimulationRegistry.getState(p);
        // A nonzero lastTick shows the task had tracked the player before the quit.
        assertTrue(before.lastTick > 0);
        s.server.quit("Leaver");
        assertNotSame(before, SimulationRegistry.getState(p), "quit keeps the old state");

        // Rejoining at spawn far from the last tracked spot: a kept state would predict a huge jump.
        p = s.server.join("Leaver");
        s.server.tick();
        Location l = p.getLocation();
        // A prediction equal to the spawn location shows no velocity was carried over from the old
        // position at (40.5, 90, 40.5).
        assertPrediction(l.getX(), l.getY(), l.getZ(), p);

        // The kick handler alone must drop the state, before the quit that follows the kick.
        PlayerSimulationState tracked = SimulationRegistry.getState(p);
        AtomicBoolean droppedOnKick = new AtomicBoolean();
        s.server.getPluginManager().registerEvents(new Listener() {
            // MONITOR priority runs after other listeners for the kick, so this sees the registry
            // after the plug-in's kick handling but before the quit that follows.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onKick(PlayerKickEvent e) {
                droppedOnKick.set(SimulationRegistry.getState(e.getPlayer()) != tracked);
            }
        }, s.plugin);
        s.server.kick("Leaver", "test");
        assertTrue(droppedOnKick.get(), "kick keeps the old state");
    }
}
