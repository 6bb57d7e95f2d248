// Stand-in for the PulseRuntime plug-in: its main class, giving EldaToCore the runtime it looks up by reflection.
package com.pulseruntime;

import com.pulseruntime.runtime.PulseRuntime;

import org.bukkit.plugin.java.JavaPlugin;

public class PulseRuntimePlugin extends JavaPlugin {
    private final PulseRuntime runtime = new PulseRuntime();

    @Override
    public void onEnable() {
        getLogger().info("PulseRuntime stand-in enabled (block-marching ray tracer)");
    }

    /** The runtime; PulseRayTracingBridge calls this by name. */
    public PulseRuntime runtime() {
        return runtime;
    }
}
