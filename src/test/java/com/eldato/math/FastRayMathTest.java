package com.eldato.math;

import static com.eldato.math.FastVec3Test.assertVec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FastRayMathTest {

    private static FastVec3 v(double x, double y, double z) {
        return new FastVec3(x, y, z);
    }

    @Test
    void rayDirectionIsUnitAndOffsetMovesAlongIt() {
        FastVec3 from = v(1, 1, 1);
        FastVec3 dir = FastRayMath.rayDirection(from, v(4, 5, 1));
        assertVec(0.6, 0.8, 0, dir);
        assertVec(7, 9, 1, FastRayMath.offsetOrigin(from, dir, 10));
    }

    @Test
    void sphereHitIncludesTangentAndMissesWhenTooFar() {
        FastVec3 origin = v(0, 0, 0);
        FastVec3 dir = v(1, 0, 0);
        // Distance of centre to the ray: 1 (hit), 2 (tangent, still a hit), 3 (miss).
        assertTrue(FastRayMath.rayIntersectsSphere(origin, dir, v(5, 1, 0), 2));
        assertTrue(FastRayMath.rayIntersectsSphere(origin, dir, v(5, 2, 0), 2));
        assertFalse(FastRayMath.rayIntersectsSphere(origin, dir, v(5, 3, 0), 2));
        // Behind the origin the ray never reaches it; from inside it always does.
        assertFalse(FastRayMath.rayIntersectsSphere(origin, dir, v(-5, 1, 0), 2));
        assertTrue(FastRayMath.rayIntersectsSphere(origin, dir, v(1, 0, 0), 2));
    }

    @Test
    void aabbSlabTestHandlesEveryAxisAndZeroDirectionComponents() {
        FastVec3 min = v(0, 0, 0);
        FastVec3 max = v(1, 1, 1);

        assertTrue(FastRayMath.rayIntersectsAABB(v(-1, -1, -1), v(1, 1, 1).normalize(), min, max));
        // x and y slabs overlap, z slab lies elsewhere on the ray.
        assertFalse(FastRayMath.rayIntersectsAABB(v(-1, -1, 5), v(1, 1, 0.1), min, max));
        // x and y slabs do not overlap.
        assertFalse(FastRayMath.rayIntersectsAABB(v(0, 3, 0), v(1, -0.2, 0.3), min, max));

        // Axis-aligned rays: zero components make unbounded slabs inside the box's span.
        assertTrue(FastRayMath.rayIntersectsAABB(v(-5, 0.5, 0.5), v(1, 0, 0), min, max));
        assertFalse(FastRayMath.rayIntersectsAABB(v(-5, 2, 0.5), v(1, 0, 0), min, max));
        assertFalse(FastRayMath.rayIntersectsAABB(v(-5, 0.5, -2), v(1, 0, 0), min, max));
        // A box behind the origin is missed; one around it is hit.
        assertFalse(FastRayMath.rayIntersectsAABB(v(5, 0.5, 0.5), v(1, 0, 0), min, max));
        assertTrue(FastRayMath.rayIntersectsAABB(v(0.5, 0.5, 0.5), v(1, 0, 0), min, max));
    }

    @Test
    void reflectMirrorsAcrossTheNormalAndNormalizes() {
        FastVec3 r = FastRayMath.reflect(v(2, -2, 0), v(0, 1, 0));
        assertVec(Math.sqrt(0.5), Math.sqrt(0.5), 0, r);
    }

    @Test
    void falloffsAndToleranceCompare() {
        assertEquals(1.0, FastRayMath.linearFalloff(-3, 64));
        assertEquals(1.0, FastRayMath.linearFalloff(0, 64));
        assertEquals(0.75, FastRayMath.linearFalloff(16, 64), 1e-12);
        assertEquals(0.0, FastRayMath.linearFalloff(64, 64));
        assertEquals(0.0, FastRayMath.linearFalloff(100, 64));

        assertEquals(Math.exp(-1), FastRayMath.exponentialFalloff(0.5, 2), 1e-12);
        assertEquals(1.0, FastRayMath.exponentialFalloff(0.5, 0), 1e-12);

        // The epsilon bound is inclusive.
        assertTrue(FastRayMath.approximatelyEqual(1.0, 1.5, 0.5));
        assertFalse(FastRayMath.approximatelyEqual(1.0, 1.6, 0.5));
    }
}
