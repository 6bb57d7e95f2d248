/*
 * Adapts worker pool sizes, the per-tick apply budget, the player load share and batch sizes to
 * server load. configure reads the config once, repairs inconsistent thresholds, seeds the MSPT
 * averages and the shared ThrottleSettings snapshot, and, when enabled, schedules tick every
 * intervalTicks. Each tick folds the raw MSPT into a fast and a slow moving average and picks a
 * level: an override, SAFE with hysteresis, DEGRADED on MSPT or queue size, or else the preferred
 * mode. From that level it derives sizes and budgets, pushes them to TaskManager and BatchManager,
 * and then publishes a new snapshot. Query methods such as canRunAsync combine that snapshot with
 * live TaskManager readings and the thresholds configure set, so configure must run before they
 * give meaningful answers.
 */
package com.eldato.governor;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import com.eldato.scheduler.BatchManager;
import com.eldato.threading.TaskManager;
import com.eldato.turbo.TurboManager;
import com.eldato.util.SchedulerCompat;

/**
 * Governor (Autopilot).
 *
 * Without configuration, the runtime decides how much CPU/IO power is used, changing smoothly
 * based on server load (TPS/MSPT) and internal application queue pressure.
 *
 * During the first N seconds after startup (startup grace) the smoothed MSPT is clamped
 * to a configured value.
 */
public final class Governor {
    /**
     * Latest published settings, replaced whole by configure and at the end of every tick; it
     * stays null until configure runs, which getState covers.
     */
    private static final AtomicReference<ThrottleSettings> state = new AtomicReference<>();
    /**
     * The plain fields from here through the player shares are assigned only in configure and are
     * then read by tick and the query methods.
     */
    private static boolean enabled;
    private static int intervalTicks;
    private static double targetMspt;
    private static double degradedEnterMspt;
    private static double safeEnterMspt;
    private static double safeExitMspt;
    private static int startupGraceSeconds;
    private static double startupGraceClampMspt;
    private static int cpuMin, cpuMax, ioMin, ioMax;
    private static int efficiencyMin, efficiencyMax;
    private static boolean efficiencyEnabled;
    private static boolean coldCacheEnabled;
    private static boolean turboBurnEnabled;
    private static boolean turboBurnCpuMax;
    private static boolean turboBurnIoMax;
    private static int turboBurnApplyBudgetMs;
    private static int applyBudgetMin, applyBudgetMax, applyBudgetAggressiveMax;
    private static int applyQueueDegradeThreshold;
    private static int batchApplyBase, batchApplyMin, batchApplyMax;
    private static int batchAsyncBase, batchAsyncMin, batchAsyncMax;
    private static double safePlayerShare;
    private static double degradedPlayerShare;
    private static double normalPlayerShare;
    private static double aggressivePlayerShare;
    private static volatile GovernorLevel preferredMode = GovernorLevel.NORMAL;

    // EMA rapida e lenta do MSPT
    private static volatile double smoothedMspt = 0.0;
    private static volatile double slowSmoothedMspt = 0.0;
    /**
     * Fraction of the gap to the raw reading closed per tick: with a fast average of 40 and a raw
     * reading of 60, the fast average becomes 45 while the slow one (0.05) becomes 41.
     */
    private static final double smoothingFactor = 0.25;
    private static final double slowSmoothingFactor = 0.05;

    // Override manual (opcional)
    private static volatile GovernorLevel overrideLevel = null;
    private static volatile String overrideReason = null;

    /**
     * This default applies only before configure, which falls back to SYNC when no mode is
     * configured.
     */
    private static volatile ExecutionMode executionMode = ExecutionMode.ASYNC_PREFERRED;
    /**
     * Queue size at which canRunAsync stops allowing async work; configure keeps the maximum below
     * at or above it.
     */
    private static volatile int prefetchPauseApplyQueue = 10_000;
    private static volatile int prefetchMaxApplyQueue = 25_000;

