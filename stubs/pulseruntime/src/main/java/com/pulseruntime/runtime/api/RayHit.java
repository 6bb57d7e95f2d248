// Stand-in for the PulseRuntime plug-in: one block hit along a traced ray.
package com.pulseruntime.runtime.api;

import org.bukkit.Material;
import org.bukkit.util.Vector;

/** Public fields, read by name by PulseRayTracingBridge. */
public final class RayHit {
    /** Broad material family; names match com.eldato.api.ray.PulseRayHit.MaterialClass. */
    public enum MaterialClass { SOLID, POROUS, TRANSPARENT, FLUID }

    /** Medium of the hit block; names match com.eldato.api.ray.PulseRayHit.Medium. */
    public enum Medium { AIR, WATER, LAVA }

    /** Point where the ray enters the block, on the block face. */
    public final Vector position;
    /** Unit normal of the face entered, pointing back out of the block. */
    public final Vector normal;
    /** Path length from the ray origin, summed over all bounces before this hit. */
    public final double distance;
    /** The block's Material name. */
    public final String target;
    public final MaterialClass materialClass;
    public final Medium medium;
    public final double reflectivity;

    public RayHit(Vector position, Vector normal, double distance, Material material) {
        this.position = position;
        this.normal = normal;
        this.distance = distance;
        this.target = material.name();
        this.materialClass = classify(material);
        this.medium = mediumOf(material);
        this.reflectivity = reflectivityOf(material, materialClass);
    }

    /** Liquids are FLUID, glass TRANSPARENT, loose soil POROUS, other solids SOLID, and other non-solids TRANSPARENT. */
    static MaterialClass classify(Material material) {
        if (material.isLiquid()) return MaterialClass.FLUID;
        if (material.name().contains("GLASS")) return MaterialClass.TRANSPARENT;
        if (!material.isSolid()) return MaterialClass.TRANSPARENT;
        return switch (material.name()) {
            case "DIRT", "GRASS_BLOCK", "SAND", "GRAVEL" -> MaterialClass.POROUS;
            default -> MaterialClass.SOLID;
        };
    }

    /** WATER and LAVA blocks give their own medium; every other block is reported as AIR. */
    static Medium mediumOf(Material material) {
        return switch (material.name()) {
            case "WATER" -> Medium.WATER;
            case "LAVA" -> Medium.LAVA;
            default -> Medium.AIR;
        };
    }

    /** Rough per-family values; an iron block reflects more than plain solids. */
    static double reflectivityOf(Material material, MaterialClass materialClass) {
        if (material.name().equals("IRON_BLOCK")) return 0.9;
        return switch (materialClass) {
            case SOLID -> 0.6;
            case POROUS -> 0.2;
            case TRANSPARENT -> 0.3;
            case FLUID -> 0.4;
        };
    }
}
