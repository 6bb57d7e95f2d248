// Stand-in for the PulseRuntime plug-in: the runtime object behind PulseRuntimePlugin.runtime().
package com.pulseruntime.runtime;

public final class PulseRuntime {
    private final RayTracingService rayTracing = new RayTracingService();

    /** The ray service; PulseRayTracingBridge calls this by name. */
    public RayTracingService rayTracing() {
        return rayTracing;
    }
}
