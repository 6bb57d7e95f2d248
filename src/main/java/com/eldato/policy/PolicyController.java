/*
 * Picks a preferred Governor mode, switching between AGGRESSIVE and NORMAL with hysteresis driven
 * by server MSPT and the TaskManager pending-task count. initialize checks the edition gate and
 * config, cancels any earlier loop and schedules evaluateAutoMode to repeat. evaluateAutoMode
 * reads live metrics, moves between the normal and aggressive states, and pushes each change to
 * Governor through setPreferred or clearPreferred. All state lives in static volatile fields
 * shared by the scheduler callback and the synchronized lifecycle methods. snapshot copies these
 * fields for readers, and shutdown cancels the loop and returns Governor to NORMAL.
 */
package com.eldato.policy;

import com.eldato.EldaToCore;
import com.eldato.edition.EditionFeature;
import com.eldato.edition.EditionResolver;
import com.eldato.governor.Governor;
import com.eldato.governor.GovernorLevel;
import com.eldato.threading.TaskManager;
import com.eldato.util.SchedulerCompat;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Automatically chooses a preferred performance mode using MSPT headroom and task backlog.
 *
 * <p>Only active when the edition provides POLICY_ENGINE and {@code policy.enabled} is set.
 *
 * <ul>
 *   <li>Evaluates on a repeating scheduler at a configurable interval.</li>
 *   <li>Acts by updating the existing Governor preferred mode.</li>
 *   <li>Uses enter/exit thresholds + a minimum hold time in the aggressive state.</li>
 * </ul>
 */
public final class PolicyController {

    /**
     * A null value means the controller is not running, and evaluateAutoMode returns at once when
     * it sees null.
     */
    private static volatile EldaToCore plugin;

    private static volatile boolean engineAvailable;

    private static volatile boolean enabled;
    private static volatile boolean autoPreferredMode;

    private static volatile int tickIntervalTicks;

    // Enter AGGRESSIVE: low MSPT and large backlog.
    private static volatile double enterMsptBelow;
    private static volatile int enterApplyQueue;

    // Exit AGGRESSIVE: high MSPT or small backlog.
    private static volatile double exitMspt;
    private static volatile int exitApplyQueue;

    private static volatile long minHoldMillis;

    /**
     * Together with lastSwitchMillis this flag forms the state machine; lastSwitchMillis is reset
     * on every transition so the minimum hold is measured from the last switch.
     */
    private static volatile boolean aggressive;
    private static volatile long lastSwitchMillis;

    /**
     * Records what this controller last requested, with null after a clear; Governor's actual mode
     * is read separately and reported as currentMode in the snapshot.
     */
    private static volatile GovernorLevel preferredMode;
    private static volatile String reason;

    /**
     * A readable description of the latest evaluation decision, with the time it was recorded kept
     * in stateSinceMillis.
     */
    private static volatile String state;
    private static volatile long stateSinceMillis;

    private static volatile SchedulerCompat.TaskHandle task;

    private PolicyController() {}

    /**
     * Initializes PulsePolicy based on config and starts the evaluation loop if enabled.
     *
     * @param plugin owning plugin
     */
    public static synchronized void initialize(EldaToCore plugin) {
        Objects.requireNonNull(plugin, "plugin");
        PolicyController.plugin = plugin;

        engineAvailable = EditionResolver.isFeatureEnabled(EditionFeature.POLICY_ENGINE);

        enabled = plugin.getConfig().getBoolean("policy.enabled", false);

        // Cancelling before the gate checks means a second initialize call never leaves two
        // repeating tasks running.
        cancelTask();

        if (!engineAvailable) {
            if (enabled) {
                plugin.getLogger().warning("PulsePolicy is enabled in config, but POLICY_ENGINE is not available in this edition.");
            }
            // Forcing enabled to false keeps evaluateAutoMode inert and makes snapshot report the
            // policy as off.
            enabled = false;
            clearPreferred("edition-gate");
            return;
        }

        if (!enabled) {
            clearPreferred("disabled");
            return;
        }

        readConfig(plugin);

        lastSwitchMillis = System.currentTimeMillis();
        stateSinceMillis = lastSwitchMillis;
        state = "init";

        // The same value is used for the first delay and the period, at least 10 ticks after
        // readConfig; the default of 20 gives one evaluation per 20 ticks.
        task = SchedulerCompat.runRepeating(plugin, PolicyController::evaluateAutoMode, tickIntervalTicks, tickIntervalTicks);

        plugin.getLogger().info(
                "PulsePolicy enabled (autoPreferredMode=" + autoPreferredMode +
                        ", tickIntervalTicks=" + tickIntervalTicks +
                        ", enter(mspt<=" + enterMsptBelow + ", applyQ>=" + enterApplyQueue + "), " +
                        "exit(mspt>=" + exitMspt + " OR applyQ<=" + exitApplyQueue + "), " +
                        "minHoldMs=" + minHoldMillis + ")"
        );
    }

