/*
 * A mutable 3D vector of doubles. The x, y and z fields are public, and set() overwrites them in
 * place, while the arithmetic, rotation, interpolation, clamp and copy methods leave the receiver
 * untouched and return a new instance. distance() takes the square root of distanceSquared().
 * lengthSquared() and distanceSquared() skip the root, which makes them cheaper when only
 * comparisons are needed. Dividing by exactly zero, or normalizing a zero-length vector, yields
 * (0, 0, 0) instead of infinities or NaN.
 */
package com.eldato.math;

/**
 * Three-dimensional vector with double components.
 */
public final class FastVec3 {
    public double x, y, z;

    public FastVec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public FastVec3(FastVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    /**
     * Mutates this instance, unlike the other operations, and returns this same object so calls
     * can be chained.
     */
    public FastVec3 set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public FastVec3 add(FastVec3 other) {
        return new FastVec3(this.x + other.x, this.y + other.y, this.z + other.z);
    }

    public FastVec3 add(double x, double y, double z) {
        return new FastVec3(this.x + x, this.y + y, this.z + z);
    }

    public FastVec3 subtract(FastVec3 other) {
        return new FastVec3(this.x - other.x, this.y - other.y, this.z - other.z);
    }

    public FastVec3 multiply(double scalar) {
        return new FastVec3(this.x * scalar, this.y * scalar, this.z * scalar);
    }

    public FastVec3 divide(double scalar) {
        // Only an exact zero (0.0 or -0.0) is caught here; a tiny nonzero divisor still produces
        // very large components.
        if (scalar == 0D) return new FastVec3(0, 0, 0);
        return new FastVec3(this.x / scalar, this.y / scalar, this.z / scalar);
    }

    public double dot(FastVec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    /**
     * Right-handed cross product: (1,0,0) × (0,1,0) gives (0·0−0·1, 0·0−1·0, 1·1−0·0) = (0,0,1).
     */
    public FastVec3 cross(FastVec3 other) {
        return new FastVec3(
            y * other.z - z * other.y,
            z * other.x - x * other.z,
            x * other.y - y * other.x
        );
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public FastVec3 normalize() {
        double len = length();
        // A zero-length vector returns zero directly instead of reaching divide(len).
        if (len == 0D) return new FastVec3(0, 0, 0);
        return divide(len);
    }

    public double distance(FastVec3 other) {
        return Math.sqrt(distanceSquared(other));
    }

    public double distanceSquared(FastVec3 other) {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        double dz = this.z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * alpha is not clamped: 0 gives this vector's values, 1 gives other's, 0.5 the midpoint, and
     * values outside [0,1] extrapolate along the line.
     */
    public FastVec3 lerp(FastVec3 other, double alpha) {
        return new FastVec3(
            x + (other.x - x) * alpha,
            y + (other.y - y) * alpha,
            z + (other.z - z) * alpha
        );
    }

    /**
     * Angles are in radians, as Math.cos and Math.sin expect, and each rotation keeps its named
     * axis fixed.
     */
    public FastVec3 rotateX(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new FastVec3(x, y * cos - z * sin, y * sin + z * cos);
    }

    public FastVec3 rotateY(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new FastVec3(x * cos + z * sin, y, -x * sin + z * cos);
    }

    /**
     * For example, rotateZ(Math.PI / 2) on (1, 0, 0) gives (cos, sin, 0), which is about (0, 1, 0)
     * with a tiny rounding residue in x.
     */
    public FastVec3 rotateZ(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new FastVec3(x * cos - y * sin, x * sin + y * cos, z);
    }

    public FastVec3 copy() {
        return new FastVec3(this);
    }

    @Override
    public String toString() {
        return "FastVec3{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /**
     * Each component is limited independently, so clamp(0, 1) on (-2, 0.5, 3) gives (0, 0.5, 1).
     * If min exceeds max, every component becomes min, because Math.max is applied last.
     */
    public FastVec3 clamp(double min, double max) {
        return new FastVec3(
            Math.max(min, Math.min(max, x)),
            Math.max(min, Math.min(max, y)),
            Math.max(min, Math.min(max, z))
        );
    }
}
