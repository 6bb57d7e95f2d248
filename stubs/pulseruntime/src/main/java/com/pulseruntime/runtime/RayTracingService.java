// Stand-in for the PulseRuntime plug-in: a ray tracer that walks the world's blocks voxel by voxel.
package com.pulseruntime.runtime;

import com.pulseruntime.runtime.api.RayHit;
import com.pulseruntime.runtime.api.RayRequest;
import com.pulseruntime.runtime.api.RayResult;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * Walks the ray block by block (a voxel walk, so every block it passes through is visited once).
 * The first non-air block is a hit; the ray then reflects off the entered face, up to maxBounces
 * times, with the distance left over. The profile is only echoed back.
 */
public final class RayTracingService {
    /** Block height range of the stand-in server's worlds; blocks outside it count as air. */
    static final int MIN_Y = 0;
    static final int MAX_Y = 127;
    /** Longest path traced, whatever the request asks, so a huge maxDistance cannot stall the server. */
    static final double MAX_RANGE = 1024.0;
    /** How far off the face a reflected ray restarts, so it starts in the block it came from. */
    private static final double EPSILON = 1.0e-4;

    /** PulseRayTracingBridge calls this by name. */
    public RayResult trace(RayRequest request) {
        long start = System.nanoTime();
        List<RayHit> hits = new ArrayList<>();
        double energy = 1.0;
        int bounces = 0;
        int maxBounces = Math.max(0, request.maxBounces);
        double remaining = Math.min(request.maxDistance, MAX_RANGE);
        double travelled = 0.0;
        Vector from = request.origin.clone();
        Vector dir = request.direction.clone();
        double length = dir.length();

        if (length > 0.0 && Double.isFinite(length) && remaining > 0.0) {
            dir.multiply(1.0 / length);
            while (true) {
                Step step = march(request.world, from, dir, remaining);
                if (step == null) break;
                RayHit hit = new RayHit(step.point, step.normal, travelled + step.t, step.material);
                hits.add(hit);
                if (bounces >= maxBounces) break;
                // Mirror the direction in the face: d - 2 (d . n) n, and lose energy on the way.
                dir = dir.clone().subtract(step.normal.clone().multiply(2.0 * dir.dot(step.normal)));
                energy *= hit.reflectivity;
                travelled += step.t;
                remaining -= step.t;
                from = step.point.clone().add(step.normal.clone().multiply(EPSILON));
                bounces++;
            }
        }

        boolean anyHit = !hits.isEmpty();
        double firstDistance = anyHit ? hits.get(0).distance : 0.0;
        return new RayResult(anyHit, firstDistance, energy, bounces, request.profile, hits,
                System.nanoTime() - start);
    }

    /** Where a ray segment enters its first non-air block. */
    private record Step(double t, Vector point, Vector normal, Material material) {
    }

    /**
     * Visits the blocks after the one holding {@code from}, along unit {@code dir}, until one is not
     * air or the path exceeds {@code limit}. The block holding {@code from} itself is not tested, so
     * a ray starting inside a block is not stopped by it.
     */
    private static Step march(World world, Vector from, Vector dir, double limit) {
        double px = from.getX(), py = from.getY(), pz = from.getZ();
        double dx = dir.getX(), dy = dir.getY(), dz = dir.getZ();
        int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        // Path length to the next block boundary on each axis, and between boundaries.
        double tMaxX = boundary(px, bx, sx, dx), tMaxY = boundary(py, by, sy, dy), tMaxZ = boundary(pz, bz, sz, dz);
        double tDeltaX = sx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = sy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = sz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);

        while (true) {
            double t;
            Vector normal;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                bx += sx;
                tMaxX += tDeltaX;
                normal = new Vector(-sx, 0, 0);
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                by += sy;
                tMaxY += tDeltaY;
                normal = new Vector(0, -sy, 0);
            } else {
                t = tMaxZ;
                bz += sz;
                tMaxZ += tDeltaZ;
                normal = new Vector(0, 0, -sz);
            }
            if (t > limit) return null;
            // Above or below the world and not heading back: nothing more to hit.
            if ((by < MIN_Y && sy <= 0) || (by > MAX_Y && sy >= 0)) return null;
            if (by < MIN_Y || by > MAX_Y) continue;
            Block block = world.getBlockAt(bx, by, bz);
            Material material = block == null ? null : block.getType();
            if (material == null || material.isAir()) continue;
            Vector point = new Vector(px + dx * t, py + dy * t, pz + dz * t);
            return new Step(t, point, normal, material);
        }
    }

    private static double boundary(double p, int b, int s, double d) {
        if (s == 0) return Double.POSITIVE_INFINITY;
        return (s > 0 ? (b + 1 - p) : (p - b)) / Math.abs(d);
    }
}
