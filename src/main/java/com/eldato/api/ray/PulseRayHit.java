package com.eldato.api.ray;

import org.bukkit.util.Vector;

/** One intersection inside a ray result. */
public final class PulseRayHit {
    /**
     * The vectors are stored as given, not copied, so changing a passed-in Vector afterwards also
     * changes this hit.
     */
    public final Vector position;
    public final Vector normal;
    public final double distance;
    public final String label;
    /**
     * The bridge fills this by matching enum constant names, and uses SOLID when a name has no
     * match here.
     */
    public final MaterialClass materialClass;
    public final Medium medium;
    public final double reflectivity;

    /** Creates an immutable hit payload. */
    public PulseRayHit(Vector position, Vector normal, double distance, String label,
                       MaterialClass materialClass, Medium medium, double reflectivity) {
        this.position = position;
        this.normal = normal;
        this.distance = distance;
        this.label = label;
        this.materialClass = materialClass;
        this.medium = medium;
        this.reflectivity = reflectivity;
    }

    /** Returns the intersection position. */
    public Vector position() { return position; }

    /** Returns the intersection normal. */
    public Vector normal() { return normal; }

    /** Returns the hit distance from the ray origin. */
    public double distance() { return distance; }

    /** Returns a human-readable target label. */
    public String label() { return label; }

    /** Coarse material classification. */
    public MaterialClass materialClass() { return materialClass; }

    /** Coarse medium classification. */
    public Medium medium() { return medium; }

    /** Approximate surface reflectivity. */
    public double reflectivity() { return reflectivity; }

    /** Broad material family. */
    public enum MaterialClass {
        /** Opaque solid material. */
        SOLID,
        /** Porous or partially absorbing material. */
        POROUS,
        /** Transparent material. */
        TRANSPARENT,
        /** Fluid material. */
        FLUID
    }

    /** Coarse medium family. */
    public enum Medium {
        /**
         * These are matched by name against the runtime's medium enum; an unknown or missing
         * medium becomes AIR.
         */
        AIR,
        WATER,
        LAVA
    }
}
