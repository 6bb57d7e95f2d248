// Stand-in for the PulseRuntime plug-in: the result of one ray trace.
package com.pulseruntime.runtime.api;

import java.util.List;

/**
 * Public fields, read by name by PulseRayTracingBridge, which expects exactly these primitive
 * types. The bridge's other fields (cached, note, enclosureScore, openness...) are left out, so it
 * uses its defaults.
 */
public final class RayResult {
    public final boolean hit;
    /** Path length to the first hit, or 0.0 when nothing was hit. */
    public final double distance;
    /** Starts at 1.0 and is multiplied by the hit block's reflectivity at each bounce. */
    public final double energy;
    /** Reflections performed; at most the request's maxBounces. */
    public final int bounces;
    public final RayProfile usedProfile;
    /** Hits in path order: the first hit, then one per bounce. Unmodifiable. */
    public final List<RayHit> hits;
    public final long computeNanos;

    public RayResult(boolean hit, double distance, double energy, int bounces, RayProfile usedProfile,
                     List<RayHit> hits, long computeNanos) {
        this.hit = hit;
        this.distance = distance;
        this.energy = energy;
        this.bounces = bounces;
        this.usedProfile = usedProfile;
        this.hits = List.copyOf(hits);
        this.computeNanos = computeNanos;
    }
}
