/*
 * Double-precision ray tests and helpers. A ray is an origin plus a direction, and the sphere and
 * box tests answer only hit or miss. reflect gives a new direction, and the falloff functions turn
 * a distance into a weight from 1 down to 0.
 */
package com.eldato.math;

public final class FastRayMath {

    private FastRayMath() {}

    /**
     * The result is normalized, which suits rayIntersectsSphere, since that test assumes a unit
     * direction.
     */
    public static FastVec3 rayDirection(FastVec3 from, FastVec3 to) {
        return to.subtract(from).normalize();
    }

    /**
     * The point moves exactly distance along the ray only if direction has length 1.
     */
    public static FastVec3 offsetOrigin(FastVec3 origin, FastVec3 direction,
                                        double distance) {
        return origin.add(
            direction.x * distance,
            direction.y * distance,
            direction.z * distance
        );
    }

    /**
     * The quadratic coefficient a is taken as 1, so the result holds only when dir is unit length.
     */
    public static boolean rayIntersectsSphere(FastVec3 origin, FastVec3 dir,
                                              FastVec3 center, double radius) {
        var oc = origin.subtract(center);
        double b = 2.0 * oc.dot(dir);
        double c = oc.dot(oc) - radius * radius;
        double discriminant = b * b - 4.0 * c;
        // Example: origin (0,0,0), dir (1,0,0), center (5,1,0), radius 2 gives b = -10, c = 22,
        // discriminant 12, a hit. The far root must lie ahead of the origin, so a sphere wholly
        // behind it is missed.
        return discriminant >= 0.0 && -b + Math.sqrt(discriminant) >= 0.0;
    }

    public static boolean rayIntersectsAABB(FastVec3 origin, FastVec3 dir,
                                            FastVec3 min, FastVec3 max) {
        double tMinX, tMinY, tMinZ, tMaxX, tMaxY, tMaxZ;
        // Slab method: for each axis, find the ray parameters where the ray enters and leaves that
        // slab, swapping them so the smaller comes first. A zero direction component divides to an
        // infinity, so that axis spans every t when the origin lies inside the slab.
        tMinX = (min.x - origin.x) / dir.x;
        tMaxX = (max.x - origin.x) / dir.x;
        if (tMinX > tMaxX) { double tmp = tMinX; tMinX = tMaxX; tMaxX = tmp; }
        tMinY = (min.y - origin.y) / dir.y;
        tMaxY = (max.y - origin.y) / dir.y;
        if (tMinY > tMaxY) { double tmp = tMinY; tMinY = tMaxY; tMaxY = tmp; }
        if (tMinX > tMaxY || tMinY > tMaxX) return false;
        double t0 = Math.max(tMinX, tMinY);
        double t1 = Math.min(tMaxX, tMaxY);
        tMinZ = (min.z - origin.z) / dir.z;
        tMaxZ = (max.z - origin.z) / dir.z;
        if (tMinZ > tMaxZ) { double tmp = tMinZ; tMinZ = tMaxZ; tMaxZ = tmp; }
        // A box whose slabs all end behind the origin is missed.
        return !(t0 > tMaxZ || tMinZ > t1) && Math.min(t1, tMaxZ) >= 0.0;
    }

    /**
     * Mirrors incident about the plane with this normal as i - 2(i·n)n, which assumes n has length
     * 1; the result is normalized.
     */
    public static FastVec3 reflect(FastVec3 incident, FastVec3 normal) {
        double dot = incident.dot(normal);
        var projection = normal.multiply(2.0 * dot);
        return incident.subtract(projection).normalize();
    }

    /**
     * Example: distance 5 with maxDistance 20 gives 1 - 0.25 = 0.75.
     */
    public static double linearFalloff(double distance, double maxDistance) {
        if (distance <= 0.0) return 1.0;
        if (distance >= maxDistance) return 0.0;
        return 1.0 - (distance / maxDistance);
    }

    /**
     * stddev multiplies the distance in the exponent: stddev 0.5 at distance 2 gives e^-1 ≈ 0.37,
     * and any positive value decays toward 0.
     */
    public static double exponentialFalloff(double stddev, double distance) {
        return Math.exp(-stddev * distance);
    }

    /**
     * The test is inclusive: a difference exactly equal to epsilon counts as equal.
     */
    public static boolean approximatelyEqual(double a, double b, double epsilon) {
        return Math.abs(a - b) <= epsilon;
    }
}
