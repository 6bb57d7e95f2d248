package com.eldato.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FastMathTest {

    /** Samples of [-pi, pi], the range atan2 (and so every yaw) comes from. */
    private static final int STEPS = 2000;

    private static float angle(int i) {
        return (float) (-Math.PI + 2 * Math.PI * i / STEPS);
    }

    @Test
    void sinStaysWithinTwoThousandthsOnMinusPiToPi() {
        for (int i = 0; i <= STEPS; i++) {
            float x = angle(i);
            assertEquals(Math.sin(x), FastMath.sin(x), 0.002, "sin(" + x + ")");
        }
    }

    @Test
    void cosStaysWithinTwoThousandthsOverTheYawRange() {
        // EntityRotationTask passes yaw = atan2(dz, dx), anywhere in [-pi, pi], to cos; a target
        // straight down -X gives yaw pi.
        assertEquals(-1.0, FastMath.cos((float) Math.PI), 0.002, "cos(pi)");
        for (int i = 0; i <= STEPS; i++) {
            float x = angle(i);
            assertEquals(Math.cos(x), FastMath.cos(x), 0.002, "cos(" + x + ")");
        }
    }

    @Test
    void atan2StaysWithinFiveThousandthsInEveryQuadrantAndOnTheAxes() {
        for (int i = 0; i < 360; i++) {
            double t = Math.toRadians(i) + 0.001;
            for (double r : new double[] {0.01, 1, 1000}) {
                float y = (float) (r * Math.sin(t));
                float x = (float) (r * Math.cos(t));
                assertEquals(Math.atan2(y, x), FastMath.atan2(y, x), 0.005, "atan2(" + y + ", " + x + ")");
            }
        }
        assertEquals(Math.PI / 2, FastMath.atan2(3, 0), 1e-6);
        assertEquals(-Math.PI / 2, FastMath.atan2(-3, 0), 1e-6);
        assertEquals(0, FastMath.atan2(0, 3), 1e-6);
        assertEquals(Math.PI, FastMath.atan2(0, -3), 1e-6);
    }

    @Test
    void yawRunsFromPlusXTowardPlusZAndPitchFromTheHorizontal() {
        float[] yp = FastMath.computeYawPitch(new FastVec3(1, 1, 1), new FastVec3(-2, 5, 4));
        // dir = (-3, 4, 3): yaw = atan2(3, -3), pitch = atan2(4, sqrt(18)).
        assertEquals(3 * Math.PI / 4, yp[0], 0.005);
        assertEquals(Math.atan2(4, Math.sqrt(18)), yp[1], 0.005);
    }

    @Test
    void distanceTakesDeltasBeforeNarrowingToFloat() {
        assertEquals(25f, FastMath.distanceSquared(new FastVec3(1, 2, 3), new FastVec3(4, 6, 3)));
        assertEquals(5f, FastMath.distance(new FastVec3(1, 2, 3), new FastVec3(4, 6, 3)));
        // At world-border coordinates a float could not hold the half block; the delta can.
        assertEquals(0.5f, FastMath.distance(new FastVec3(29_999_999.5, 64, 0), new FastVec3(29_999_999, 64, 0)));
    }
}