    private static volatile boolean turboOverrideEnabled = false;
    private static volatile int turboOverrideApplyBudgetMs = 0;
    /**
     * One-minute TPS at or below which the turbo override budget applies.
     */
    private static volatile double turboOverrideTpsBelow;

    /**
     * Checked by the scheduled lambda so that stop turns later runs into no-ops.
     */
    private static volatile boolean running = false;
    /**
     * Start of the startup grace window that tick measures elapsed time against.
     */
    private static volatile long startTimeMillis = 0L;

    private Governor() {}

    /**
     * Inicializacao a partir da config.
     */
    public static void configure(JavaPlugin plugin) {
        // Recorded first so that the grace window counts from configuration.
        startTimeMillis = System.currentTimeMillis();
        enabled = plugin.getConfig().getBoolean("governor.enabled", true);
        // Intervals under 10 ticks are raised to 10.
        intervalTicks = Math.max(10, plugin.getConfig().getInt("governor.interval-ticks", 20));

        // The nested thresholds key wins; otherwise the flat key is read, then the built-in
        // default.
        targetMspt = plugin.getConfig().getDouble("governor.thresholds.target-mspt", plugin.getConfig().getDouble("governor.target-mspt", 45.0));
        degradedEnterMspt = plugin.getConfig().getDouble("governor.thresholds.degraded-enter-mspt", plugin.getConfig().getDouble("governor.degrade-mspt", 55.0));
        safeEnterMspt = plugin.getConfig().getDouble("governor.thresholds.safe-enter-mspt", plugin.getConfig().getDouble("governor.safe-mspt", 75.0));
        safeExitMspt = plugin.getConfig().getDouble("governor.thresholds.safe-exit-mspt", 60.0);

        // Keeps the exit point of SAFE at or below its entry point, e.g. enter 75 with exit 80
        // becomes exit 70, so the hysteresis band cannot invert.
        if (safeExitMspt > safeEnterMspt) {
            safeExitMspt = Math.max(0, safeEnterMspt - 5.0);
        }
        // A degraded threshold above the safe one is pulled to 10 below it, e.g. safe 75 with
        // degraded 90 becomes 65.
        if (degradedEnterMspt > safeEnterMspt) {
            degradedEnterMspt = Math.max(0.0, safeEnterMspt - 10.0);
        }

        // configuracao de grace period para startup
        startupGraceSeconds = Math.max(0, plugin.getConfig().getInt("governor.startup-grace-seconds", 60));
        startupGraceClampMspt = plugin.getConfig().getDouble("governor.startup-grace-clamp-mspt", 55.0);

        // Repassa grace period e clamps ao TaskManager
        TaskManager.configureMspt(
            startupGraceSeconds,
            startupGraceClampMspt,
            plugin.getConfig().getDouble("governor.tps-fallback-clamp-mspt", 65.0)
        );

        // Pools (defaults seguros).
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Auto CPU maximum leaves two cores free but never goes under 2: 8 cores give 6, and 2
        // cores give 2.
        int defaultCpuMax = Math.max(2, cores - 2);
        cpuMin = Math.max(1, plugin.getConfig().getInt("governor.cpu.min", 2));
        int cfgCpuMax = plugin.getConfig().getInt("governor.cpu.max", -1);
        // A non-positive configured maximum selects the automatic value, and the result is never
        // below cpuMin.
        cpuMax = Math.max(cpuMin, (cfgCpuMax > 0) ? cfgCpuMax : defaultCpuMax);

        // Auto IO maximum is a quarter of the cores, bounded to 2..8: 16 cores give 4, and 64
        // cores give 8.
        int defaultIoMax = Math.min(8, Math.max(2, cores / 4));
        ioMin = Math.max(1, plugin.getConfig().getInt("governor.io.min", 2));
        int cfgIoMax = plugin.getConfig().getInt("governor.io.max", -1);
        ioMax = Math.max(ioMin, (cfgIoMax > 0) ? cfgIoMax : defaultIoMax);

        efficiencyEnabled = plugin.getConfig().getBoolean("governor.efficiency.enabled", false);
        coldCacheEnabled = plugin.getConfig().getBoolean("governor.cold-cache.enabled", false);

        efficiencyMin = Math.max(1, plugin.getConfig().getInt("governor.efficiency.min", 1));
        efficiencyMax = Math.max(efficiencyMin, plugin.getConfig().getInt("governor.efficiency.max", 2));

        applyBudgetMin = Math.max(0, plugin.getConfig().getInt("governor.apply-budget.min-ms", 1));
        applyBudgetMax = Math.max(applyBudgetMin, plugin.getConfig().getInt("governor.apply-budget.max-ms", 5));
        // The aggressive ceiling is at least the normal ceiling and defaults to 3 ms above it.
        applyBudgetAggressiveMax = Math.max(applyBudgetMax, plugin.getConfig().getInt("governor.apply-budget.aggressive-max-ms", applyBudgetMax + 3));

        // Cap por edicao: APPLY_BUDGET depende da "edition" configurada
        com.eldato.edition.EditionLimits lim = com.eldato.edition.EditionResolver.getLimits();
        // Edition limits are applied after the config bounds and lower both budget ceilings.
        applyBudgetMax = Math.min(applyBudgetMax, lim.primaryLimit);
        applyBudgetAggressiveMax = Math.min(applyBudgetAggressiveMax, lim.secondaryLimit);

        turboBurnEnabled = plugin.getConfig().getBoolean("turbo.governor-burn.enabled", true);
        turboBurnCpuMax = plugin.getConfig().getBoolean("turbo.governor-burn.cpu-max", true);
        turboBurnIoMax = plugin.getConfig().getBoolean("turbo.governor-burn.io-max", true);
        // The burn budget is never below the aggressive ceiling and defaults to 5 ms above it.
        turboBurnApplyBudgetMs = Math.max(applyBudgetAggressiveMax,
            plugin.getConfig().getInt("turbo.governor-burn.apply-budget-ms", applyBudgetAggressiveMax + 5));

        batchApplyBase = Math.max(1, plugin.getConfig().getInt("batching.apply.base", 60));
        batchApplyMin = Math.max(1, plugin.getConfig().getInt("batching.apply.min", 10));
        // A non-positive maximum means no configured limit; the edition capacity fills it in
        // below.
        batchApplyMax = plugin.getConfig().getInt("batching.apply.max", -1);
        batchAsyncBase = Math.max(1, plugin.getConfig().getInt("batching.async.base", 32));
        batchAsyncMin = Math.max(1, plugin.getConfig().getInt("batching.async.min", 8));
        batchAsyncMax = plugin.getConfig().getInt("batching.async.max", -1);

        // Aplicar caps de edicao nos bounds de batching.
        if (batchApplyMax > 0) {
            batchApplyMax = Math.min(batchApplyMax, lim.queueCapacity);
        } else {
            batchApplyMax = lim.queueCapacity;
        }
        if (batchAsyncMax > 0) {
            batchAsyncMax = Math.min(batchAsyncMax, lim.taskCapacity);
        } else {
            batchAsyncMax = lim.taskCapacity;
        }

        // A queue at or above this many pending tasks forces DEGRADED even when MSPT is fine.
        applyQueueDegradeThreshold = Math.max(0, plugin.getConfig().getInt("governor.apply-queue.degrade-threshold", 1000));

        // Shares are limited to 0..1, and non-finite values become 0.
        safePlayerShare = clampUnit(plugin.getConfig().getDouble("governor.apply-split.safe-player-share", 1.00));
        degradedPlayerShare = clampUnit(plugin.getConfig().getDouble("governor.apply-split.degraded-player-share", 0.95));
        normalPlayerShare = clampUnit(plugin.getConfig().getDouble("governor.apply-split.normal-player-share", 0.85));
        aggressivePlayerShare = clampUnit(plugin.getConfig().getDouble("governor.apply-split.aggressive-player-share", 0.80));

        // The top-level key is read first, then the nested one, then "sync"; parseExecutionMode
        // maps any unrecognised value to SYNC.
        executionMode = parseExecutionMode(plugin.getConfig().getString(
            "execution.mode",
            plugin.getConfig().getString("governor.execution.mode", "sync")
        ));
        prefetchPauseApplyQueue = Math.max(0, plugin.getConfig().getInt(
            "execution.prefetch.pause-apply-queue-above",
            plugin.getConfig().getInt("governor.execution.prefetch.pause-apply-queue-above", 10_000)
        ));
        // The hard maximum is never below the pause threshold, so the pause check in canRunAsync
        // fires first.
        prefetchMaxApplyQueue = Math.max(
            prefetchPauseApplyQueue,
            plugin.getConfig().getInt(
                "execution.prefetch.max-apply-queue",
                plugin.getConfig().getInt("governor.execution.prefetch.max-apply-queue", 25_000)
            )
        );

        turboOverrideEnabled = plugin.getConfig().getBoolean("turbo.override.enabled", false);
        // The override budget is at least the burn budget and defaults to 8 ms above it.
        turboOverrideApplyBudgetMs = Math.max(turboBurnApplyBudgetMs,
            plugin.getConfig().getInt("turbo.override.apply-budget-ms", turboBurnApplyBudgetMs + 8));
        turboOverrideTpsBelow = plugin.getConfig().getDouble("turbo.override.only-when-tps-below", 16.0);

        String pm = plugin.getConfig().getString("governor.preferred-mode", "normal");
        // Only "aggressive", in any letter case, selects AGGRESSIVE; anything else, including
        // null, gives NORMAL.
        if (pm != null && pm.equalsIgnoreCase("aggressive")) {
            preferredMode = GovernorLevel.AGGRESSIVE;
        } else {
            preferredMode = GovernorLevel.NORMAL;
        }

        // Estado inicial (seguro)
        int initialCpu = clamp(TaskManager.getCpuPoolSize(), cpuMin, cpuMax);
        int initialIo = clamp(TaskManager.getIoPoolSize(), ioMin, ioMax);
        int initialEff = TaskManager.hasEfficiencyPool() ? clamp(TaskManager.getEfficiencyPoolSize(), efficiencyMin, efficiencyMax) : 0;

        // inicializar as EMAs com a leitura atual
        double initialMspt = TaskManager.getMspt();
        smoothedMspt = initialMspt;
        slowSmoothedMspt = initialMspt;

        // The snapshot is set even when the governor is disabled, so getState reports real sizes.
        state.set(ThrottleSettings.create(initialCpu, initialIo, initialEff));

        if (!enabled) {
            plugin.getLogger().info("Governor disabled (governor.enabled=false). Using fixed pools.");
            return;
        }

        // Set before scheduling so that the first run is not skipped.
        running = true;

        // Inicia o monitor do governor
        GovernorMonitor.start(plugin);

        Runnable tick = () -> {
            if (!running) return;
            tick(plugin);
        };

        SchedulerCompat.scheduleRepeating(plugin, tick, intervalTicks, intervalTicks);
        plugin.getLogger().info("Governor enabled: adaptive scaling active (interval=" + intervalTicks + "t)");
    }

