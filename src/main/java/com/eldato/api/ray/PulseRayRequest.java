package com.eldato.api.ray;

import org.bukkit.World;
import org.bukkit.util.Vector;

/** Immutable trace request accepted by a Pulse ray provider. */
public final class PulseRayRequest {
    public final World world;
    /**
     * The vectors are held by reference, so changing them after construction also changes the
     * request.
     */
    public final Vector origin;
    public final Vector direction;
    public final double maxDistance;
    /**
     * Zero means a single ray with no reflections, which is what the five-argument constructor
     * passes.
     */
    public final int maxBounces;
    public final PulseRayProfile profile;

    /** Convenience constructor for a single-ray trace without reflections. */
    public PulseRayRequest(World world, Vector origin, Vector direction, double maxDistance, PulseRayProfile profile) {
        this(world, origin, direction, maxDistance, 0, profile);
    }

    /** Creates an immutable ray request. */
    public PulseRayRequest(World world, Vector origin, Vector direction, double maxDistance, int maxBounces, PulseRayProfile profile) {
        this.world = world;
        this.origin = origin;
        this.direction = direction;
        this.maxDistance = maxDistance;
        this.maxBounces = maxBounces;
        this.profile = profile;
    }
}
