/*
 * Queues work from the test thread into EldaToCore's background, global, owner and player apply
 * lanes. It checks that nothing runs until server ticks drive TaskManager.tick, and that
 * everything then runs on the test thread. Further tests cover round-robin fairness among player
 * queues when one task overruns the tick, the /eldato players listing, permit release when a world
 * is cleaned, and a BlockCache queue at capacity. All tests share one server, and the queue tests
 * end with no player queues left.
 */
package com.eldato.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.edition.EditionResolver;
import com.eldato.ratelimit.RateLimiter;

import standin.StandInPlayer;

/** EldaToCore's apply lanes drained by TaskManager.tick on the server tick, and /eldato players listing a pending queue. */
class ApplyLaneTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception { s = TestServer.start(); }

    @AfterAll
    static void stop() { s.stop(); }

    /**
     * Removes each § and the character after it, so console text can be matched plainly.
     */
    private static String joined(List<String> lines) { return String.join("\n", lines).replaceAll("§.", ""); }

    @Test
    void everyLaneRunsOnTheMainThreadOnTheTick() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        // The test thread calls the server tick, so "true" in a record means the task ran on the
        // ticking thread.
        Thread main = Thread.currentThread();
        s.plugin.enqueueBackgroundApply(() -> ran.add("background " + (Thread.currentThread() == main)));
        s.plugin.enqueueApply(() -> ran.add("global " + (Thread.currentThread() == main)));
        s.plugin.enqueueApplyForOwner("shop-7", () -> ran.add("owner-key " + (Thread.currentThread() == main)));
        s.plugin.enqueueApplyForOwner(UUID.randomUUID().toString(), () -> ran.add("owner-uuid " + (Thread.currentThread() == main)));
        s.plugin.enqueueApplyForPlayer(UUID.randomUUID(), () -> ran.add("player " + (Thread.currentThread() == main)));
        assertEquals(List.of(), ran, "ran before a tick");
        // The UUID-string owner key joins the player lane, while "shop-7" does not, so there are
        // two player queues.
        assertEquals(2, TaskManager.playerQueueCount(), "only a UUID owner key gets a player queue");
        assertTrue(s.tickUntil(() -> ran.size() == 5, 5), ran.toString());
        // Player queues drain first, then the global queue, then background work.
        assertEquals(List.of("owner-uuid true", "player true", "global true", "owner-key true", "background true"), ran);
        assertEquals(0, TaskManager.playerQueueCount());
    }

    @Test
    void playerQueuesAreServedRoundRobinAndKeepTheirTurnWhenATaskOverrunsTheTick() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // Longer than any tick budget the governor can set, so the tick ends right after it.
        s.plugin.enqueueApplyForPlayer(a, () -> {
            ran.add("a1");
            try {
                // Sleeping 20 ms overruns the tick. The interrupt flag is restored if the sleep is
                // cut short.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        s.plugin.enqueueApplyForPlayer(a, () -> ran.add("a2"));
        s.plugin.enqueueApplyForPlayer(a, () -> ran.add("a3"));
        s.plugin.enqueueApplyForPlayer(b, () -> ran.add("b1"));
        s.plugin.enqueueApplyForPlayer(b, () -> ran.add("b2"));
        s.server.tick();
        assertEquals(List.of("a1"), ran, "the tick went on past its budget");
        assertTrue(s.tickUntil(() -> ran.size() == 5, 5), ran.toString());
        // Trace: tick 1 runs a1 and stops. The next turn goes to b rather than back to a, giving
        // b1, a2, b2, a3.
        assertEquals(List.of("a1", "b1", "a2", "b2", "a3"), ran);
        assertEquals(0, TaskManager.playerQueueCount());
    }

    @Test
    void playersCommandListsAJoinedPlayersPendingQueue() throws Exception {
        StandInPlayer p = s.server.join("Queued");
        List<String> ran = new CopyOnWriteArrayList<>();
        s.plugin.enqueueApplyForPlayer(p.getUniqueId(), () -> ran.add("1"));
        // The owner key here is the player's UUID as a string, so it lands in the same queue as
        // the player task, and two tasks are pending.
        s.plugin.enqueueApplyForOwner(p.getUniqueId().toString(), () -> ran.add("2"));
        String out = joined(s.console("eldato players"));
        assertTrue(out.contains("Queued (online) pending=2"), out);
        assertTrue(s.tickUntil(() -> ran.size() == 2, 2));
        assertTrue(joined(s.console("eldato players")).contains("(no active player apply queues)"));
    }

    @Test
    void cleaningAWorldReleasesThePermitsOfItsQueuedTasks() {
        RateLimiter limiter = s.plugin.getRateLimiter();
        // Other work on the shared server may already hold WORLD_TASK permits, so the count is
        // compared against its value before the queued tasks.
        int held = limiter.getTaskCount("WORLD_TASK", "GLOBAL");
        TaskManager.registerWorld("cleaned");
        TaskManager.enqueueWorld("cleaned", () -> {});
        TaskManager.enqueueWorld("cleaned", () -> {});
        assertEquals(2, TaskManager.worldQueueSize("cleaned"));
        TaskManager.cleanWorld("cleaned");
        assertEquals(held, limiter.getTaskCount("WORLD_TASK", "GLOBAL"), "dropped world tasks kept their permits");
    }

    @Test
    void aBlockRefusedByAFullCacheQueueIsNotReportedAsCached() {
        BlockCache cache = BlockCache.forWorld(s.world());
        int cap = EditionResolver.getLimits().queueCapacity;
        // The loop fills the queue exactly to capacity with distinct blocks along x at y = 200.
        // The block at y = 201 is one past capacity.
        for (int i = 0; i < cap; i++) cache.enqueue("world", i, 200, 0, Material.STONE);
        cache.enqueue("world", 0, 201, 0, Material.STONE);
        assertFalse(cache.contains("world", 0, 201, 0), "a block never queued is reported as cached");
    }
}
