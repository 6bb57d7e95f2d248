package com.eldato.api.ray;

import java.util.List;

import org.bukkit.util.Vector;

/** Immutable trace result returned by a Pulse ray provider. */
public final class PulseRayResult {
    /** Empty result used when no provider is available. */
    public static final PulseRayResult EMPTY = new PulseRayResult(
            false, 0.0d, 0.0d, 0, List.of(),
            PulseRayProfile.GENERIC, false,
            0.0d, 1.0d, 1.0d, 0.0d, new Vector(0, 0, 0),
            0L, "EMPTY");

    /**
     * EMPTY uses the same spatial defaults as the short constructor: enclosure 0.0, both openness
     * values 1.0, nearest solid 0.0 and a zero direction. Its anyHit is false, so callers see it
     * as an open, unobstructed ray.
     */
    public final boolean anyHit;
    public final double firstDistance;
    public final double energy;
    public final int bounces;
    /**
     * The list is stored as given. EMPTY holds an unmodifiable List.of(), while the bridge passes
     * a fresh ArrayList.
     */
    public final List<PulseRayHit> hits;
    public final PulseRayProfile profile;
    public final boolean cached;
    public final double enclosureScore;
    /**
     * Openness defaults to 1.0 and enclosure to 0.0, so a missing metric reads as fully open
     * space.
     */
    public final double verticalOpenness;
    public final double horizontalOpenness;
    public final double nearestSolidDistance;
    /**
     * EMPTY's zero vector is one instance shared by every caller that receives EMPTY.
     */
    public final Vector dominantBlockDirection;
    public final long nanos;
    /**
     * EMPTY carries the note "EMPTY". The bridge turns a missing or null runtime note into an
     * empty string.
     */
    public final String note;

    /** Convenience constructor with default cache and spatial metrics. */
    public PulseRayResult(boolean anyHit, double firstDistance, double energy, int bounces, List<PulseRayHit> hits,
                          PulseRayProfile profile, long nanos, String note) {
        // This fills cached=false, enclosure 0.0, both openness values 1.0, nearest solid 0.0 and
        // a new zero vector for each result.
        this(anyHit, firstDistance, energy, bounces, hits, profile,
                false, 0.0d, 1.0d, 1.0d, 0.0d, new Vector(0, 0, 0), nanos, note);
    }

    /** Creates an immutable ray result snapshot. */
    public PulseRayResult(boolean anyHit, double firstDistance, double energy, int bounces, List<PulseRayHit> hits,
                          PulseRayProfile profile, boolean cached, double enclosureScore,
                          double verticalOpenness, double horizontalOpenness, double nearestSolidDistance,
                          Vector dominantBlockDirection, long nanos, String note) {
        this.anyHit = anyHit;
        this.firstDistance = firstDistance;
        this.energy = energy;
        this.bounces = bounces;
        this.hits = hits;
        this.profile = profile;
        this.cached = cached;
        this.enclosureScore = enclosureScore;
        this.verticalOpenness = verticalOpenness;
        this.horizontalOpenness = horizontalOpenness;
        this.nearestSolidDistance = nearestSolidDistance;
        this.dominantBlockDirection = dominantBlockDirection;
        this.nanos = nanos;
        this.note = note;
    }

    /** Whether any geometry was intersected. */
    public boolean hit() { return anyHit; }
    /** Alias for {@link #hit()}. */
    public boolean anyHit() { return anyHit; }

    /** Distance of the first intersection. */
    public double firstDistance() { return firstDistance; }
    /** Alias for {@link #firstDistance()}. */
    public double distance() { return firstDistance; }

    /** Final effective energy after all hits. */
    public double energy() { return energy; }
    /** Number of bounces. */
    public int bounces() { return bounces; }
    /** Hit list. */
    public List<PulseRayHit> hits() { return hits; }
    /** Profile used by the provider. */
    public PulseRayProfile profile() { return profile; }
    /** Whether this result came from a cache. */
    public boolean cached() { return cached; }
    /** Enclosure score. */
    public double enclosureScore() { return enclosureScore; }
    /** Vertical openness score. */
    public double verticalOpenness() { return verticalOpenness; }
    /** Horizontal openness score. */
    public double horizontalOpenness() { return horizontalOpenness; }
    /** Nearest solid distance. */
    public double nearestSolidDistance() { return nearestSolidDistance; }
    /** Dominant block direction. */
    public Vector dominantBlockDirection() { return dominantBlockDirection; }
    /** Compute time in nanoseconds. */
    public long nanos() { return nanos; }
    /** Free-form debug note. */
    public String note() { return note; }
}