    /**
     * Verdadeiro quando a fila de apply atingiu o maximo configurado para prefetch.
     */
    public static boolean isApplyQueueSaturated() {
        // Only a zero maximum disables the saturation check, since configure never leaves it
        // negative.
        if (prefetchMaxApplyQueue <= 0) return false;
        return TaskManager.pendingTasks() >= prefetchMaxApplyQueue;
    }

    /**
     * Sets the flag the scheduled lambda checks and stops the monitor; calling configure again
     * would set running and schedule another task.
     */
    public static void stop() {
        running = false;
        GovernorMonitor.stop();
    }

    /**
     * Before configure this builds a fresh snapshot from the live pool sizes instead of returning
     * null.
     */
    public static ThrottleSettings getState() {
        ThrottleSettings st = state.get();
        return st != null ? st : ThrottleSettings.create(
            TaskManager.getCpuPoolSize(),
            TaskManager.getIoPoolSize(),
            TaskManager.getEfficiencyPoolSize()
        );
    }

    /**
     * Takes effect at the next tick; a null level returns control to the automatic decision.
     */
    public static void setOverride(GovernorLevel level, String reason) {
        overrideLevel = level;
        overrideReason = reason;
    }

    /**
     * SAFE and DEGRADED are ignored here, since only load can select them; entering SAFE also
     * resets this preference to NORMAL.
     */
    public static void setPreferredMode(GovernorLevel level) {
        if (level == null) return;
        if (level == GovernorLevel.NORMAL || level == GovernorLevel.AGGRESSIVE) {
            preferredMode = level;
        }
    }

