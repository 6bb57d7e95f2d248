/*
 * Keeps static per-TaskType counters in four maps. The static block fills every map for every enum
 * constant, so lookups in the other methods always find an entry for a non-null type. The intended
 * lifecycle has three calls. onSubmit marks a task active and pending, and onStart removes it from
 * pending. onComplete then removes it from active and records its duration and completion.
 * onRequeue raises pending only, leaving active alone. printReport writes the current figures for
 * every type to standard output.
 */
package com.eldato.monitor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TaskMonitor {
    public enum TaskType {
        CPU, IO, VIRTUAL, BATCH
    }

    /**
     * After the static block, no keys are added or removed; only the atomic values inside change.
     */
    private static final ConcurrentHashMap<TaskType, AtomicInteger> activeCounts = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TaskType, AtomicInteger> pendingCounts = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TaskType, AtomicLong> executionTotals = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TaskType, AtomicInteger> completedCounts = new ConcurrentHashMap<>();

    static {
        for (TaskType type : TaskType.values()) {
            activeCounts.put(type, new AtomicInteger(0));
            pendingCounts.put(type, new AtomicInteger(0));
            executionTotals.put(type, new AtomicLong(0));
            completedCounts.put(type, new AtomicInteger(0));
        }
    }

    public static void onSubmit(TaskType type) {
        activeCounts.get(type).incrementAndGet();
        pendingCounts.get(type).incrementAndGet();
    }

    public static void onComplete(TaskType type, long duration) {
        activeCounts.get(type).decrementAndGet();
        executionTotals.get(type).addAndGet(duration);
        completedCounts.get(type).incrementAndGet();
    }

    public static void onRequeue(TaskType type) {
        pendingCounts.get(type).incrementAndGet();
    }

    public static void onStart(TaskType type) {
        pendingCounts.get(type).decrementAndGet();
    }

    public static int getActive(TaskType type) {
        return activeCounts.get(type).get();
    }

    public static int getPending(TaskType type) {
        return pendingCounts.get(type).get();
    }

    /**
     * Returns the mean duration per completed task, in whatever unit callers pass to onComplete;
     * the report labels it milliseconds. For example, a total of 300 over 4 completions gives
     * 75.0, and zero completions give 0 instead of a division by zero.
     */
    public static double getAverageExecution(TaskType type) {
        int completed = completedCounts.get(type).get();
        if (completed == 0) return 0;
        return (double) executionTotals.get(type).get() / completed;
    }

    public static int getCompleted(TaskType type) {
        return completedCounts.get(type).get();
    }

    public static void printReport() {
        System.out.println("[TaskMonitor] EldaTo Task Status:");
        for (TaskType type : TaskType.values()) {
            System.out.println("  " + type.name());
            System.out.println("    Active: " + getActive(type));
            System.out.println("    Pending: " + getPending(type));
            System.out.println("    Completed: " + getCompleted(type));
            System.out.println("    Avg Execution (ms): " + (getAverageExecution(type)));
        }
    }
}