    /**
     * Stops PulsePolicy and releases any preferred mode override.
     */
    public static synchronized void shutdown() {
        cancelTask();
        clearPreferred("shutdown");
        // Clearing plugin makes any evaluation that is already scheduled return early;
        // engineAvailable is left unchanged.
        plugin = null;
        enabled = false;
        aggressive = false;
        preferredMode = null;
        reason = null;
        state = "shutdown";
        stateSinceMillis = System.currentTimeMillis();
    }

    /**
     * Any failure from cancel is swallowed, and task is set to null only when cancel returns
     * normally.
     */
    private static void cancelTask() {
        try {
            if (task != null) {
                task.cancel();
                task = null;
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static void readConfig(EldaToCore plugin) {
        autoPreferredMode = plugin.getConfig().getBoolean("policy.auto-preferred-mode.enabled", true);

        enterMsptBelow = plugin.getConfig().getDouble("policy.auto-preferred-mode.enter.mspt-below", 35.0);
        enterApplyQueue = plugin.getConfig().getInt("policy.auto-preferred-mode.enter.apply-queue-at-least", 750);

        exitMspt = plugin.getConfig().getDouble("policy.auto-preferred-mode.exit.mspt-above", 45.0);
        exitApplyQueue = plugin.getConfig().getInt("policy.auto-preferred-mode.exit.apply-queue-at-most", 150);

        // A negative hold is clamped to zero, so -5 becomes 0 ms, while the default of 15 seconds
        // becomes 15000 ms.
        final long minHoldSeconds = Math.max(0L, plugin.getConfig().getLong("policy.auto-preferred-mode.min-hold-seconds", 15L));
        minHoldMillis = TimeUnit.SECONDS.toMillis(minHoldSeconds);

        tickIntervalTicks = Math.max(10, plugin.getConfig().getInt("policy.tick-interval-ticks", 20));

        // Non-positive MSPT thresholds fall back to their defaults, and an exit threshold below
        // the entry threshold is raised to five above it; for example, enter 50 and exit 40 gives
        // exit 55. This keeps the exit band from overlapping the entry band. Negative queue
        // thresholds are clamped to 0, and an entry queue of 0 makes the backlog test always pass.
        if (enterMsptBelow <= 0.0) {
            enterMsptBelow = 35.0;
        }
        if (exitMspt <= 0.0) {
            exitMspt = 45.0;
        }
        if (exitMspt < enterMsptBelow) {
            exitMspt = enterMsptBelow + 5.0;
        }
        if (enterApplyQueue < 0) {
            enterApplyQueue = 0;
        }
        if (exitApplyQueue < 0) {
            exitApplyQueue = 0;
        }
    }

    private static void evaluateAutoMode() {
        final EldaToCore p = plugin;
        if (p == null) {
            return;
        }
        if (!enabled || !engineAvailable) {
            return;
        }

        final double mspt = TaskManager.getMspt();
        final int applyQ = TaskManager.pendingTasks();

        final long now = System.currentTimeMillis();
        // Measured from the last transition, so it only matters in the aggressive branch, where a
        // hold is checked.
        final long sinceSwitch = now - lastSwitchMillis;

        if (!autoPreferredMode) {
            // If the user disabled auto selection, ensure we do not leave an aggressive override behind.
            if (aggressive) {
                aggressive = false;
                clearPreferred("autoPreferredMode=false");
                lastSwitchMillis = now;
            }
            setState("autoPreferredMode=false (no action)", now);
            return;
        }

        if (!aggressive) {
            // A zero or negative MSPT reading counts as no headroom, so the controller never
            // enters aggressive without a valid measurement. With the defaults, mspt 30 and applyQ
            // 800 enter aggressive, while mspt 30 and applyQ 500 stay normal.
            final boolean headroom = (mspt > 0.0) && (mspt <= enterMsptBelow);
            final boolean backlog = applyQ >= enterApplyQueue;

            if (headroom && backlog) {
                aggressive = true;
                lastSwitchMillis = now;
                setPreferred(GovernorLevel.AGGRESSIVE, "auto-boost:headroom+backlog");
                setState("ENTER aggressive (mspt=" + mspt + ", applyQ=" + applyQ + ")", now);
            } else {
                setState("STAY normal (headroom=" + headroom + ", backlog=" + backlog + ")", now);
            }
            return;
        }

        // Stay aggressive for at least the minimum hold time before switching back to normal.
        if (sinceSwitch < minHoldMillis) {
            // During the hold the exit conditions are not checked, so even a very high MSPT keeps
            // the aggressive mode until minHoldMillis has passed.
            setState("HOLD aggressive (" + sinceSwitch + "ms < " + minHoldMillis + "ms)", now);
            return;
        }

        // Either condition alone exits the aggressive state. With the defaults, mspt 46 is too hot
        // and applyQ 100 counts as cleared; when both are true, the reason names tooHot.
        final boolean tooHot = (mspt > 0.0) && (mspt >= exitMspt);
        final boolean cleared = applyQ <= exitApplyQueue;

        if (tooHot || cleared) {
            aggressive = false;
            lastSwitchMillis = now;
            clearPreferred(tooHot ? "auto-exit:tooHot" : "auto-exit:cleared");
            setState("EXIT aggressive (tooHot=" + tooHot + ", cleared=" + cleared + ", mspt=" + mspt + ", applyQ=" + applyQ + ")", now);
        } else {
            setState("STAY aggressive (tooHot=false, cleared=false)", now);
        }
    }

    private static void setState(final String newState, final long now) {
        state = newState;
        stateSinceMillis = now;
    }

    /**
     * The intended mode and reason are stored before calling Governor, so if the call throws,
     * preferredMode still shows the intent and the reason gains the exception class name.
     */
    private static void setPreferred(final GovernorLevel mode, final String why) {
        preferredMode = mode;
        reason = why;
        try {
            Governor.setPreferredMode(mode);
        } catch (Throwable t) {
            reason = why + " (setPreferred failed: " + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Releasing the override sets Governor to NORMAL explicitly rather than leaving the last
     * requested mode in place.
     */
    private static void clearPreferred(final String why) {
        preferredMode = null;
        reason = why;
        try {
            Governor.setPreferredMode(GovernorLevel.NORMAL);
        } catch (Throwable t) {
            reason = why + " (clearPreferred failed: " + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * @return an immutable snapshot of the current PulsePolicy state.
     */
    public static PolicySnapshot snapshot() {
        // The metrics are read live at call time, and the fields are read one by one without
        // locking, so a snapshot taken during an evaluation may mix values from before and after
        // it.
        double mspt = TaskManager.getMspt();
        int applyQ = TaskManager.pendingTasks();
        GovernorLevel current;
        try {
            current = Governor.getPreferredMode();
        } catch (Throwable ignored) {
            current = null;
        }

        return new PolicySnapshot(
                engineAvailable,
                enabled,
                autoPreferredMode,
                aggressive,
                preferredMode,
                reason,
                current,
                state,
                stateSinceMillis,
                mspt,
                applyQ,
                tickIntervalTicks,
                enterMsptBelow,
                enterApplyQueue,
                exitMspt,
                exitApplyQueue,
                minHoldMillis
        );
    }

    /**
     * Combines the controller's own view, Governor's reported mode, the live metrics and the
     * effective thresholds after readConfig has adjusted them.
     */
    public record PolicySnapshot(
            boolean engineAvailable,
            boolean enabled,
            boolean autoPreferredMode,
            boolean aggressive,
            GovernorLevel preferredMode,
            String reason,
            GovernorLevel currentMode,
            String state,
            long stateSinceMillis,
            double mspt,
            int applyQueue,
            int tickIntervalTicks,
            double enterMsptBelow,
            int enterApplyQueue,
            double exitMspt,
            int exitApplyQueue,
            long minHoldMillis
    ) {}
}