    public static GovernorLevel getPreferredMode() {
        return preferredMode;
    }

    public static double getTargetMspt() {
        return targetMspt;
    }

    public static ExecutionMode getExecutionMode() {
        return executionMode;
    }

    /**
     * Async work is refused when the governor is disabled, the mode is SYNC, the last snapshot is
     * SAFE, or the queue is at the pause threshold; with pause 10000, a queue of 9999 passes.
     */
    public static boolean canRunAsync() {
        if (!enabled) return false;
        if (executionMode == ExecutionMode.SYNC) return false;

        ThrottleSettings st = getState();
        if (st.getMode() == GovernorLevel.SAFE) return false;

        int applyQueue = TaskManager.pendingTasks();
        if (applyQueue >= prefetchPauseApplyQueue) return false;
        return applyQueue < prefetchMaxApplyQueue;
    }

    public static int getPrefetchMaxApplyQueue() {
        return prefetchMaxApplyQueue;
    }

    /**
     * Uses the raw MSPT, not the averages, and treats a zero or negative reading as no headroom.
     */
    public static boolean isHeadroomAvailable() {
        if (!enabled) return false;
        GovernorLevel mode = getState().getMode();
        if (mode == GovernorLevel.SAFE || mode == GovernorLevel.DEGRADED) return false;

        double m = TaskManager.getMspt();
        return m > 0.0 && m <= targetMspt;
    }

