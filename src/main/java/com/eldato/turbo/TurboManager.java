/*
 * Runs a per-world turbo mode paid for with credit measured in seconds. configure reads the
 * settings and, when turbo is enabled, schedules tick to repeat. Each tick aborts every world if
 * the governor is SAFE; otherwise it updates the TurboState of every loaded world, draining credit
 * from active worlds and recharging idle, healthy ones. engage switches a world on when it has
 * enough credit, and the query methods expose state and the batch and limiter multipliers. While
 * no world is in turbo and MSPT is low, tick also queues eviction of expired BlockCache entries on
 * the efficiency pool, and state changes are announced to the log and to admins.
 */
package com.eldato.turbo;

import com.eldato.governor.Governor;
import com.eldato.governor.GovernorLevel;
import com.eldato.governor.ThrottleSettings;
import com.eldato.monitor.WorldStatsRegistry;
import com.eldato.threading.BlockCache;
import com.eldato.threading.TaskManager;
import com.eldato.util.SchedulerCompat;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TurboManager {
    /**
     * One TurboState per world name, created on demand by stateFor with full credit; this class
     * never removes one.
     */
    private static final Map<String, TurboState> states = new ConcurrentHashMap<>();

    /**
     * enabled comes from config. running is cleared by stopAll and gates only anyActive and
     * activeWorldLabel, while tick checks enabled.
     */
    private static volatile boolean enabled;
    private static volatile boolean running;

    /**
     * With the defaults of 120 max credit and 2 drained per second, a full world runs in turbo for
     * 60 seconds.
     */
    private static volatile double maxCreditSeconds;
    private static volatile double drainPerSecond;
    /**
     * Credit gained per idle second, stored as the inverse of the configured seconds per credit.
     */
    private static volatile double rechargePerSecond;
    private static volatile double minCreditToStart;

    /**
     * A world recharges only while MSPT is at or below healthyMspt and its pending-apply count is
     * at or below idleApplyThreshold.
     */
    private static volatile double healthyMspt;
    private static volatile int idleApplyThreshold;

    private static volatile double batchMultiplier;
    private static volatile boolean cpuScaling;
    private static volatile double cpuMaxMultiplier;
    private static volatile double limiterMultiplier;

    /**
     * idleRedirect lets an active world with a small apply backlog switch to evicting cache
     * entries; the autoWarm settings control eviction while no world is in turbo.
     */
    private static volatile boolean idleRedirect;
    private static volatile boolean autoCacheWarm;
    private static volatile double autoWarmMaxMspt;
    private static volatile int autoWarmOpsPerTick;
    private static volatile int cacheWarmOpsPerTick;

    /**
     * Set by configure; tick returns early while it is null, and broadcast uses its logger.
     */
    private static volatile JavaPlugin plugin;

    private TurboManager() {}

    /**
     * Reads and clamps every setting before deciding whether to schedule tick, so the values exist
     * even when turbo is disabled.
     */
    public static void configure(JavaPlugin plugin) {
        TurboManager.plugin = Objects.requireNonNull(plugin, "plugin");

        enabled = plugin.getConfig().getBoolean("turbo.enabled", true);

        // Each value reads the new key first, then the older key, then the default; clamp maps NaN
        // or infinity to the lower bound.
        maxCreditSeconds = clamp(readDouble(plugin, "turbo.credit.max-seconds", "turbo.max-credit-seconds", 120.0), 10.0, 600.0);
        drainPerSecond = clamp(readDouble(plugin, "turbo.credit.drain-per-second", "turbo.drain-credit-per-second", 2.0), 0.1, 20.0);
        double rechargeSecondsPerCredit = readDouble(plugin, "turbo.credit.recharge-seconds-per-credit", "turbo.recharge-seconds-per-credit", 6.0);
        // Example: 6 seconds per credit gives about 0.167 credit per second, so refilling 120
        // credits takes 720 idle seconds. Values below 1 count as 1, which caps recharge at 1
        // credit per second.
        rechargePerSecond = 1.0 / Math.max(1.0, rechargeSecondsPerCredit);
        // Clamped against the maximum read just above, so the start threshold cannot exceed a full
        // tank.
        minCreditToStart = clamp(readDouble(plugin, "turbo.credit.min-start-seconds", "turbo.min-credit-to-start", 5.0), 0.0, maxCreditSeconds);

        // Without either turbo key, the governor's target MSPT, or 45.0 if that is missing, is the
        // health limit.
        healthyMspt = readDouble(plugin, "turbo.healthy-mspt", "turbo.enter-max-mspt", plugin.getConfig().getDouble("governor.thresholds.target-mspt", 45.0));
        idleApplyThreshold = Math.max(0, plugin.getConfig().getInt("turbo.idle-apply-threshold", 20));

        batchMultiplier = clamp(plugin.getConfig().getDouble("turbo.batch-multiplier", 2.0), 1.0, 16.0);
        cpuScaling = plugin.getConfig().getBoolean("turbo.scaling.cpu.enabled", true);
        cpuMaxMultiplier = clamp(plugin.getConfig().getDouble("turbo.scaling.cpu.max-multiplier", 4.0), 1.0, 16.0);
        limiterMultiplier = clamp(plugin.getConfig().getDouble("turbo.limiter-multiplier", 1.5), 1.0, 8.0);

        idleRedirect = plugin.getConfig().getBoolean("turbo.idle-redirect-to-cache", true);
        autoCacheWarm = plugin.getConfig().getBoolean("turbo.auto-cache-warm.enabled", true);
        autoWarmMaxMspt = Math.max(0.0, plugin.getConfig().getDouble("turbo.auto-cache-warm.mspt-max", 10.0));
        autoWarmOpsPerTick = Math.max(0, plugin.getConfig().getInt("turbo.auto-cache-warm.ops-per-tick", 250));
        // Redirect warming does at least 10 evictions per call. Auto warming may be set to 0 here,
        // but tick still gives each world at least one.
        cacheWarmOpsPerTick = Math.max(10, plugin.getConfig().getInt("turbo.cache-warm.ops-per-tick", 250));

        if (!enabled) {
            plugin.getLogger().info("Turbo disabled (turbo.enabled=false).");
            running = false;
            return;
        }

        running = true;
        // Handed to SchedulerCompat with 20 and 20 as its timing arguments; updateWorld treats
        // each run as one second.
        SchedulerCompat.scheduleRepeating(plugin, TurboManager::tick, 20L, 20L);
        plugin.getLogger().info("Turbo enabled: per-world credit model active.");
    }

    public static boolean isEnabled() { return enabled; }

    public static double getBatchMultiplier() {
        return batchMultiplier;
    }

    /**
     * Scales the configured multiplier by core count and ignores worldName. Example: 8 cores give
     * 1 + 4 × 0.15 = 1.6, below the CPU cap of 4, so 2.0 becomes 3.2; 4 or fewer cores give at
     * most 1.0 and leave the multiplier unchanged. The result stays between 1 and 32.
     */
    public static double batchMultiplierFor(String worldName) {
        double m = batchMultiplier;
        if (cpuScaling) {
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            double extra = Math.min(cpuMaxMultiplier, 1.0 + (cores - 4) * 0.15);
            m *= Math.max(1.0, extra);
        }
        return clamp(m, 1.0, 32.0);
    }

    /**
     * Same scaling with 0.1 per core above four and a fixed cap of 3: 8 cores give 1.4, so 1.5
     * becomes 2.1, and 24 cores reach 3.0. The result stays between 1 and 16.
     */
    public static double limiterMultiplierFor(String worldName) {
        double m = limiterMultiplier;
        if (cpuScaling) {
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            double extra = Math.min(3.0, 1.0 + (cores - 4) * 0.1);
            m *= Math.max(1.0, extra);
        }
        return clamp(m, 1.0, 16.0);
    }

    /**
     * Clears running and switches every known world off, without a broadcast and without touching
     * credit or lastChangeMillis.
     */
    public static void stopAll() {
        running = false;
        for (TurboState s : states.values()) {
            synchronized (s.lock) {
                s.active = false;
                s.redirecting = false;
            }
        }
    }

    public static boolean isWorldTurbo(String worldName) {
        return isActive(worldName);
    }

    /**
     * Labels the first active world found in map iteration with the whole seconds left at the
     * current drain rate; for example, 30 credit draining 2 per second shows 15s. Returns null
     * when no world is active or running is false.
     */
    public static String activeWorldLabel() {
        if (!running) return null;
        for (Map.Entry<String, TurboState> e : states.entrySet()) {
            TurboState st = e.getValue();
            if (!st.active) continue;
            long secondsLeft = (long) Math.floor(st.credit / Math.max(0.0001, drainPerSecond));
            return "\uD83D\uDD25 TURBO " + e.getKey() + " (" + secondsLeft + "s left)";
        }
        return null;
    }

    /**
     * Reads the volatile flag without the lock and does not check running.
     */
    public static boolean isActive(String worldName) {
        TurboState st = states.get(worldName);
        return st != null && st.active;
    }

    public static boolean anyActive() {
        if (!running) return false;
        for (TurboState s : states.values()) {
            if (s.active) return true;
        }
        return false;
    }

    /**
     * A world seen for the first time starts at the current maxCreditSeconds, so it can engage at
     * once.
     */
    public static TurboState stateFor(String worldName) {
        return states.computeIfAbsent(worldName, w -> new TurboState(w, maxCreditSeconds));
    }

    /**
     * Checks run in this order: turbo is enabled, the world is loaded, the governor is not SAFE,
     * then, under the world's lock, the world is not already active and has at least
     * minCreditToStart credit. An already active world returns true without a broadcast, and the
     * broadcast runs only after the lock is released.
     */
    public static boolean engage(String worldName, CommandSender actor) {
        if (!enabled) {
            if (actor != null) actor.sendMessage(ChatColor.RED + "Turbo is disabled.");
            return false;
        }

        World w = Bukkit.getWorld(worldName);
        if (w == null) {
            if (actor != null) actor.sendMessage(ChatColor.RED + "Unknown world: " + worldName);
            return false;
        }

        ThrottleSettings settings = Governor.getState();
        if (settings.getMode() == GovernorLevel.SAFE) {
            if (actor != null) actor.sendMessage(ChatColor.RED + "Turbo denied: governor is SAFE.");
            return false;
        }

        TurboState st = stateFor(worldName);
        synchronized (st.lock) {
            if (st.active) {
                if (actor != null) actor.sendMessage(ChatColor.YELLOW + "Turbo already active for " + worldName + ".");
                return true;
            }
            if (st.credit < minCreditToStart) {
                if (actor != null) actor.sendMessage(ChatColor.RED + "Turbo denied: insufficient credit (" + formatSeconds(st.credit) + ").");
                return false;
            }
            st.active = true;
            st.redirecting = false;
            st.lastChangeMillis = System.currentTimeMillis();
        }

        broadcast("\uD83D\uDD25 Turbo engaged", worldName);
        if (actor != null) actor.sendMessage(ChatColor.GOLD + "Turbo engaged for " + worldName + ".");
        return true;
    }

    /**
     * Every world gets a new lastChangeMillis, but only worlds that were active get a broadcast;
     * credit is kept.
     */
    public static void abortAll(String reason) {
        for (TurboState st : states.values()) {
            boolean wasActive;
            synchronized (st.lock) {
                wasActive = st.active;
                st.active = false;
                st.redirecting = false;
                st.lastChangeMillis = System.currentTimeMillis();
            }
            if (wasActive) {
                broadcast("\uD83D\uDED1 Turbo aborted" + (reason != null ? " (" + reason + ")" : ""), st.world);
            }
        }
    }

    public static boolean isRedirecting(String worldName) {
        TurboState st = states.get(worldName);
        return st != null && st.active && st.redirecting;
    }

    /**
     * Floors the credit, e.g. 7.9 gives 7, and reports 0 for an unknown world or negative credit.
     */
    public static int getCreditSeconds(String worldName) {
        TurboState st = states.get(worldName);
        if (st == null) return 0;
        synchronized (st.lock) {
            return (int) Math.floor(Math.max(0.0, st.credit));
        }
    }

    private static void tick() {
        // A cleared enabled flag or a missing plugin skips the whole tick, so credit neither
        // drains nor recharges.
        if (!enabled || plugin == null) return;

        ThrottleSettings settings = Governor.getState();
        if (settings.getMode() == GovernorLevel.SAFE) {
            abortAll("SAFE");
            return;
        }

        boolean anyTurbo = false;

        // Only loaded worlds are updated; the state of an unloaded world keeps its credit and
        // flags.
        for (World w : Bukkit.getWorlds()) {
            TurboState st = stateFor(w.getName());
            updateWorld(st, settings);
            if (st.active) anyTurbo = true;
        }

        if (autoCacheWarm && !anyTurbo && TaskManager.hasEfficiencyPool()) {
            // Warming needs getMspt() above zero and at most autoWarmMaxMspt, plus a non-empty
            // cache.
            if (settings.getMspt() <= 0.0 || settings.getMspt() > autoWarmMaxMspt) return;
            if (BlockCache.cachedCount() <= 0) return;

            // The op budget is split evenly, never below 1 per world; for example, 250 across 3
            // worlds gives 83 each.
            int worlds = Math.max(1, Bukkit.getWorlds().size());
            int perWorld = Math.max(1, autoWarmOpsPerTick / worlds);
            for (World w : Bukkit.getWorlds()) {
                String worldName = w.getName();
                TaskManager.submitEfficiency(() -> BlockCache.evictExpired(worldName, perWorld));
            }
        }
    }

    /**
     * The steps run in order: drain, then the redirect flag, then cache eviction, then recharge. A
     * world that runs dry returns right after the drain, so it neither redirects nor recharges in
     * the same call.
     */
    private static void updateWorld(TurboState st, ThrottleSettings settings) {
        // mspOk and idleOk are read once at the start, and shouldRedirect uses the active flag as
        // it stood before this call's drain.
        boolean mspOk = settings.getMspt() <= healthyMspt && settings.getMode() != GovernorLevel.SAFE;
        int pending = WorldStatsRegistry.getPendingApply(st.world);
        boolean idleOk = pending <= idleApplyThreshold;

        boolean shouldRedirect = idleRedirect && st.active && idleOk;

        // Active turbo drains credit each second and ends once the credit runs out.
        if (st.active) {
            synchronized (st.lock) {
                // Example: 5 credit draining 2 per second goes to 3, then 1, then 0, which ends
                // turbo on the third call.
                double newCredit = Math.max(0.0, st.credit - drainPerSecond);
                st.credit = newCredit;
                if (newCredit <= 0.0) {
                    st.active = false;
                    st.redirecting = false;
                    st.lastChangeMillis = System.currentTimeMillis();
                    broadcast("\uD83D\uDCA4 Turbo ended", st.world);
                    return;
                }
            }
        }

        if (st.active) {
            boolean prev;
            synchronized (st.lock) {
                prev = st.redirecting;
                st.redirecting = shouldRedirect;
            }
            // Only the switch to redirecting is broadcast; switching back is silent.
            if (!prev && shouldRedirect) {
                broadcast("\uD83E\uDDCA Turbo redirected to cache", st.world);
            }
        }

        if (st.active && shouldRedirect && TaskManager.hasEfficiencyPool()) {
            // Each redirecting world evicts up to cacheWarmOpsPerTick expired blocks per call on
            // the efficiency pool.
            TaskManager.submitEfficiency(() -> BlockCache.evictExpired(st.world, cacheWarmOpsPerTick));
        }

        // Idle and healthy worlds recharge credit while turbo is off.
        if (!st.active && mspOk && idleOk) {
            // fullAfter is decided under the lock, but the broadcast runs outside it, once each
            // time credit climbs to the maximum.
            boolean fullAfter = false;
            synchronized (st.lock) {
                if (st.credit < maxCreditSeconds) {
                    double before = st.credit;
                    // Example: at 119.9 with 1/6 credit per second, one call lands on 120 and
                    // sends the full message; later calls skip it because credit is no longer
                    // below the maximum.
                    st.credit = Math.min(maxCreditSeconds, st.credit + rechargePerSecond);
                    if (before < maxCreditSeconds && st.credit >= maxCreditSeconds) {
                        fullAfter = true;
                    }
                }
            }
            if (fullAfter) {
                broadcast("\u26A1 Turbo fully recharged", st.world);
            }
        }
    }

    /**
     * The console gets the text with colours stripped. Only ops or holders of EldaTo.admin
     * get the chat line.
     */
    private static void broadcast(String message, String worldName) {
        String full = ChatColor.GRAY + "[EldaTo] " + ChatColor.RESET + message + ChatColor.DARK_GRAY + " (" + worldName + ")";
        plugin.getLogger().info(ChatColor.stripColor(full));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("EldaTo.admin")) {
                p.sendMessage(full);
            }
        }
    }

    private static String formatSeconds(double seconds) {
        int s = (int) Math.floor(Math.max(0.0, seconds));
        return s + "s";
    }

    private static double clamp(double v, double min, double max) {
        // NaN or infinity becomes min, so a bad config value falls to the low end; for example,
        // clamp(NaN, 10, 600) is 10.
        if (!Double.isFinite(v)) return min;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * A key counts only if the config contains it, so an existing primary key wins even when the
     * legacy key is also set.
     */
    private static double readDouble(JavaPlugin plugin, String primary, String legacy, double def) {
        if (plugin.getConfig().contains(primary)) return plugin.getConfig().getDouble(primary, def);
        if (legacy != null && plugin.getConfig().contains(legacy)) return plugin.getConfig().getDouble(legacy, def);
        return def;
    }

    /**
     * Flags are volatile for lock-free reads; credit is a plain field that this class writes only
     * under lock or in the constructor.
     */
    public static final class TurboState {
        public final String world;
        public final Object lock = new Object();
        public volatile boolean active;
        public volatile boolean redirecting;
        public volatile long lastChangeMillis;

        public double credit;

        private TurboState(String world, double credit) {
            this.world = world;
            this.credit = credit;
            this.active = false;
            this.redirecting = false;
            this.lastChangeMillis = System.currentTimeMillis();
        }

        /**
         * Whole seconds since creation or the last engage, abort or end, floored and never
         * negative; for example, 2500 ms gives 2.
         */
        public long secondsSinceChange() {
            long ms = System.currentTimeMillis() - lastChangeMillis;
            return Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(ms));
        }
    }
}
