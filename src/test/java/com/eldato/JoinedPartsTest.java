/*
 * Runs one server against several parts of EldaToCore and asserts on each. A structure file
 * written before start must be placed in both worlds, with the structure listener told as each
 * block lands. Other tests cover structure files added or removed while running, physics submits,
 * BatchManager and BatchTask, work queued before the first tick or while the rate limiter refuses,
 * eldatostatus and its test subcommands, listeners added through the plug-in, and line of sight.
 * Shared static state is filled in start before the first tick, and later tests read it.
 */
package com.eldato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.api.EldaToAPI;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.scheduler.BatchManager;
import com.eldato.scheduler.BatchTask;
import com.eldato.scheduler.StructureData;

/** The parts joined into EldaToCore: structure files, submitPhysics, BatchManager, /eldatostatus, the plug-in's ListenerManager and line of sight. */
class JoinedPartsTest {
    /**
     * Written before the server starts so it is loaded at startup; stop deletes it.
     */
    private static final File STRUCTURES = new File("structures_dynamic/joined-parts-test.json");
    /** Blocks in the air above the terrain; the last entry's material is unknown and so placed as STONE. */
    private static final int[][] BLOCKS = {{300, 100, 300}, {301, 100, 300}, {302, 101, 300}, {303, 100, 300}};
    /**
     * PLACED[i] is the expected material at BLOCKS[i]; the file's NO_SUCH_BLOCK entry becomes
     * STONE.
     */
    private static final Material[] PLACED = {Material.IRON_BLOCK, Material.GLASS, Material.OAK_PLANKS, Material.STONE};
    /** Per world, how many structure blocks stood placed each time the structure listener was told. */
    private static final Map<String, Set<Integer>> placedWhenTold = new ConcurrentHashMap<>();
    /**
     * Records which queued tasks ran; a copy-on-write list because BatchManager tasks run off the
     * main thread.
     */
    private static final List<String> ranTasks = new CopyOnWriteArrayList<>();
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        STRUCTURES.getParentFile().mkdirs();
        // Keys a, b and c hold x, y and z, and d holds the material, matching BLOCKS entry for
        // entry.
        Files.writeString(STRUCTURES.toPath(), "[{\"a\":300,\"b\":100,\"c\":300,\"d\":\"IRON_BLOCK\"},"
                + "{\"a\":301,\"b\":100,\"c\":300,\"d\":\"GLASS\"},{\"a\":302,\"b\":101,\"c\":300,\"d\":\"OAK_PLANKS\"},"
                + "{\"a\":303,\"b\":100,\"c\":300,\"d\":\"NO_SUCH_BLOCK\"}]");
        // Room for the permits the chunk warm-up holds, so the limiter refuses only where a test fills it.
        s = TestServer.start("ratelimit.max-concurrent-tasks", 1024);
        // Each notification stores how many of the four blocks stood placed at that moment, so the
        // set shows every count the listener saw.
        EldaToAPI.registerStructureListener(w ->
                placedWhenTold.computeIfAbsent(w.getName(), k -> ConcurrentHashMap.newKeySet()).add(placed(w)));
        // Before the first tick, as a plug-in depending on EldaToCore would from its onEnable.
        BatchManager.submit("world_nether", BatchManager.TaskType.ENTITY_WORK, () -> ranTasks.add("batch"));
        // The coordinates go in as x, z, y: this call targets block (310, 100, 310), as the later
        // check reads it.
        s.plugin.submitPhysics(Bukkit.getWorld("world_nether"), 310, 310, 100, Material.IRON_BLOCK, false, false);
        // The first tick, with the BatchManager task and the physics submit already queued;
        // worldQueuedWork... checks that both still run.
        s.server.tick();
    }

    @AfterAll
    static void stop() {
        s.stop();
        STRUCTURES.delete();
    }

    /**
     * Returns 0 to 4: the number of BLOCKS positions that currently hold their PLACED material.
     */
    private static int placed(World w) {
        int n = 0;
        for (int i = 0; i < BLOCKS.length; i++) {
            if (w.getBlockAt(BLOCKS[i][0], BLOCKS[i][1], BLOCKS[i][2]).getType() == PLACED[i]) n++;
        }
        return n;
    }

    private static String joined(List<String> lines) { return String.join("\n", lines); }

    /** An EldaToListener that writes each call as "chunk world cx cz rings" or "structure world". */
    private static EldaToAPI.EldaToListener recorder(List<String> heard) {
        // Writes each listener call into the given list as a line of text, so tests compare plain
        // strings.
        return new EldaToAPI.EldaToListener() {
            @Override public void onChunkComplete(World w, int cx, int cz, int rings) {
                heard.add("chunk " + w.getName() + " " + cx + " " + cz + " " + rings);
            }
            @Override public void onStructureComplete(World w) { heard.add("structure " + w.getName()); }
        };
    }

    @Test
    void structureFileIsPlacedInEachWorldAndTheListenerIsToldOfEachBlock() throws Exception {
        World nether = Bukkit.getWorld("world_nether");
        // Each tickUntil step also sleeps 5 ms, so 3000 steps give the async placement at least 15
        // seconds.
        assertTrue(s.tickUntil(() -> placed(s.world()) == BLOCKS.length && placed(nether) == BLOCKS.length, 3000));
        for (String w : List.of("world", "world_nether")) {
            // Seeing every count from 1 to 4 shows the listener was told after each block; a
            // single call at the end would leave only {4}.
            assertTrue(placedWhenTold.get(w).containsAll(Set.of(1, 2, 3, 4)), w + " " + placedWhenTold.get(w));
        }
    }

    private static File structure(String name, String json) throws Exception {
        // Written into the same structures_dynamic directory as the startup file, so the running
        // server must notice them.
        File f = new File("structures_dynamic/joined-parts-" + name + ".json");
        Files.writeString(f.toPath(), json);
        return f;
    }

    /**
     * True when the loaded data holds a block at (x, 100, 300) with material m.
     */
    private static boolean holds(StructureData d, int x, Material m) {
        for (int i = 0; i < d.getPositions().length; i++) {
            int[] p = d.getPositions()[i];
            if (p[0] == x && p[1] == 100 && p[2] == 300 && d.getMaterials()[i] == m) return true;
        }
        return false;
    }

    @Test
    void structureFilesAddedOrRemovedWhileRunningReachTheWorldPastMalformedFiles() throws Exception {
        World w = s.world();
        List<File> files = new CopyOnWriteArrayList<>();
        try {
            // Truncated JSON, a stray trailing comma and an entry without a material; the added
            // file must still be placed despite them.
            files.add(structure("truncated", "[{\"a\":350,\"b\":100,\"c\":300,\"d\":\"GLASS\""));
            files.add(structure("stray-comma", "[{\"a\":351,\"b\":100,\"c\":300,\"d\":\"GLASS\"},]"));
            files.add(structure("no-material", "[{\"a\":340,\"b\":100,\"c\":300}]"));
            File added = structure("added", "[{\"a\":330,\"b\":100,\"c\":300,\"d\":\"OAK_LOG\"}]");
            files.add(added);
            assertTrue(s.tickUntil(() -> w.getBlockAt(330, 100, 300).getType() == Material.OAK_LOG, 3000), "added file");
            // A new StructureData on each poll reads the current files; the entry at 340 without a
            // "d" key comes back as STONE.
            assertTrue(s.tickUntil(() -> holds(new StructureData(), 330, Material.OAK_LOG)
                    && holds(new StructureData(), 340, Material.STONE), 3000), "StructureData");

            // The added file is deleted before the later one is written, so only the later file
            // should keep its block.
            added.delete();
            files.add(structure("later", "[{\"a\":331,\"b\":100,\"c\":300,\"d\":\"OAK_LOG\"}]"));
            assertTrue(s.tickUntil(() -> w.getBlockAt(331, 100, 300).getType() == Material.OAK_LOG, 3000), "later file");
            // Both blocks are cleared; only 331, from a file that still exists, must come back.
            w.getBlockAt(330, 100, 300).setType(Material.AIR);
            w.getBlockAt(331, 100, 300).setType(Material.AIR);
            assertTrue(s.tickUntil(() -> w.getBlockAt(331, 100, 300).getType() == Material.OAK_LOG, 3000), "placed again");
            // Forty more ticks, then 330 must still be air: a deleted file's block is not placed
            // again.
            s.server.runTicks(40);
            assertEquals(Material.AIR, w.getBlockAt(330, 100, 300).getType(), "the removed file's block");
        } finally {
            // Runs in finally, so the test's files are removed even when an assertion fails.
            files.forEach(File::delete);
        }
    }

    @Test
    void submitPhysicsChangesThatBlockAndTellsThePhysicsListener() throws Exception {
        List<EldaToAPI.PhysicsEvent> heard = new CopyOnWriteArrayList<>();
        EldaToAPI.registerPhysicsListener(heard::add);
        // The x, z, y order again, targeting (320, 100, 330).
        s.plugin.submitPhysics(s.world(), 320, 330, 100, Material.GLASS, false, false);
        assertTrue(s.tickUntil(() -> s.world().getBlockAt(320, 100, 330).getType() == Material.GLASS, 400));
        // The event must carry the same world and the block's coordinates with y = 100.
        assertTrue(s.tickUntil(() -> heard.stream().anyMatch(e ->
                e.world == s.world() && e.x == 320 && e.y == 100 && e.z == 330), 100));
    }

    @Test
    void batchManagerRunsATaskOffTheMainThreadAndGoesOnAfterOneThrows() throws Exception {
        AtomicReference<String> ranOn = new AtomicReference<>();
        // The first task throws; the second must still run on the same pool.
        BatchManager.submit("world", BatchManager.TaskType.ENTITY_WORK, () -> { throw new IllegalStateException("test"); });
        BatchManager.submit("world", BatchManager.TaskType.ENTITY_WORK, () -> ranOn.set(Thread.currentThread().getName()));
        assertTrue(s.tickUntil(() -> ranOn.get() != null, 400));
        // EldaTo-CPU is the thread name the pool gives its workers.
        assertEquals("EldaTo-CPU", ranOn.get());
        // A count of 0 shows a permit was returned for the throwing task as well as for the normal
        // one.
        assertTrue(s.tickUntil(() -> s.plugin.getRateLimiter().getTaskCount("world", "ENTITY_WORK") == 0, 100),
                "both permits given back");
    }

    @Test
    void batchTaskRunsEachTaskOnceAndNoMoreThanItsCapPerCall() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        BatchTask batch = new BatchTask(s.plugin, s.plugin.getRateLimiter(), "world", false) {
            @Override public void onBatchComplete() {}
        };
        // The 60-second budget is too large to run out, so only the cap of 2 limits a call: 3
        // queued tasks leave 1 pending after the first call.
        batch.setMaxTasksPerRun(2);
        batch.setTimeBudgetMs(60_000);
        for (int i = 0; i < 3; i++) batch.enqueue(runs::incrementAndGet);
        batch.runPending();
        assertEquals(1, batch.getPendingCount());
        batch.runPending();
        // Waits with ticks because the asserts do not rely on runs finishing before runPending
        // returns.
        assertTrue(s.tickUntil(() -> runs.get() >= 3, 100));
        s.server.runTicks(20);
        // Still exactly 3 after 20 more ticks, so no task ran twice.
        assertEquals(3, runs.get());
    }

    @Test
    void worldQueuedWorkRunsWhenSubmittedBeforeTheFirstTickOrWhileTheLimiterRefuses() throws Exception {
        World nether = Bukkit.getWorld("world_nether");
        // This task was submitted in start before the server's first tick.
        assertTrue(s.tickUntil(() -> ranTasks.contains("batch"), 400), "BatchManager task before the first tick");
        assertTrue(s.tickUntil(() -> nether.getBlockAt(310, 100, 310).getType() == Material.IRON_BLOCK, 400),
                "submitPhysics before the first tick");

        RateLimiter limiter = s.plugin.getRateLimiter();
        // Counts the permits taken, so the same number can be released later.
        int held = 0;
        while (limiter.tryAcquire("test", "hold")) held++;
        BatchManager.submit("world_nether", BatchManager.TaskType.ENTITY_WORK, () -> ranTasks.add("saturated"));
        s.plugin.submitPhysics(nether, 311, 310, 100, Material.GLASS, false, false);
        // Takes permits again after every tick, so any permit freed in that tick is grabbed and
        // the limiter keeps refusing for all three ticks.
        for (int tick = 0; tick < 3; tick++) {
            s.server.tick();
            while (limiter.tryAcquire("test", "hold")) held++;
        }
        // Once every held permit is released, both refused submissions must still go through.
        for (; held > 0; held--) limiter.release("test", "hold");
        assertTrue(s.tickUntil(() -> ranTasks.contains("saturated"), 400), "BatchManager task");
        assertTrue(s.tickUntil(() -> nether.getBlockAt(311, 100, 310).getType() == Material.GLASS, 400), "submitPhysics");
    }

    @Test
    void statusShowsTheListenerCountAndEachWorld() {
        List<String> out = s.console("eldatostatus");
        String all = joined(out);
        assertEquals("--- EldaTo Status ---", out.get(0));
        assertTrue(all.contains("Registered listeners: " + s.plugin.getListenerManager().getListenerCount()), all);
        // The two worlds are world and world_nether.
        assertTrue(all.contains("Worlds loaded: 2"), all);
        assertTrue(all.contains(" - world: Chunks loaded: ") && all.contains(" - world_nether: Chunks loaded: "), all);
    }

    @Test
    void statusTestHooksNotifyTheListenersOfEachWorld() {
        List<String> heard = new CopyOnWriteArrayList<>();
        List<String> structureOnly = new CopyOnWriteArrayList<>();
        EldaToAPI.registerListener(recorder(heard));
        EldaToAPI.registerStructureListener(w -> structureOnly.add(w.getName()));

        // testchunk notifies every world at chunk 0,0 with 1 ring.
        assertTrue(joined(s.console("eldatostatus testchunk")).contains("Test chunk completion triggered for all worlds."));
        // Sorted, because the order the worlds are told in is not fixed.
        assertEquals(List.of("chunk world 0 0 1", "chunk world_nether 0 0 1"), heard.stream().sorted().toList());

        heard.clear();
        // The mixed-case "TestStructure" is accepted, although the refusal message spells it
        // teststructure.
        assertTrue(joined(s.console("eldatostatus TestStructure")).contains("Test structure completion triggered for all worlds."));
        assertEquals(List.of("structure world", "structure world_nether"), heard.stream().sorted().toList());
        // Structure-only listeners are told as well as full listeners.
        assertEquals(List.of("world", "world_nether"), structureOnly.stream().sorted().toList());
    }

    @Test
    void statusWithAnUnknownTestNamePrintsTheStatusThenRefuses() {
        // With an unknown name, the status block is printed first and the refusal is the last
        // line.
        List<String> out = s.console("eldatostatus testnothing");
        assertEquals("--- EldaTo Status ---", out.get(0));
        assertEquals("Unknown test command. Use testchunk or teststructure.", out.get(out.size() - 1));
    }

    @Test
    void listenerAddedThroughThePluginHearsSubmitChunkTask() {
        List<String> heard = new CopyOnWriteArrayList<>();
        s.plugin.getListenerManager().addListener(recorder(heard));
        // The list is read with no tick in between, so the listener must be called before
        // submitChunkTask returns.
        EldaToAPI.submitChunkTask(s.plugin, s.world(), 40, -40, 1, false);
        assertEquals(List.of("chunk world 40 -40 1"), heard);
    }

    @Test
    void lineOfSightIsBlockedByAWallBetweenThePointsAndClearWithoutIt() {
        World w = s.world();
        // The centres of the blocks at x = 200 and x = 210, both at y = 100 and z = 200.
        Vector from = new Vector(200.5, 100.5, 200.5);
        Vector to = new Vector(210.5, 100.5, 200.5);
        assertTrue(EldaToAPI.hasLineOfSight(w, from, to, 20));
        // A 3x3 stone wall at x = 205, covering y 99 to 101 and z 199 to 201, right across the
        // line.
        for (int y = 99; y <= 101; y++) {
            for (int z = 199; z <= 201; z++) w.getBlockAt(205, y, z).setType(Material.STONE);
        }
        assertFalse(EldaToAPI.hasLineOfSight(w, from, to, 20));
        // With maxDistance 3 the ray from x = 200.5 stops at 203.5, short of the wall at 205.
        assertTrue(EldaToAPI.hasLineOfSight(w, from, to, 3), "the wall lies beyond maxDistance");
    }
}
