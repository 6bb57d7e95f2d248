/*
 * Holds back primed TNT explosions while the server counts as overloaded and replays them later in
 * paced waves. onPrime cancels each qualifying prime event, queues the explosion's position,
 * radius and fire flag per world, and removes the TNT entity. A repeating task started by start()
 * runs tick every wave interval, which spends a shared budget across the world queues, either one
 * by one or merged per grid cell. stop() cancels the task and discards everything still queued.
 */
package com.eldato.explosions;

import com.eldato.governor.Governor;
import com.eldato.governor.ThrottleSettings;
import com.eldato.util.SchedulerCompat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TntWaveController implements Listener {
    private final JavaPlugin plugin;

    private final boolean onlyWhenOverloaded;
    private final double overloadMspt;
    private final int overloadQueue;

    private final int maxPerWave;
    private final int waveIntervalTicks;
    private final int jitterTicks;

    private final boolean coalesceEnabled;
    private final int coalesceCellSize;
    private final float coalesceMaxRadius;

    /**
     * Keyed by world UID, each deque keeps that world's pending explosions in arrival order; tick
     * drops a world's entry once its deque is emptied.
     */
    private final Map<UUID, Deque<PendingExplosion>> queues = new ConcurrentHashMap<>();
    /**
     * Null while no wave task runs, which lets start refuse to schedule a second one.
     */
    private SchedulerCompat.TaskHandle repeating;

    public TntWaveController(JavaPlugin plugin) {
        this.plugin = plugin;
        // Wave size and interval are clamped to at least 1, jitter and the queue threshold to at
        // least 0; overload-mspt is used unclamped.
        this.maxPerWave = Math.max(1, plugin.getConfig().getInt("explosion-waves.tnt.max-explosions-per-wave", 200));
        this.waveIntervalTicks = Math.max(1, plugin.getConfig().getInt("explosion-waves.tnt.wave-interval-ticks", 5));
        this.jitterTicks = Math.max(0, plugin.getConfig().getInt("explosion-waves.tnt.random-jitter-ticks", 3));
        this.onlyWhenOverloaded = plugin.getConfig().getBoolean("explosion-waves.tnt.only-when-overloaded", true);
        this.overloadMspt = plugin.getConfig().getDouble("explosion-waves.tnt.overload-mspt", 40.0);
        this.overloadQueue = Math.max(0, plugin.getConfig().getInt("explosion-waves.tnt.overload-queue", 5000));

        this.coalesceEnabled = plugin.getConfig().getBoolean("explosion-waves.tnt.coalesce.enabled", false);
        this.coalesceCellSize = Math.max(1, plugin.getConfig().getInt("explosion-waves.tnt.coalesce.cell-size", 8));
        // A max radius of 0 turns the cap in tickCoalesced off.
        this.coalesceMaxRadius = (float) Math.max(0.0, plugin.getConfig().getDouble("explosion-waves.tnt.coalesce.max-radius", 12.0));
    }

    /**
     * With only-when-overloaded off every primed TNT is queued; otherwise either threshold
     * suffices, e.g. mspt 45 against the default 40 counts even with an empty apply queue.
     */
    private boolean overloaded() {
        if (!onlyWhenOverloaded) return true;
        ThrottleSettings s = Governor.getState();
        return s.mspt() >= overloadMspt || s.applyQueue() >= overloadQueue;
    }

    private void tick() {
        // One budget serves all worlds in a wave: if the first world uses 150 of 200, the next
        // gets at most 50, and later worlds may get none.
        int budget = maxPerWave;

        for (var e : queues.entrySet()) {
            if (budget <= 0) break;

            Deque<PendingExplosion> dq = e.getValue();

            if (coalesceEnabled) {
                budget = tickCoalesced(e.getKey(), dq, budget);
            } else {
                budget = tickDirect(e.getKey(), dq, budget);
            }

            // Dropping the emptied deque means onPrime creates a fresh one for the next TNT in
            // that world.
            if (dq.isEmpty()) queues.remove(e.getKey());
        }
    }

    private int tickDirect(UUID worldId, Deque<PendingExplosion> dq, int budget) {
        // Each entry queued at the start of the wave is looked at once in it.
        int unseen = dq.size();
        while (budget > 0 && !dq.isEmpty() && unseen-- > 0) {
            PendingExplosion ex = dq.peekFirst();
            if (ex.delayTicks > 0) {
                dq.pollFirst();
                // The delay counts down by the wave interval, so with interval 5 any jitter of up
                // to 3 ticks defers an entry by exactly one wave.
                int newDelay = Math.max(0, ex.delayTicks - waveIntervalTicks);
                dq.addLast(new PendingExplosion(ex.entityId, ex.worldId, ex.x, ex.y, ex.z, ex.radius, ex.fire, ex.breakBlocks, newDelay));
                // A delayed entry goes to the tail and the wave goes on with the entries behind it.
                continue;
            }
            dq.pollFirst();
            // If the world is gone the entry is discarded, yet it still uses up budget below.
            World w = Bukkit.getWorld(worldId);
            if (w != null) {
                w.createExplosion(ex.x, ex.y, ex.z, ex.radius, ex.fire, ex.breakBlocks);
            }
            budget--;
        }
        return budget;
    }

    private int tickCoalesced(UUID worldId, Deque<PendingExplosion> dq, int budget) {
        World w = Bukkit.getWorld(worldId);
        // Explosions queued for an unloaded world are dropped, as in tickDirect, so its queue goes.
        if (w == null) { dq.clear(); return budget; }

        Map<Long, CoalescedCell> cells = new HashMap<>();

        int processed = 0;
        // Each entry queued at the start of the wave is looked at once in it; a delayed one goes
        // to the tail and merging goes on with the entries behind it.
        int unseen = dq.size();
        while (processed < budget && !dq.isEmpty() && unseen-- > 0) {
            PendingExplosion ex = dq.peekFirst();
            if (ex.delayTicks > 0) {
                dq.pollFirst();
                int newDelay = Math.max(0, ex.delayTicks - waveIntervalTicks);
                dq.addLast(new PendingExplosion(ex.entityId, ex.worldId, ex.x, ex.y, ex.z, ex.radius, ex.fire, ex.breakBlocks, newDelay));
                continue;
            }

            dq.pollFirst();
            processed++;

            // Pack the cell's X index into the high and its Z index into the low 32 bits
            long key = (((long) (int) Math.floor(ex.x / coalesceCellSize)) << 32) ^ (((int) Math.floor(ex.z / coalesceCellSize)) & 0xffffffffL);
            // With cell size 8, x = -3 gives floor(-0.375) = -1, so that cell spans x from -8 to
            // just under 0.
            CoalescedCell c = cells.computeIfAbsent(key, k -> new CoalescedCell());
            c.sumX += ex.x;
            c.sumY += ex.y;
            c.sumZ += ex.z;
            c.count++;
            // Radii combine as the root of the sum of squares: two radius-4 explosions give
            // sqrt(32) ≈ 5.66, not 8.
            c.sumRadiusSq += (double) ex.radius * ex.radius;
            // The merged explosion sets fire or breaks blocks if any member did.
            c.fire |= ex.fire;
            c.breakBlocks |= ex.breakBlocks;
        }

        for (CoalescedCell c : cells.values()) {
            if (c.count <= 0) continue;

            // Every cell holds at least one entry, since cells are only created while adding one,
            // so the position is a plain average.
            double x = c.sumX / c.count;
            double y = c.sumY / c.count;
            double z = c.sumZ / c.count;

            float radius = (float) Math.sqrt(c.sumRadiusSq);
            if (coalesceMaxRadius > 0f) {
                radius = Math.min(radius, coalesceMaxRadius);
            }

            w.createExplosion(x, y, z, radius, c.fire, c.breakBlocks);
        }

        // Budget is charged per queued explosion merged, not per explosion created, so a wave can
        // create far fewer than it consumes.
        return budget - processed;
    }

    private static final class CoalescedCell {
        double sumX;
        double sumY;
        double sumZ;
        int count;
        double sumRadiusSq;
        boolean fire;
        boolean breakBlocks;
    }

    public void start() {
        if (repeating != null) return;
        repeating = SchedulerCompat.runRepeating(plugin, this::tick, waveIntervalTicks, waveIntervalTicks);
    }

    public void stop() {
        if (repeating != null) {
            repeating.cancel();
        }
        repeating = null;
        // Cleared entries are never created, and their TNT entities were already removed, so those
        // explosions do not happen.
        queues.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrime(ExplosionPrimeEvent event) {
        // Only primed TNT is held back; other explosion sources pass through untouched.
        if (!(event.getEntity() instanceof TNTPrimed tnt)) return;
        if (!overloaded()) return;

        // ignoreCancelled keeps prime events already cancelled by other listeners out of the
        // queue.
        event.setCancelled(true);

        int delay = 0;
        if (jitterTicks > 0) {
            // nextInt(jitter + 1) yields 0 through jitter inclusive, e.g. 0 to 3 with the default.
            delay = ThreadLocalRandom.current().nextInt(jitterTicks + 1);
        }

        UUID worldId = tnt.getWorld().getUID();
        // Position, radius and fire come from the entity and event now; block breaking is always
        // queued as true.
        queues.computeIfAbsent(worldId, k -> new ArrayDeque<>())
                .addLast(new PendingExplosion(
                    tnt.getUniqueId(),
                    worldId,
                    tnt.getLocation().getX(),
                    tnt.getLocation().getY(),
                    tnt.getLocation().getZ(),
                    event.getRadius(),
                    event.getFire(),
                    true,
                    delay
                ));

        // The entity is removed so the only explosion is the one the queue later creates.
        tnt.remove();
    }

    /**
     * The wave code reads the world from the map key, so entityId and worldId here are stored but
     * not read.
     */
    private record PendingExplosion(UUID entityId, UUID worldId, double x, double y, double z, float radius, boolean fire, boolean breakBlocks, int delayTicks) {
    }
}
