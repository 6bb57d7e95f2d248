// Stand-in for the PulseRuntime plug-in: an immutable ray request.
package com.pulseruntime.runtime.api;

import org.bukkit.World;
import org.bukkit.util.Vector;

public final class RayRequest {
    public final World world;
    /** Copies of the vectors given to global, so later changes by the caller do not reach the trace. */
    public final Vector origin;
    public final Vector direction;
    public final RayProfile profile;
    public final double maxDistance;
    public final int maxBounces;

    private RayRequest(World world, Vector origin, Vector direction, RayProfile profile,
                       double maxDistance, int maxBounces) {
        this.world = world;
        this.origin = origin;
        this.direction = direction;
        this.profile = profile;
        this.maxDistance = maxDistance;
        this.maxBounces = maxBounces;
    }

    /** A request in one world; PulseRayTracingBridge calls this by name with these parameter types. */
    public static RayRequest global(World world, Vector origin, Vector direction, RayProfile profile,
                                    double maxDistance, int maxBounces) {
        if (world == null || origin == null || direction == null) {
            throw new IllegalArgumentException("world, origin and direction are required");
        }
        return new RayRequest(world, origin.clone(), direction.clone(),
                profile == null ? RayProfile.GENERIC : profile, maxDistance, maxBounces);
    }
}