    /**
     * The same test as isHeadroomAvailable, gated additionally on the cold-cache flag.
     */
    public static boolean isColdCacheAllowed() {
        if (!coldCacheEnabled) return false;
        if (!enabled) return false;
        GovernorLevel mode = getState().getMode();
        if (mode == GovernorLevel.SAFE || mode == GovernorLevel.DEGRADED) return false;
        double m = TaskManager.getMspt();
        return m > 0.0 && m <= targetMspt;
    }

    public static GovernorLevel getOverride() {
        return overrideLevel;
    }

    public static void clearOverride() {
        overrideLevel = null;
        overrideReason = null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Forca o modo SAFE via override, sem passar pela decisao baseada na EMA.
     */
    static void setSafeOverride(String reason) {
        setOverride(GovernorLevel.SAFE, reason);
    }

    private static void tick(JavaPlugin plugin) {
        // Both averages are updated on every tick, even under an override, so they stay current
        // when automatic control resumes.
        double rawMspt = TaskManager.getMspt();
        smoothedMspt = lerp(smoothedMspt, rawMspt, smoothingFactor);
        slowSmoothedMspt = lerp(slowSmoothedMspt, rawMspt, slowSmoothingFactor);
        int pendingApply = TaskManager.pendingTasks();
        TaskManager.getPlayerBudget();

        // Estado anterior para deteccao de transicao
        ThrottleSettings prevState = getState();
        GovernorLevel prevMode = prevState.getMode();
        
        GovernorLevel mode = prevMode;
        String reason = prevState.getReason();
        
        // An override skips the threshold logic entirely, including the grace window.
        if (overrideLevel != null) {
            mode = overrideLevel;
            reason = (overrideReason != null) ? overrideReason : "override";
        } else {
                // verificar se estamos no periodo de grace startup
                boolean inGracePeriod = startupGraceSeconds > 0 &&
                    (System.currentTimeMillis() - startTimeMillis) <= TimeUnit.SECONDS.toMillis(startupGraceSeconds);

                double freshMspt = smoothedMspt;

                // durante grace period, limita o MSPT ao clamp configurado
                if (inGracePeriod) {
                    // With an average of 80 and a clamp of 55, the decision sees 55, which stays
                    // below the default safe threshold of 75.
                    freshMspt = Math.min(freshMspt, startupGraceClampMspt);
                }

                // Hysteresis for safe exit
                if (prevMode == GovernorLevel.SAFE) {
                    if (freshMspt <= safeExitMspt) {
                        mode = GovernorLevel.DEGRADED; // Transitioning safely
                        reason = "safe-exit";
                    } else {
                        mode = GovernorLevel.SAFE;
                        reason = "mspt>=safe";
                    }
                } else if (!inGracePeriod && freshMspt >= safeEnterMspt) {
                    mode = GovernorLevel.SAFE;
                    reason = "mspt>=safe";
                } else if (freshMspt >= degradedEnterMspt || pendingApply >= applyQueueDegradeThreshold) {
                    mode = GovernorLevel.DEGRADED;
                    reason = freshMspt >= degradedEnterMspt ? "mspt>=degraded" : "applyQueue>=threshold";
                } else {
                    mode = preferredMode;
                    reason = "ok";
                }
        }

        // Ao entrar em SAFE: modo preferido volta a NORMAL e o turbo e abortado.
        if (mode == GovernorLevel.SAFE && prevMode != GovernorLevel.SAFE) {
            preferredMode = GovernorLevel.NORMAL;
            TurboManager.abortAll("safe");
        }

        // Share handed to TaskManager as its load factor for the chosen level.
        double share = switch (mode) {
            case SAFE -> safePlayerShare;
            case DEGRADED -> degradedPlayerShare;
            case NORMAL -> normalPlayerShare;
            case AGGRESSIVE -> aggressivePlayerShare;
        };
        TaskManager.setLoadFactor(share);

        // Sizes start from the live pools and move by at most one step per tick, except under
        // turbo burn.
        int cpu = TaskManager.getCpuPoolSize();
        int io = TaskManager.getIoPoolSize();
        int eff = TaskManager.hasEfficiencyPool() ? TaskManager.getEfficiencyPoolSize() : 0;
        int budgetMs = applyBudgetMin;

        // Regras simples, previsiveis e explicaveis.
        switch (mode) {
            case SAFE -> {
                // Menos throughput async, menos contencao.
                cpu = Math.max(cpuMin, cpu - 1);
                io = Math.max(ioMin, io - 1);
                // Apply budget no minimo.
                budgetMs = applyBudgetMin;
            }
            case DEGRADED -> {
                // Reduz trabalho nao-critico para preservar o tick loop.
                if (smoothedMspt > targetMspt) {
                    cpu = Math.max(cpuMin, cpu - 1);
                }
                // budget moderado: evita tick spike, mas evita fila acumular.
                budgetMs = clamp(3, applyBudgetMin, applyBudgetMax);
            }
            case NORMAL -> {
                // Autoscaling conservador: so sobe IO se fila cresce e MSPT esta folgado.
                if (smoothedMspt < targetMspt - 5.0 && pendingApply > 0) {
                    cpu = Math.min(cpuMax, cpu + 1);
                } else if (smoothedMspt > targetMspt + 5.0) {
                    cpu = Math.max(cpuMin, cpu - 1);
                }
                if (pendingApply > 500 && smoothedMspt < degradedEnterMspt) {
                    io = Math.min(ioMax, io + 1);
                }
                if (pendingApply == 0 && smoothedMspt > targetMspt) {
                    io = Math.max(ioMin, io - 1);
                }

                // Budget ajusta linearmente: abaixo do alvo -> mais budget; acima -> menos.
                double delta = (targetMspt - smoothedMspt);
                int computed = (int) Math.round(applyBudgetMin + (delta / 6.0));
                budgetMs = clamp(computed, applyBudgetMin, applyBudgetMax);
            }
            case AGGRESSIVE -> {
                // Mais agressivo: usa menos margem e favorece drenagem de fila.
                if (smoothedMspt < targetMspt - 2.0 && pendingApply > 0) {
                    cpu = Math.min(cpuMax, cpu + 1);
                } else if (smoothedMspt > targetMspt + 4.0) {
                    cpu = Math.max(cpuMin, cpu - 1);
                }
                if (pendingApply > 300 && smoothedMspt < degradedEnterMspt) {
                    io = Math.min(ioMax, io + 1);
                }
                if (pendingApply == 0 && smoothedMspt > targetMspt) {
                    io = Math.max(ioMin, io - 1);
                }

                double delta = (targetMspt - smoothedMspt);
                // Steeper slope than NORMAL: with target 45 and an average of 29, the budget is 1
                // + 4 = 5, capped at the aggressive ceiling.
                int computed = (int) Math.round(applyBudgetMin + (delta / 4.0));
                budgetMs = clamp(computed, applyBudgetMin, applyBudgetAggressiveMax);
            }
        }

        // Brings back into range any pool that was already outside it before this tick's step.
        cpu = clamp(cpu, cpuMin, cpuMax);
        io = clamp(io, ioMin, ioMax);

        // Turbo Burn Governor Integration
        if (!turboBurnEnabled) {
            // off
        } else if (mode != GovernorLevel.SAFE && mode != GovernorLevel.DEGRADED && smoothedMspt > 0.0 && smoothedMspt <= degradedEnterMspt) {
            // Apenas quando realmente temos Turbo ativo
            if (TurboManager.anyActive()) {
                if (turboBurnCpuMax) cpu = cpuMax;
                if (turboBurnIoMax) io = ioMax;
                budgetMs = Math.max(budgetMs, turboBurnApplyBudgetMs);
            }
        }

        // Turbo Override: budget extra quando o TPS real cai abaixo do limite configurado.
        if (turboOverrideEnabled && executionMode == ExecutionMode.ASYNC_OVERRIDE && mode != GovernorLevel.SAFE) {
            if (TurboManager.anyActive() && turboOverrideApplyBudgetMs > 0) {
                // If the server gives no usable TPS, 20 is assumed, so the override fires only
                // when its threshold is 20 or higher.
                double rawTps = 20.0;
                try {
                    double[] arr = Bukkit.getServer().getTPS();
                    if (arr != null && arr.length > 0 && Double.isFinite(arr[0]) && arr[0] > 0) {
                        rawTps = arr[0]; // TPS (1m) real
                    }
                } catch (Throwable ignored) {
                    rawTps = 20.0;
                }
                if (rawTps <= turboOverrideTpsBelow) {
                    budgetMs = Math.max(budgetMs, turboOverrideApplyBudgetMs);
                    reason = reason + "+turbo-override";
                }
            }
        }
        if (TaskManager.hasEfficiencyPool()) {
            // When enabled and the average is at or below target, the pool goes to its maximum
            // only 8 ms or more below target and otherwise keeps its size; when disabled or above
            // target it drops to its minimum.
            if (efficiencyEnabled && !(smoothedMspt > targetMspt)) {
                if (smoothedMspt < targetMspt - 8.0) {
                    eff = efficiencyMax;
                }
            } else {
                eff = efficiencyMin;
            }
            eff = clamp(eff, efficiencyMin, efficiencyMax);
        }

        // Pool setters are called only on a change, while the budget is pushed on every tick.
        if (TaskManager.getCpuPoolSize() != cpu) TaskManager.setCpuPoolSize(cpu);
        if (TaskManager.getIoPoolSize() != io) TaskManager.setIoPoolSize(io);
        if (TaskManager.hasEfficiencyPool() && TaskManager.getEfficiencyPoolSize() != eff) {
            TaskManager.setEfficiencyPoolSize(eff);
        }
        TaskManager.setTickBudget(budgetMs);

        // Batching adaptativo: trocar tamanho e limites baseado no perfil de autoscaling.
        double modeMult = switch (mode) {
            case SAFE -> 0.55;
            case DEGRADED -> 0.85;
            case NORMAL -> 1.0;
            case AGGRESSIVE -> 1.35;
        };
        double msptMult = 1.0;
        // Written as a negation so that a NaN average reaches clampDouble, which turns it into the
        // 0.35 floor.
        if (!(smoothedMspt <= 0.0)) {
            // Se estamos acima do alvo, reduz batch; se abaixo, aumenta.
            msptMult = clampDouble(targetMspt / smoothedMspt, 0.35, 1.75);
        }
        // The queue factor grows linearly up to 1.45, reached at 2000 pending tasks.
        double queueMult = 1.0 + clampDouble(pendingApply / 2000.0, 0.0, 1.0) * 0.45;

        int newApplyBatch = (int) Math.round(batchApplyBase * modeMult * msptMult * queueMult);
        newApplyBatch = Math.max(batchApplyMin, newApplyBatch);
        if (batchApplyMax > 0) newApplyBatch = Math.min(batchApplyMax, newApplyBatch);
        TaskManager.setPlayerBudget(newApplyBatch);

        // The fallback applies only if the edition capacity configure stored is itself
        // non-positive.
        int asyncMax = batchAsyncMax > 0 ? batchAsyncMax : Math.max(64, batchAsyncBase * 4);
        BatchManager.setBatchBounds(batchAsyncMin, asyncMax);
        // The async batch uses the mode and MSPT factors but not the queue factor.
        int newAsyncBatch = (int) Math.round(batchAsyncBase * modeMult * msptMult);
        newAsyncBatch = Math.max(batchAsyncMin, Math.min(asyncMax, newAsyncBatch));
        BatchManager.setBatchSize(newAsyncBatch);

        // The snapshot is published after the pools and budgets have changed, so readers can
        // briefly see the previous one.
        state.set(new ThrottleSettings(
            mode,
            smoothedMspt,
            slowSmoothedMspt,
            cpu,
            io,
            eff,
            pendingApply,
            newApplyBatch,
            budgetMs,
            reason
        ));

        // Log a cada ciclo fora do modo NORMAL
        if (mode != GovernorLevel.NORMAL) {
            if (plugin.getConfig().getBoolean("debug.governor-log", true)) {
                plugin.getLogger().warning(
                    "Governor=" + mode + " reason=" + reason +
                        " msptFast=" + String.format("%.2f", smoothedMspt) +
                        " applyQ=" + pendingApply +
                        " cpu=" + cpu +
                        " io=" + io +
                        " budgetMs=" + budgetMs
                );
            }
        }
    }

    /**
     * Trims and lowercases the value before matching; null, "sync" and any unknown spelling give
     * SYNC.
     */
    private static ExecutionMode parseExecutionMode(String raw) {
        if (raw == null) return ExecutionMode.SYNC;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "async-preferred", "async_preferred", "asyncpreferred", "preferred" -> ExecutionMode.ASYNC_PREFERRED;
            case "override", "async-override", "async_override", "asyncoverride" -> ExecutionMode.ASYNC_OVERRIDE;
            default -> ExecutionMode.SYNC;
        };
    }
    /**
     * Moves a toward b by fraction t; this is the moving-average step used by tick.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Non-finite input, such as the ratio from a zero average, returns the lower bound.
     */
    private static double clampDouble(double v, double min, double max) {
        if (!Double.isFinite(v)) return min;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Non-finite input returns 0.
     */
    private static double clampUnit(double v) {
        if (!Double.isFinite(v)) return 0.0;
        return Math.max(0.0, Math.min(1.0, v));
    }
}
