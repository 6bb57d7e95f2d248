/*
 * Keeps a process-wide switch that can be turned on only while internal dev is allowed and has no
 * way to turn off; enable is a silent no-op otherwise.
 */
package com.eldato.enterprise.internal;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InternalDevSwitch {
    private static final AtomicBoolean enabled = new AtomicBoolean(false);

    private InternalDevSwitch() {
    }

    public static void enable() {
        if (!InternalDevGate.isInternalDevEnabled()) {
            return;
        }
        enabled.set(true);
    }

    public static boolean isEnabled() {
        // The gate is checked again on every read, not only in enable.
        return InternalDevGate.isInternalDevEnabled() && enabled.get();
    }
}
