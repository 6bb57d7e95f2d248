/*
 * Tests EldaToAPI on one server started with the aggressive sync policy and three IO threads. The
 * listeners registered in start write into HEARD. heard() clears HEARD, runs one submit and copies
 * the list, so each assertion also shows the listeners were called before the submit returned. A
 * physics listener that throws is registered first, so every physics assertion also shows that the
 * later listeners still run. settle waits until the warm-up holds no permits, so the shared global
 * cap cannot refuse a submit.
 */
package com.eldato.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.edition.Edition;
import com.eldato.edition.EditionLimits;
import com.eldato.edition.SyncPolicy;
import com.eldato.math.EntityTask;
import com.eldato.metrics.MetricsLogger;
import com.eldato.threading.TaskManager;

import standin.StandInPlayer;

/** EldaToAPI: listeners of each kind told by each submit path, the plug-ins switch, virtual and entity tasks, health and edition. */
class EldaToApiTest {
    /**
     * Filled by every listener and read by heard(); copy-on-write so listener threads and the test
     * thread can share it.
     */
    private static final List<String> HEARD = new CopyOnWriteArrayList<>();
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // Three IO threads with a governor minimum of 3 give the pool size checked in
        // threadHealthSnapshot...; aggressive is set so the edition test can see it lowered.
        s = TestServer.start("sync.policy", "aggressive", "threading.io-threads", 3, "governor.io.min", 3);
        EldaToAPI.registerListener(new EldaToAPI.EldaToListener() {
            @Override public void onChunkComplete(World w, int cx, int cz, int rings) {
                HEARD.add("chunk " + w.getName() + " " + cx + "," + cz + " r" + rings);
            }
            @Override public void onStructureComplete(World w) { HEARD.add("structure " + w.getName()); }
        });
        EldaToAPI.registerStructureListener(w -> HEARD.add("structure-listener " + w.getName()));
        // Registered first, so each physics submit must get past this failure to reach the
        // recording listener.
        EldaToAPI.registerPhysicsListener(e -> { throw new IllegalStateException("first physics listener fails"); });
        EldaToAPI.registerPhysicsListener(e -> HEARD.add("physics " + e.type + " " + e.x + "," + e.y + "," + e.z));
        EldaToAPI.registerEntityAIListener(e -> HEARD.add("ai " + e.entityId + " " + e.aiType));
    }

    @AfterAll
    static void stop() { s.stop(); }

    /** Ticks until the chunk warm-up holds no permits, so the shared global permit cap cannot refuse a submit. */
    private static void settle() throws InterruptedException {
        // Waits up to 200 ticks for an idle CPU pool with an empty queue and no global permits
        // held.
        assertTrue(s.tickUntil(() -> TaskManager.getCpuActiveCount() == 0 && TaskManager.getCpuQueueSize() == 0
                && EldaToAPI.getRateLimiter().getGlobalCount() == 0, 200));
    }

    /**
     * Anything a listener adds after submit.run() returns is not in the copy, so asynchronous
     * calls would fail the comparisons.
     */
    private static List<String> heard(Runnable submit) {
        HEARD.clear();
        submit.run();
        return List.copyOf(HEARD);
    }

    @Test
    void chunkAndStructureSubmitsTellTheirListeners() throws Exception {
        settle();
        World w = s.world();
        assertEquals(List.of("chunk world 3,-2 r1"), heard(() -> EldaToAPI.submitChunkTask(s.plugin, w, 3, -2, 1, false)));
        // A chunk submit caches its centre as an int array and marks that chunk complete under a
        // key built from the world name and coordinates.
        assertArrayEquals(new int[] {3, -2}, (int[]) TaskManager.getCache("world:last_chunk_center"));
        assertEquals(Boolean.TRUE, TaskManager.getCache("world:chunk_complete:3:-2"));
        assertEquals(List.of("structure world", "structure-listener world"),
                heard(() -> EldaToAPI.submitStructureTask(s.plugin, w, false)));
        assertEquals(Boolean.TRUE, TaskManager.getCache("world:last_structure_submit"));
        // A sum of 0 shows the API permits for both kinds were released by the time the submits
        // returned.
        assertEquals(0, EldaToAPI.getRateLimiter().getTaskCount("API", "CHUNK") + EldaToAPI.getRateLimiter().getTaskCount("API", "STRUCTURE"));
    }

    @Test
    void physicsTntLightningAndAiSubmitsTellTheirListenersPastAFailingOne() throws Exception {
        settle();
        World w = s.world();
        // A type given as a string is reported as it is.
        assertEquals(List.of("physics SAND 1,64,-7"), heard(() -> EldaToAPI.submitPhysicsTask(w, 1, 64, -7, "SAND")));
        // The flags add suffixes: (true, true) turns STONE into STONE_EXP_PART, and (false, true)
        // turns GRAVEL into GRAVEL_PART.
        assertEquals(List.of("physics STONE_EXP_PART 2,3,4"),
                heard(() -> EldaToAPI.submitPhysicsTask(w, 2, 3, 4, Material.STONE, true, true)));
        assertEquals(List.of("physics GRAVEL_PART 2,3,4"),
                heard(() -> EldaToAPI.submitPhysicsTask(w, 2, 3, 4, Material.GRAVEL, false, true)));
        TNTPrimed tnt = s.server.spawnTnt("world", 10.7, 90.2, -3.4);
        // The TNT at (10.7, 90.2, -3.4) is reported at (10, 90, -4), so the coordinates are
        // floored: -3.4 becomes -4, not -3.
        assertEquals(List.of("physics TNT 10,90,-4"), heard(() -> EldaToAPI.submitTNTExplosionTask(tnt)));
        tnt.remove();
        assertEquals(List.of("physics LIGHTNING 5,70,6"), heard(() -> EldaToAPI.submitLightningStrikeTask(w, 5, 70, 6)));
        StandInPlayer p = s.server.join("Brain");
        // AI events carry the entity's id and the type name PLAYER.
        assertEquals(List.of("ai " + p.getEntityId() + " PLAYER"), heard(() -> EldaToAPI.submitEntityAITask(p)));
        assertEquals(0, EldaToAPI.getRateLimiter().getTaskCount("API", "PHYSICS") + EldaToAPI.getRateLimiter().getTaskCount("API", "ENTITY_AI"));
    }

    @Test
    void disallowingPluginsSilencesEverySubmitPath() throws Exception {
        World w = s.world();
        settle();
        StandInPlayer p = s.server.join("Muted");
        AtomicBoolean ran = new AtomicBoolean();
        int virtualDone = MetricsLogger.getVirtualCompleted();
        // Re-enabled in finally, so a failure here cannot leave the later tests silenced.
        EldaToAPI.setAllowPlugins(false);
        try {
            List<String> heard = heard(() -> {
                EldaToAPI.submitChunkTask(s.plugin, w, 9, 9, 0, false);
                EldaToAPI.submitStructureTask(s.plugin, w, false);
                EldaToAPI.submitPhysicsTask(w, 1, 2, 3, "SAND");
                EldaToAPI.submitEntityAITask(p);
                EldaToAPI.submitVirtualTask(() -> ran.set(true));
                EldaToAPI.submitEntityTask(new EntityTask(p, s.plugin) {
                    @Override protected void execute() { ran.set(true); }
                });
            });
            assertEquals(List.of(), heard);
        } finally {
            EldaToAPI.setAllowPlugins(true);
        }
        CountDownLatch allowed = new CountDownLatch(1);
        EldaToAPI.submitVirtualTask(allowed::countDown);
        assertTrue(allowed.await(5, TimeUnit.SECONDS));
        // Waits for the allowed task to be counted as a completed virtual task.
        assertTrue(s.tickUntil(() -> MetricsLogger.getVirtualCompleted() > virtualDone, 100));
        assertFalse(ran.get(), "a task submitted while disallowed ran");
        // Exactly one more completion: neither the virtual task nor the entity task submitted
        // while disallowed was ever run or counted.
        assertEquals(virtualDone + 1, MetricsLogger.getVirtualCompleted());
        // The disallowed chunk submit left no completion flag for chunk 9,9.
        assertEquals(null, TaskManager.getCache("world:chunk_complete:9:9"));
    }

    @Test
    void virtualTaskRunsOnAVirtualThreadAndEntityTaskSteersItsEntityUnlessCancelled() throws Exception {
        AtomicBoolean virtual = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        EldaToAPI.submitVirtualTask(() -> { virtual.set(Thread.currentThread().isVirtual()); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(virtual.get());

        StandInPlayer p = s.server.join("Steered");
        // Places the player at x = 20.5, z = 0.5, which fixes the direction the steering should
        // give.
        s.server.move("Steered", 20.5, 80, 0.5);
        Vector before = p.getVelocity();
        AtomicBoolean cancelledRan = new AtomicBoolean();
        EntityTask cancelled = new EntityTask(p, s.plugin) {
            @Override protected void execute() { cancelledRan.set(true); }
        };
        // Cancelled before submission; it is still counted as a completed virtual task, but
        // execute must not run and the velocity must not change.
        cancelled.cancel();
        int virtualDone = MetricsLogger.getVirtualCompleted();
        EldaToAPI.submitEntityTask(cancelled);
        assertTrue(s.tickUntil(() -> MetricsLogger.getVirtualCompleted() > virtualDone, 200));
        assertFalse(cancelledRan.get());
        assertEquals(before.toString(), p.getVelocity().toString(), "a cancelled task steered its entity");

        // An EntityTask steers only while the measured MSPT is under 50; a loaded test machine may exceed it.
        TaskManager.recordMspt(1.0);
        CountDownLatch executed = new CountDownLatch(1);
        EldaToAPI.submitEntityTask(new EntityTask(p, s.plugin) {
            @Override protected void execute() { executed.countDown(); }
        });
        assertTrue(executed.await(5, TimeUnit.SECONDS));
        // Steered toward the origin: horizontally a unit vector pointing from (20.5, 0.5) to (0, 0), y kept.
        Vector v = p.getVelocity();
        // The length is about 20.506, so the expected velocity is x ≈ -0.99970 and z ≈ -0.02438.
        double len = Math.hypot(20.5, 0.5);
        assertEquals(-20.5 / len, v.getX(), 1e-9);
        assertEquals(-0.5 / len, v.getZ(), 1e-9);
        assertEquals(before.getY(), v.getY(), 1e-9);
    }

    @Test
    void threadHealthSnapshotCountsPoolsAndPendingApplies() {
        // A few ticks so the pools are running when the snapshot is taken.
        s.server.runTicks(3);
        ThreadHealthSnapshot before = EldaToAPI.getThreadHealthSnapshot();
        assertEquals(TaskManager.getCpuPoolSize(), before.cpuThreads(), before.toString());
        assertEquals(3, before.ioThreads(), before.toString());
        assertFalse(before.efficiencyEnabled(), "the efficiency pool is off by default");
        assertEquals(before.cpuThreads() + before.ioThreads(), before.totalPlatformThreads());
        s.plugin.enqueueApply(() -> {});
        s.plugin.enqueueApplyForPlayer(UUID.randomUUID(), () -> {});
        s.plugin.enqueueBackgroundApply(() -> {});
        // Each enqueue kind adds one to pendingApply, and none runs without a tick.
        assertEquals(before.pendingApply() + 3, EldaToAPI.getThreadHealthSnapshot().pendingApply());
    }

    @Test
    void communityEditionCapabilitiesAndADowngradedSyncPolicy() {
        assertEquals(Edition.COMMUNITY, EldaToAPI.getEdition());
        EditionLimits caps = EldaToAPI.getCapabilities();
        assertEquals(Edition.COMMUNITY, caps.edition);
        // COMMUNITY limits: primary 6, secondary 8, queue 256, task 512 and a time budget of
        // 25000.
        assertEquals(List.of(6, 8, 256, 512, 25000),
                List.of(caps.primaryLimit, caps.secondaryLimit, caps.queueCapacity, caps.taskCapacity, caps.timeBudget));
        // The configured aggressive policy comes back as NORMAL.
        assertEquals(SyncPolicy.NORMAL, EldaToAPI.getSyncPolicy(), "AGGRESSIVE is not allowed in COMMUNITY");
    }
}
