/*
 * Checks FastVec3's arithmetic, products, normalization, interpolation, rotations and clamping
 * against values worked out by hand. Every vector result goes through assertVec, which compares
 * each component within 1e-9; FastRayMathTest imports the same helper, so changing its tolerance
 * changes both test classes.
 */
package com.eldato.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FastVec3Test {

    private static final double EPS = 1e-9;

    /**
     * Each axis is compared separately so that a failure names the axis and prints the whole
     * vector.
     */
    static void assertVec(double x, double y, double z, FastVec3 v) {
        assertEquals(x, v.x, EPS, "x of " + v);
        assertEquals(y, v.y, EPS, "y of " + v);
        assertEquals(z, v.z, EPS, "z of " + v);
    }

    @Test
    void arithmeticReturnsNewVectorsAndLeavesOperandsUnchanged() {
        FastVec3 a = new FastVec3(1, 2, 3);
        FastVec3 b = new FastVec3(4, -5, 6);

        assertVec(5, -3, 9, a.add(b));
        assertVec(1.5, 1, 3, a.add(0.5, -1, 0));
        assertVec(-3, 7, -3, a.subtract(b));
        assertVec(-2, -4, -6, a.multiply(-2));
        assertVec(0.5, 1, 1.5, a.divide(2));
        // Dividing by zero gives the zero vector rather than infinities.
        assertVec(0, 0, 0, a.divide(0));

        // Checking a and b after all six operations shows that each operation returns a new vector
        // and never writes into its operands.
        assertVec(1, 2, 3, a);
        assertVec(4, -5, 6, b);
    }

    @Test
    void productsLengthsAndDistances() {
        FastVec3 a = new FastVec3(1, 2, 3);
        FastVec3 b = new FastVec3(4, -5, 6);

        assertEquals(4 - 10 + 18, a.dot(b), EPS);
        // Right-handed: x cross y is z, and the general case follows the determinant.
        assertVec(0, 0, 1, new FastVec3(1, 0, 0).cross(new FastVec3(0, 1, 0)));
        // Worked by the determinant: (2*6 - 3*(-5), 3*4 - 1*6, 1*(-5) - 2*4) = (27, 6, -13).
        assertVec(27, 6, -13, a.cross(b));

        // 3, 4, 12 gives 9 + 16 + 144 = 169, so the length is exactly 13. The distance pair on the
        // next lines uses the same delta, (4-1, 5-1, 13-1).
        FastVec3 v = new FastVec3(3, 4, 12);
        assertEquals(13, v.length(), EPS);
        assertEquals(169, v.lengthSquared(), EPS);
        assertEquals(13, new FastVec3(1, 1, 1).distance(new FastVec3(4, 5, 13)), EPS);
        assertEquals(169, new FastVec3(1, 1, 1).distanceSquared(new FastVec3(4, 5, 13)), EPS);
    }

    @Test
    void normalizeGivesUnitLengthAndMapsZeroToZero() {
        assertVec(3 / 13.0, 4 / 13.0, 12 / 13.0, new FastVec3(3, 4, 12).normalize());
        assertVec(0, 0, 0, new FastVec3(0, 0, 0).normalize());
    }

    @Test
    void lerpInterpolatesAndExtrapolates() {
        FastVec3 from = new FastVec3(0, 10, -4);
        FastVec3 to = new FastVec3(10, 20, 4);
        assertVec(0, 10, -4, from.lerp(to, 0));
        assertVec(10, 20, 4, from.lerp(to, 1));
        assertVec(5, 15, 0, from.lerp(to, 0.5));
        // t = 1.5 extrapolates past the end point: from + 1.5 * (10, 10, 8) = (15, 25, 8).
        assertVec(15, 25, 8, from.lerp(to, 1.5));
    }

    @Test
    void rotationsTurnCounterClockwiseAroundEachAxisAndKeepLength() {
        double q = Math.PI / 2;
        // By the right-hand rule, a quarter turn maps +Y to +Z about X, +X to -Z about Y, and +X
        // to +Y about Z.
        assertVec(0, 0, 1, new FastVec3(0, 1, 0).rotateX(q));
        assertVec(0, 0, -1, new FastVec3(1, 0, 0).rotateY(q));
        assertVec(0, 1, 0, new FastVec3(1, 0, 0).rotateZ(q));

        FastVec3 v = new FastVec3(1, 2, 3);
        assertVec(1, -2, -3, v.rotateX(Math.PI));
        // Rotations about different axes, chained, must still preserve the length of (1, 2, 3).
        assertEquals(v.length(), v.rotateY(0.7).rotateZ(-1.3).length(), EPS);
    }

    @Test
    void clampBoundsEachComponentSeparately() {
        assertVec(-1, 0.5, 1, new FastVec3(-7, 0.5, 9).clamp(-1, 1));
    }
}
