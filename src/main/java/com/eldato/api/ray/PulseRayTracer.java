package com.eldato.api.ray;

import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Ray-tracing contract for Pulse-family consumers.
 *
 * <p>This interface exposes only Pulse-owned DTOs. Runtime-specific
 * classes remain inside concrete adapters such as {@link com.eldato.api.ray.internal.PulseRayTracingBridge}.</p>
 */
public interface PulseRayTracer {
    /**
     * @return {@code true} when a concrete provider is available.
     */
    boolean isAvailable();

    /**
     * Traces one ray through the provider and returns the most complete result it can offer.
     *
     * @param request immutable trace request.
     * @return immutable trace result snapshot.
     */
    PulseRayResult trace(PulseRayRequest request);

    /**
     * Convenience overload that traces one ray without reflections using the given profile.
     *
     * @param world Bukkit world.
     * @param origin origin.
     * @param direction ray direction.
     * @param maxDistance maximum distance.
     * @param profile named behaviour profile.
     * @return immutable trace result snapshot.
     */
    default PulseRayResult trace(World world, Vector origin, Vector direction, double maxDistance,
                                 PulseRayProfile profile) {
        // Bounces are set explicitly to zero, matching the five-argument request constructor.
        return trace(new PulseRayRequest(world, origin, direction, maxDistance, 0, profile));
    }

    /**
     * Minimal line-of-sight helper for AI-style consumers.
     *
     * @param world Bukkit world.
     * @param origin origin.
     * @param direction ray direction.
     * @param maxDistance visibility distance limit.
     * @return {@code true} when nothing was hit along the ray.
     */
    default boolean hasLineOfSight(World world, Vector origin, Vector direction, double maxDistance) {
        // Any hit at all counts as blocked. Through the bridge, an unreachable runtime yields
        // EMPTY, whose anyHit is false, so this then returns true.
        return !trace(world, origin, direction, maxDistance, PulseRayProfile.AI_VISIBILITY).anyHit();
    }
}
