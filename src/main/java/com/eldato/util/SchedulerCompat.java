/*
 * Runs plugin tasks on Bukkit's scheduler, or on region, global and async schedulers reached only
 * through reflection when Bukkit exposes getGlobalRegionScheduler. Each run method checks the
 * cached foliaPresent flag and then looks up scheduler methods by exact signature, trying a
 * preferred signature and then a fallback. Any failure drops to a less specific path: runRegional
 * to runGlobal, and runGlobal or runAsync to the matching Bukkit scheduler call. runRepeating
 * wraps whichever task it created in a TaskHandle.
 */
package com.eldato.util;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerCompat {
    /**
     * Computed once at class load and matched by method name only, so any public method with that
     * name counts.
     */
    private static final boolean foliaPresent = hasMethod(Bukkit.class, "getGlobalRegionScheduler");

    private SchedulerCompat() {}

    public static boolean isFolia() {
        return foliaPresent;
    }

    public static void runGlobal(JavaPlugin plugin, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(task, "task");
        if (!foliaPresent) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        try {
            Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            // Try execute(Plugin, Runnable) first
            Method execute = findMethod(scheduler.getClass(), "execute", Plugin.class, Runnable.class);
            if (execute != null) {
                execute.invoke(scheduler, plugin, task);
                return;
            }
            // Fallback: run(Plugin, Consumer)
            Method runOnce = findMethod(scheduler.getClass(), "run", Plugin.class, Consumer.class);
            if (runOnce != null) {
                // The cast gives the lambda a target type, because Method.invoke takes plain
                // Objects. The scheduler's task argument is ignored and the Runnable simply runs.
                runOnce.invoke(scheduler, plugin, (Consumer<Object>) (t -> task.run()));
                return;
            }
        } catch (Throwable ignored) {
            // fall through to Bukkit
        }
        // Reached when neither signature exists or the reflective call threw, since every
        // Throwable is swallowed above.
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Without the region scheduler, world and chunk coordinates are ignored and the task goes to
     * Bukkit's main-thread runTask.
     */
    public static void runRegional(JavaPlugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(task, "task");
        if (!foliaPresent) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        try {
            Object scheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            // Prefer run(Plugin, World, int, int, Consumer)
            Method run = findMethod(scheduler.getClass(), "run", Plugin.class, World.class, int.class, int.class,
                Consumer.class);
            if (run != null) {
                run.invoke(scheduler, plugin, world, chunkX, chunkZ, (Consumer<Object>) (t -> task.run()));
                return;
            }
            // Fallback: execute(Plugin, World, int, int, Runnable)
            Method execute = findMethod(scheduler.getClass(), "execute", Plugin.class, World.class, int.class, int.class, Runnable.class);
            if (execute != null) {
                execute.invoke(scheduler, plugin, world, chunkX, chunkZ, task);
                return;
            }
        } catch (Throwable ignored) {
            // fall through to global
        }
        // Falling back to the global scheduler loses the region targeting but still runs the task.
        runGlobal(plugin, task);
    }

    /** Convenience when you have a Location. */
    public static void runAtLocation(JavaPlugin plugin, Location loc, Runnable task) {
        // A null location throws here, but a location with no world still runs, via the global
        // scheduler.
        Objects.requireNonNull(loc, "loc");
        World world = loc.getWorld();
        if (world == null) { runGlobal(plugin, task); return; }
        // Arithmetic shift floors toward negative infinity, so block -17 maps to chunk -2, where
        // -17 / 16 would give -1.
        runRegional(plugin, world, loc.getBlockX() >> 4, loc.getBlockZ() >> 4, task);
    }

    /**
     * Tries runNow with a Runnable first, then with a Consumer, and otherwise uses Bukkit's
     * asynchronous task.
     */
    public static void runAsync(JavaPlugin plugin, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(task, "task");
        if (!foliaPresent) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return;
        }
        try {
            Object scheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
            // Prefer runNow(Plugin, Runnable)
            Method runNowRunnable = findMethod(scheduler.getClass(), "runNow", Plugin.class, Runnable.class);
            if (runNowRunnable != null) {
                runNowRunnable.invoke(scheduler, plugin, task);
                return;
            }
            // Fallback: runNow(Plugin, Consumer)
            Method runNow = findMethod(scheduler.getClass(), "runNow", Plugin.class, Consumer.class);
            if (runNow != null) {
                runNow.invoke(scheduler, plugin, (Consumer<Object>) (t -> task.run()));
                return;
            }
        } catch (Throwable ignored) {
            // fall back
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * Lets callers cancel a repeating task without knowing which scheduler created it.
     */
    public interface TaskHandle {
        void cancel();
    }

    /**
     * Delay and period are in ticks and are passed unchanged to either scheduler.
     */
    public static TaskHandle runRepeating(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(task, "task");
        if (!foliaPresent) {
            BukkitTask bt = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
            return bt::cancel;
        }
        try {
            Object global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            // Look up runAtFixedRate(Plugin, Consumer, long, long)
            Method m = findMethod(global.getClass(), "runAtFixedRate", Plugin.class,
                    Consumer.class, long.class, long.class);
            if (m != null) {
                Object taskHandle = m.invoke(global, plugin, (Consumer<Object>) (t -> task.run()), delayTicks, periodTicks);
                // The cancel method is looked up on the returned object's class each time the
                // handle is cancelled. A null task object or a missing method makes cancel do
                // nothing, and errors are swallowed.
                return () -> {
                    try {
                        if (taskHandle != null) {
                            Method cancel = findMethod(taskHandle.getClass(), "cancel");
                            if (cancel != null) cancel.invoke(taskHandle);
                        }
                    } catch (Throwable ignored) { }
                };
            }
        } catch (Throwable ignored) { /* fall back */ }
        // As a fallback, simply run once via global scheduler.
        runGlobal(plugin, task);
        // In this path the task ran once and the returned handle's cancel has no effect.
        return () -> {};
    }

    /**
     * The handle is discarded, so a task started this way cannot be cancelled through this class.
     */
    public static void scheduleRepeating(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        runRepeating(plugin, task, delayTicks, periodTicks);
    }

    /**
     * Checks public methods, inherited ones included, by name alone, ignoring parameter types.
     */
    private static boolean hasMethod(Class<?> clazz, String name) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Needs an exact public signature. It returns null instead of throwing, so callers can move on
     * to their next candidate signature.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            return clazz.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
