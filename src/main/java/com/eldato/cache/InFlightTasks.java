package com.eldato.cache;

import com.eldato.threading.TaskManager;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * InFlightTasks prevents duplicate cache builds.
 *
 * Contract:
 * - A key is "in-flight" if it has been accepted for background enqueue and
 *   has not yet reached a completed outcome (success, failure, or rejection).
 * - Re-enqueue for the same key is dropped while in-flight.
 * - Every accepted task clears its in-flight state when it finishes,
 *   and a rejected task clears it immediately.
 */
public final class InFlightTasks {
    /**
     * One flag per key, shared by every submitter of that key. Entries are removed once the build
     * finishes or the enqueue is rejected.
     */
    private static final ConcurrentMap<CacheKey, AtomicBoolean> inFlight = new ConcurrentHashMap<>();

    private InFlightTasks() {}

    /**
     * Try to submit a CacheTask for async building.
     * Efficiency: this prevents flooding the TaskManager for the same cold cache.
     * Uses TaskManager.offerColdTask(...), which may reject the task.
     *
     * Ensures the task sets its AtomicBoolean back to false when finished via wrapping.
     */
    public static boolean submit(CacheTask task) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(task.key, "task.key");
        Objects.requireNonNull(task.builder, "task.builder");

        // If nobody else holds the flag, we proceed. computeIfAbsent guarantees an AtomicBoolean exists.
        AtomicBoolean flag = inFlight.computeIfAbsent(task.key, k -> new AtomicBoolean(false));
        // Compare-and-set lets exactly one caller win per flag. Losers return false without
        // enqueuing anything.
        if (!flag.compareAndSet(false, true)) {
            return false; // someone else already scheduled it
        }

        // Wrap the builder so we clear the flag when done (even on exception)
        Runnable wrapped = () -> {
            try {
                task.builder.run();
            } finally {
                // Runs even if the builder throws, so a failing build does not leave the key
                // blocked.
                flag.set(false);
                // Two-argument remove deletes the entry only while it still maps to this flag, so
                // a newer flag for the same key is left in place.
                inFlight.remove(task.key, flag); // cleanup to avoid memory leak
            }
        };

        // world is passed as stored, so namespace-only keys pass null.
        boolean accepted = TaskManager.offerColdTask(task.key.world, wrapped);
        if (!accepted) {
            // If the scheduler refused the task, clear the flag so future attempts can retry.
            flag.set(false);
            inFlight.remove(task.key, flag);
        }
        return accepted;
    }

}
