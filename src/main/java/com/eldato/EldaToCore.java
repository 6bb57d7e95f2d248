/*
 * Acts as the Bukkit plugin entry point. On enable it reads config, builds one RateLimiter,
 * initializes the static managers, and starts three repeating jobs: per-player motion prediction
 * every tick, draining the TaskManager apply queue every tick, and a periodic chunk warm-up around
 * chunk 0,0 of each world. The public methods are thin pass-throughs to TaskManager,
 * SchedulerCompat, PhysicsBatcher and SimulationRegistry, so other code reaches those services
 * through this plugin instance. Setup order matters: the rate limiter exists before TaskManager,
 * BatchManager and EldaToAPI receive it, and the listener manager is read only after
 * EldaToAPI.init. reloadSIS rereads this plugin's config, then reloads five named sibling plugins
 * through reflection.
 */
package com.eldato;

import com.eldato.api.ListenerManager;
import com.eldato.api.EldaToAPI;
import com.eldato.commands.EldaToCommand;
import com.eldato.commands.StatusCommand;
import com.eldato.core.bootstrap.CoreFacetBootstrap;
import com.eldato.core.facet.FacetRouter;
import com.eldato.core.facet.terrain.TerrainFacetQuery;
import com.eldato.core.facet.terrain.TerrainFacetView;
import com.eldato.decisions.DecisionRegistry;
import com.eldato.edition.EditionFeature;
import com.eldato.edition.EditionResolver;
import com.eldato.explosions.TntWaveController;
import com.eldato.governor.Governor;
import com.eldato.math.EntityTask;
import com.eldato.math.FastVec3;
import com.eldato.metrics.MetricsLogger;
import com.eldato.policy.PolicyController;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.scheduler.BatchManager;
import com.eldato.scheduler.ChunkLoader;
import com.eldato.scheduler.PhysicsBatcher;
import com.eldato.scheduler.StructureBatchTask;
import com.eldato.server.ServerKind;
import com.eldato.sim.MotionTracker;
import com.eldato.sim.PlayerSimulationListener;
import com.eldato.sim.PlayerSimulationState;
import com.eldato.sim.SimulationRegistry;
import com.eldato.threading.TaskManager;
import com.eldato.turbo.TurboManager;
import com.eldato.util.SchedulerCompat;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class EldaToCore extends JavaPlugin {
    /**
     * One instance, built in onEnable, is shared by the commands, TaskManager, BatchManager,
     * EldaToAPI and the chunk warm-up job, so they all draw from the same permit pool.
     */
    private RateLimiter rateLimiter;
    private ListenerManager listenerManager;
    private FacetRouter facetRouter;
    /**
     * Created in onEnable and also handed to EldaToAPI, so the getter and the API expose the same
     * object.
     */
    private DecisionRegistry macroDecisionCache;

    // Simulation Fabric state
    private long simTickCounter = 0L;
    /**
     * onEnable overwrites this default with the per-edition look-ahead from config before the
     * prediction job starts.
     */
    private int simLookaheadTicks = 2;
    /**
     * These three defaults match the config fallbacks in onEnable. They are used only to seed a
     * player state whose squared aggro range is still 0.
     */
    private double simAggroRange = 24.0;
    private double simCombatRange = 16.0;
    private double simParticleRange = 32.0;
    /**
     * Stays null unless explosion-waves.enabled is true; onDisable checks for null before stopping
     * it.
     */
    private TntWaveController tntWaveController;

    /**
     * One EldaToCommand instance serves as both executor and tab completer. A missing "eldato"
     * entry throws, while a missing "eldatostatus" entry is silently skipped.
     */
    private void registerCommands() {
        EldaToCommand cmd = new EldaToCommand(this, rateLimiter);
        PluginCommand command = getCommand("eldato");
        if (command != null) {
            command.setExecutor(cmd);
            command.setTabCompleter(cmd);
        } else {
            throw new IllegalStateException("Command 'eldato' missing (check plugin.yml)");
        }
        PluginCommand status = getCommand("eldatostatus");
        if (status != null) status.setExecutor(new StatusCommand(this, rateLimiter));
    }

    // Reload a potentially-known PulseModule plugin by name (best-effort, no hard dependency).
    private void reloadPluginBestEffort(String pluginName, CommandSender sender) {
        // An absent or disabled plugin only gets a "not loaded" message. No reload or reflection
        // is attempted for it.
        Plugin p = Bukkit.getPluginManager().getPlugin(pluginName);
        if (p == null || !p.isEnabled()) {
            if (sender != null) sender.sendMessage("[EldaTo] " + pluginName + ": not loaded");
            return;
        }

        // Try a lightweight config reload
        try {
            // Any JavaPlugin gets its config reread first. Failures are swallowed so the
            // module-specific hook below still runs.
            if (p instanceof JavaPlugin javaPlugin) {
                javaPlugin.reloadConfig();
            }
        } catch (Throwable ignored) {}

        boolean handled = false;

        // If this is a PulseHook, call getLoadManager().reloadConfigAndPlugins()
        try {
            // For PulseHook, getMethod finds only public no-arg methods. If getLoadManager returns
            // null, handled stays false and only the config reload applies.
            if ("PulseHook".equalsIgnoreCase(pluginName)) {
                // Get the load manager and call reloadConfigAndPlugins()
                Method getter = p.getClass().getMethod("getLoadManager");
                Object manager = getter.invoke(p);
                if (manager != null) {
                    Method reload = manager.getClass().getMethod("reloadConfigAndPlugins");
                    reload.invoke(manager);
                    handled = true;
                }
            }

            // PulseAI: if it exposes public reloadPlugin(), call it (optional)
            else if ("PulseAI".equalsIgnoreCase(pluginName)) {
                // The inner catch handles only a missing method. A failure thrown by reloadPlugin
                // itself reaches the outer catch and is logged as a warning.
                try {
                    p.getClass().getMethod("reloadPlugin").invoke(p);
                    handled = true;
                } catch (NoSuchMethodException ignored) {
                    // Not exposed publicly; the config reload above still applies.
                }
            }
        } catch (Throwable t) {
            // Also catches a PulseHook without a public getLoadManager or reloadConfigAndPlugins.
            // Logging here keeps reloadSIS going on to the next plugin.
            getLogger().warning("[EldaTo] " + pluginName + " special reload failed: " + t.getMessage());
        }

        // The "reloaded" message goes out for every enabled plugin, even when the special hook
        // failed. The suffix appears only when a hook call completed.
        if (sender != null) {
            sender.sendMessage("[EldaTo] " + pluginName + ": reloaded" + (handled ? " (module hook)" : ""));
        }
    }


    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet, so the getConfig
        // reads below have a file behind them.
        saveDefaultConfig();

        // === Facet wiring (unified terrain, solver, caves, etc.) ===
        // Must be initialized before any terrain queries
        this.facetRouter = CoreFacetBootstrap.wireRuntimeFacets();

        // === Facet smoke test ===
        try {
            // Routes a single query at 0,0 through the freshly wired router. Any Throwable is
            // logged as severe with its stack trace, and enabling continues.
            TerrainFacetQuery q = new TerrainFacetQuery(0, 0);

            TerrainFacetView v = facetRouter.route(q);

            getLogger().info("[FacetTest] underground=" + v.isUnderground()
                    + " open=" + v.isOpen()
                    + " caveDensity=" + v.caveDensity()
                    + " water=" + v.waterCoverage());

        } catch (Throwable t) {
            getLogger().severe("[FacetTest] FAILED");
            t.printStackTrace();
        }

        // Initialize edition system FIRST to know what features are enabled
        EditionResolver.initialize(getConfig());

        // Log enabled features
        getLogger().info("Edition=" + EditionResolver.getEdition().name()
                + " | policy=" + (EditionResolver.isFeatureEnabled(EditionFeature.POLICY_ENGINE) ? "enabled" : "disabled")
                + " | health=" + (EditionResolver.isFeatureEnabled(EditionFeature.HEALTH_OBSERVABILITY) ? "enabled" : "disabled")
                + " | world=" + (EditionResolver.isFeatureEnabled(EditionFeature.WORLD_VISIBILITY) ? "enabled" : "disabled"));

        boolean debug            = getConfig().getBoolean("debug.enabled", false);
        // Read per-player sim prediction ranges & look-ahead (edition-aware)
        simAggroRange    = getConfig().getDouble("per-player.ranges.aggro", 24.0);
        // These values are taken as-is. A zero or negative range is stored without validation.
        simCombatRange   = getConfig().getDouble("per-player.ranges.combat", 16.0);
        simParticleRange = getConfig().getDouble("per-player.ranges.particles", 32.0);
        // Edition-aware look-ahead configuration
        int lookaheadCommunity = getConfig().getInt("per-player.lookahead.community", 2);
        int lookaheadPro = getConfig().getInt("per-player.lookahead.pro", 3);
        int lookaheadEnterprise = getConfig().getInt("per-player.lookahead.enterprise", 4);

        // Set simLookaheadTicks according to edition
        switch (EditionResolver.getEdition()) {
            // Any edition other than ENTERPRISE or PRO falls to the community look-ahead. With
            // default config that gives 4, 3 and 2 ticks respectively.
            case ENTERPRISE:
                simLookaheadTicks = lookaheadEnterprise;
                break;
            case PRO:
                simLookaheadTicks = lookaheadPro;
                break;
            default:
                simLookaheadTicks = lookaheadCommunity;
                break;
        }

        // Detect Paper/Spigot
        if (ServerKind.isPaper()) {
            // Only logs the detected server kind. No setting is changed here.
            getLogger().info("Running on Paper — enabling optimizations.");
        } else if (ServerKind.isSpigot()) {
            getLogger().info("Running on Spigot — standard mode.");
        } else {
            getLogger().info("Running on Bukkit/unknown — compatibility mode.");
        }

        // threading
        int cpuThreadsCfg        = getConfig().getInt("threading.cpu-threads", -1);
        // availableProcessors is clamped to at least 1 before the thread count is derived from it.
        int cores                = Math.max(1, Runtime.getRuntime().availableProcessors());
        int defaultCpuThreads    = Math.max(1, cores - 2);
        // A config value of 0 or below means automatic. For example, with 8 cores and -1 this
        // gives 6 threads, with 2 cores it gives max(1, 0) = 1, and an explicit 3 stays 3.
        int cpuThreads           = (cpuThreadsCfg <= 0) ? defaultCpuThreads : Math.max(1, cpuThreadsCfg);
        int ioThreads            = Math.max(1, getConfig().getInt("threading.io-threads", 2));
        boolean enableEfficiency = getConfig().getBoolean("threading.enable-efficiency-pool", false);
        // Unlike the io thread count, this value is passed on without clamping.
        int efficiencyThreads    = getConfig().getInt("threading.efficiency-threads", 2);
        boolean foliaMode        = getConfig().getBoolean("threading.folia-mode", false);
        // The newer key is tried first, then the older key, then 64. The two mspt values below
        // follow the same pattern, falling back to the governor thresholds.
        final int maxPermits  = getConfig().getInt("ratelimit.max-concurrent-tasks", getConfig().getInt("ratelimit.max-permits", 64));
        final double targetMs = getConfig().getDouble("ratelimit.target-mspt", getConfig().getDouble("governor.thresholds.target-mspt", 45.0));
        final double maxMs    = getConfig().getDouble("ratelimit.max-mspt",    getConfig().getDouble("governor.thresholds.degraded-enter-mspt", 55.0));
        final boolean rlDebug = getConfig().getBoolean("ratelimit.debug",      false);

        // The limiter must exist before TaskManager and BatchManager are initialized, because both
        // receive it.
        this.rateLimiter = new RateLimiter(maxPermits, targetMs, maxMs, rlDebug);

        // init facades & managers
        TaskManager.initialize(cpuThreads, ioThreads, debug, enableEfficiency, efficiencyThreads, foliaMode, this.rateLimiter);
        // Registered here too, so world-queue work submitted before the first warm-up pass is not dropped.
        for (World world : Bukkit.getWorlds()) TaskManager.registerWorld(world.getName());

        // Initialize macro decision cache
        this.macroDecisionCache = new DecisionRegistry();

        // BatchManager receives the same limiter and debug flag as TaskManager.
        BatchManager.initialize(this, this.rateLimiter, debug);
        // The defaults are 300000 ms, 600000 ms and 360000 ms for the three TTLs, and a backlog
        // cap of 50000.
        TaskManager.configureCaches(
                getConfig().getLong("cache.ttl-ms", TimeUnit.MINUTES.toMillis(5)),
                getConfig().getLong("cache.player.touch-ttl-ms", TimeUnit.MINUTES.toMillis(10)),
                getConfig().getLong("cache.global.touch-ttl-ms", TimeUnit.MINUTES.toMillis(6)),
                getConfig().getInt("governor.efficiency.max-backlog", 50000)
        );

        // ---- Public API wiring the cache + rate limiter ----
        EldaToAPI.init(this, this.rateLimiter);
        // This is read only after EldaToAPI.init, which is what makes it available.
        this.listenerManager = EldaToAPI.getListenerManager();
        EldaToAPI.setAllowPlugins(true);
        // The API and this plugin share the same DecisionRegistry instance.
        EldaToAPI.setMacroDecisionCache(this.macroDecisionCache);

        // Start per-player Simulation Fabric: listen and predict
        getServer().getPluginManager().registerEvents(new PlayerSimulationListener(), this);
        // Runs every tick starting one tick after enable. simTickCounter advances only here,
        // giving MotionTracker a tick index that rises by one per run.
        SchedulerCompat.scheduleRepeating(this, () -> {
            simTickCounter++;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // per-player prediction
                MotionTracker.track(p, simTickCounter, simLookaheadTicks);
                // auto-initialize squared ranges if not configured yet
                PlayerSimulationState state = SimulationRegistry.getState(p);
                // A squared aggro range of 0 marks a state that has not been seeded yet, so each
                // state is seeded once. If the configured aggro range is 0 or less, this check
                // simply repeats every tick.
                if (state.aggroRangeSquared == 0.0 && simAggroRange > 0.0) {
                    MotionTracker.setSquares(state, simAggroRange, simCombatRange, simParticleRange);
                }
            }
        }, 1L, 1L);
        getConfig().getInt("threading.max-concurrent-structures", 5);


        // These run after TaskManager is up. The apply-queue drain that follows is then scheduled
        // every tick, starting one tick after enable.
        MetricsLogger.configure(getLogger(), debug);
        PolicyController.initialize(this);
        // Configure Governor thresholds from config
        Governor.configure(this);
        TurboManager.configure(this);
        // process the apply queue every tick
        SchedulerCompat.scheduleRepeating(this, TaskManager::tick, 1L, 1L);

        // Start TNT wave smoothing (experimental; off by default)
        if (getConfig().getBoolean("explosion-waves.enabled", false)) {
            // The controller is registered as a listener before start is called. onDisable stops
            // it and clears the field.
            this.tntWaveController = new TntWaveController(this);
            Bukkit.getPluginManager().registerEvents(this.tntWaveController, this);
            this.tntWaveController.start();
            getLogger().warning("Explosion wave smoothing is ENABLED (experimental). TNT timing will be altered under overload.");
        }


        // The interval is in ticks. The warm-up job below has no initial delay, so its first pass
        // runs right away.
        long interval    = getConfig().getLong("chunk-gen.check-interval", 20L);
        int baseChunkRad = getConfig().getInt("threading.chunk-gen-radius", 5);
        final double spawnScanMultiplier = Math.max(1.0, getConfig().getDouble("turbo.scan-radius-multiplier", 2.0));
        // The multiplier is clamped to at least 1 and the cap to at least the base radius, so a
        // turbo radius is never smaller than the base. With base 5, multiplier 2.0 and the default
        // cap of 15, a turbo world uses min(15, 10) = 10.
        final int spawnScanMaxRadius = Math.max(baseChunkRad, getConfig().getInt("turbo.scan-radius-max", baseChunkRad * 3));
        boolean enableStructures = getConfig().getBoolean("chunk-gen.structure-gen-enabled", true);

        // Background chunk warm-up, rate-limited per chunk token
        SchedulerCompat.scheduleRepeating(this, () -> {
            for (World world : Bukkit.getWorlds()) {
                // Registering on every pass also picks up worlds loaded after enable. The call is
                // repeated for worlds that are already registered.
                TaskManager.registerWorld(world.getName());
                // Turbo worlds scan a wider radius, capped at the configured maximum
                final int fChunkRad = TurboManager.isActive(world.getName())
                        ? Math.min(spawnScanMaxRadius, (int) Math.round(baseChunkRad * spawnScanMultiplier))
                        : baseChunkRad;

                // submitMainTask hands the work to TaskManager.submitFallback. The loop visits
                // (2r+1)² chunk coordinates centred on 0,0, which is 121 chunks for r = 5.
                submitMainTask(() -> {
                    String owner = world.getName();
                    for (int x = -fChunkRad; x <= fChunkRad; x++) {
                        for (int z = -fChunkRad; z <= fChunkRad; z++) {
                            final String token = "chunk:" + x + "," + z;
                            // The token is keyed by world name and chunk coordinate. A chunk whose
                            // permit is not granted is skipped this pass and tried again on the
                            // next interval.
                            if (rateLimiter.tryAcquire(owner, token)) {
                                ChunkLoader.preloadRing(EldaToCore.this, world, x, z, 0, debug, rateLimiter);
                                rateLimiter.release(owner, token);
                            }
                        }
                    }
                });

                // Structures (optional)
                if (enableStructures) {
                    // Structure queuing goes through TaskManager.submitAuto, once per world per
                    // pass, and only when structure generation is enabled.
                    submitSecondaryTask(() -> {
                        StructureBatchTask.queueCachedStructures(EldaToCore.this, world, debug, rateLimiter);
                    });
                }
            }
        }, 0L, interval);


        // Commands are registered after the rate limiter exists, because both command classes are
        // built with it.
        registerCommands();
        if (debug) {
            getLogger().info("EldaToCore enabled.");
        }
    }

    /**
     * Reloads the core config, then best-effort reloads sibling plugins (PulseHook, PulseWorld, etc.) that are present.
     */
    public void reloadSIS(CommandSender sender) {
        // Reload our own config
        try {
            // Only the config object is reread. Fields and managers configured in onEnable, such
            // as ranges, look-ahead and thread counts, are not re-applied by this method.
            reloadConfig();
            if (sender != null) sender.sendMessage("[EldaTo] Core config reloaded.");
        } catch (Throwable t) {
            getLogger().warning("[EldaTo] Core reloadConfig failed: " + t.getMessage());
        }

        // (Optional) Reload common PulseModules if present
        //    This uses reflection at runtime so we don't create hard dependencies.
        reloadPluginBestEffort("PulseHook", sender);
        // Each call is independent: a plugin that is absent only produces a "not loaded" message,
        // and the remaining calls still run.
        reloadPluginBestEffort("PulseWorld", sender);
        reloadPluginBestEffort("PulseRuntime", sender);
        reloadPluginBestEffort("PulseGen", sender);
        reloadPluginBestEffort("PulseAI", sender);
    }

    /**
     * The submit methods map directly onto TaskManager lanes: main to fallback, secondary to auto,
     * and efficiency to efficiency.
     */
    public void submitMainTask(Runnable r)       { TaskManager.submitFallback(r); }
    public void submitSecondaryTask(Runnable r)  { TaskManager.submitAuto(r); }
    public void submitEfficiencyTask(Runnable r) { TaskManager.submitEfficiency(r); }
    public void enqueueApply(Runnable r)         { TaskManager.enqueueGlobal(r); }
    /**
     * The string key and the player UUID select separate TaskManager queues; the plain
     * enqueueApply call uses the global queue.
     */
    public void enqueueApplyForOwner(String k, Runnable r) { TaskManager.enqueueByKey(k, r); }
    public void enqueueApplyForPlayer(UUID id, Runnable r) { TaskManager.enqueuePlayer(id, r); }
    public void enqueueBackgroundApply(Runnable r) { TaskManager.deferTask(r); }
    /**
     * This calls the same TaskManager.tick that the per-tick job already runs, so calling it adds
     * an extra drain pass.
     */
    public void processApplyQueue() { TaskManager.tick(); }
    public RateLimiter getRateLimiter() { return this.rateLimiter; }
    public ListenerManager getListenerManager() { return this.listenerManager; }
    public DecisionRegistry getMacroDecisionCache() { return this.macroDecisionCache; }
    /**
     * The arguments are reordered for PhysicsBatcher as chunkX, y, chunkZ. The listener manager is
     * fetched from EldaToAPI on each call rather than read from the field.
     */
    public void submitPhysics(World world, int chunkX, int chunkZ, int y, Material material, boolean physics, boolean isExplosion) {
        PhysicsBatcher.schedule(world, EldaToAPI.getListenerManager(), chunkX, y, chunkZ, material, physics, isExplosion);
    }
    public void submitVirtualTask(Runnable task) {
        TaskManager.submitVirtual(task);
    }

    public void submitEntityTask(EntityTask task) {
        TaskManager.submitEntity(task);
    }
    /**
     * Vector creation is delegated to TaskManager, not constructed here.
     */
    public FastVec3 createVec3(double x, double y, double z) {
        return TaskManager.newVector(x, y, z);
    }
    @Override
    public void onDisable() {
        // Each shutdown step has its own try, so one failure does not skip the rest. TaskManager
        // is shut down last, after the components that submit work to it.
        try { if (tntWaveController != null) { tntWaveController.stop(); tntWaveController = null; } } catch (Throwable ignored) {}
        try { Governor.stop(); } catch (Throwable ignored) {}
        try { TurboManager.stopAll(); } catch (Throwable ignored) {}
        try { PolicyController.shutdown(); } catch (Throwable ignored) {}
        try { TaskManager.shutdown(); } catch (Throwable ignored) {}
        // The debug flag is read again at disable time, so it reflects a config reload done
        // through reloadSIS.
        if (getConfig().getBoolean("debug.enabled", false)) getLogger().info("EldaToCore disabled.");
    }
    // Global lane
    public void runGlobal(Runnable task) {
        // All scheduling helpers below delegate to SchedulerCompat, with this plugin as owner, so
        // Folia and Bukkit differences stay in one place.
        SchedulerCompat.runGlobal(this, task);
    }

    // Region lane
    public void runAt(Location location, Runnable task) {
        SchedulerCompat.runAtLocation(this, location, task);
    }

    // Repeating lane
    public void runTimer(Runnable task, long startDelay, long periodTicks) {
        SchedulerCompat.scheduleRepeating(this, task, startDelay, periodTicks);
    }
    public void runAt(World world, int chunkX, int chunkZ, Runnable task) {
        // This overload targets a region by world and chunk coordinates instead of by a Location.
        SchedulerCompat.runRegional(this, world, chunkX, chunkZ, task);
    }

    // Simulation Fabric helpers
    public FastVec3 getPredictedPosition(Player player) {
        // Returns whatever MotionTracker last stored in this player's state, which is refreshed
        // once per tick for online players.
        return SimulationRegistry.getState(player).predictedPosition();
    }
    /**
     * This is the edition-selected value from onEnable, or 2 if onEnable has not run.
     */
    public int getPredictionLookaheadTicks() { return simLookaheadTicks; }
}
