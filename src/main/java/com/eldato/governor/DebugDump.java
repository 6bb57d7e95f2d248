/*
 * Writes a plain-text snapshot of server counts, governor throttle settings, task counters and
 * every live thread's stack trace to a new file in the given directory. The governor state is read
 * once, before the file is opened, and the sections are written in a fixed order. Failures are
 * logged rather than thrown, so the caller always gets the target File back, even if writing
 * failed.
 */
package com.eldato.governor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.time.Instant;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import com.eldato.metrics.MetricsLogger;
import com.eldato.threading.TaskManager;

public final class DebugDump {

    private DebugDump() {}

    public static File writeDebugDump(JavaPlugin plugin, File directory, String reason) {
        // Instant.toString yields ISO-8601 text containing colons, which some file systems reject
        // in names, so they are turned into hyphens.
        String timestamp = Instant.now().toString().replace(':', '-');
        File out = new File(directory, "dump-" + timestamp + "-" + sanitizeFileName(reason) + ".txt");
        // Every Governor line below reads from this single snapshot object.
        ThrottleSettings state = Governor.getState();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(out))) {
            writer.write("EldaTo Debug Dump\n");
            // A second Instant.now() call, so this may differ slightly from the timestamp in the
            // file name.
            writer.write("Time: " + Instant.now() + "\n");
            writer.write("Reason: " + reason + "\n\n");

            writer.write("--- Server ---\n");
            writer.write("Bukkit: " + Bukkit.getVersion() + "\n");
            writer.write("Online players: " + Bukkit.getOnlinePlayers().size() + "\n");
            writer.write("Loaded worlds: " + Bukkit.getWorlds().size() + "\n\n");

            writer.write("--- Governor ---\n");
            writer.write("Enabled: " + Governor.isEnabled() + "\n");
            writer.write("Mode: " + state.getMode() + " (" + state.getReason() + ")\n");
            writer.write(String.format("MSPT fast=%.2f slow=%.2f\n", state.getMspt(), state.getSlowMspt()));
            writer.write("CPU threads: " + state.getCpuThreads() + "\n");
            writer.write("IO threads: " + state.getIoThreads() + "\n");
            writer.write("Efficiency threads: " + state.getEfficiencyThreads() + "\n");
            writer.write("Apply queue: " + state.getApplyQueue() + "\n");
            writer.write("Dynamic apply batch: " + state.getApplyBatch() + "\n");
            writer.write("Apply tick budget ms: " + state.getApplyBudgetMs() + "\n\n");

            writer.write("--- Task Manager ---\n");
            writer.write("Apply pending: " + TaskManager.pendingTasks() + "\n");
            writer.write("Completed CPU tasks: " + MetricsLogger.getCpuCompleted() + "\n");
            writer.write("Completed IO tasks: " + MetricsLogger.getIoCompleted() + "\n\n");

            writer.write("--- Threads ---\n");
            // Captures all live threads at once; map iteration order is unspecified, so thread
            // order varies between dumps.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                writer.write("\n# " + thread.getName() + " (" + thread.getState() + ")\n");
                for (StackTraceElement element : entry.getValue()) {
                    writer.write("  at " + element + "\n");
                }
            }
        } catch (Throwable throwable) {
            // Failure to open or write the file lands here, leaving the returned file missing or
            // partial.
            plugin.getLogger().severe("Failed to write debug dump: " + throwable.getMessage());
            throwable.printStackTrace();
        }
        return out;
    }

    /**
     * Replaces each character other than letters, digits, dot, underscore and hyphen, so "lag
     * spike/2" becomes "lag_spike_2"; null gives "unknown".
     */
    private static String sanitizeFileName(String value) {
        if (value == null) {
            return "unknown";
        }
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
