/*
 * Float approximations of sin, cos and atan2 trade accuracy for speed. The vector helpers and the
 * nested rotation task build on them to turn a direction into yaw and pitch in radians and,
 * optionally, into a horizontal velocity.
 */
package com.eldato.math;

import org.bukkit.entity.Entity;

public final class FastMath {

    private FastMath() {}

    /**
     * A parabola fit that holds only for x in [-π, π]; the second line refines it. Example: x =
     * π/2 gives s = 2.0 - 1.0 = 1.0, then (1·1 - 1)·0.225 + 1 = 1.
     */
    public static float sin(float x) {
        var s = x * (1.27323954F) + (-0.405284735F) * x * Math.abs(x);
        return (s * Math.abs(s) - s) * (0.225F) + s;
    }

    public static float cos(float x) {
        // cos(x) = sin(x + π/2), with the shifted angle wrapped back into sin's range [-π, π].
        x += 1.57079632679F;
        // After the shift, an input above π/2 would pass π, so one full turn is taken off; inputs
        // must already lie in [-π, π].
        if (x > 3.14159265358979323846F) x -= 6.28318530717958647692F;
        return sin(x);
    }

    public static float atan2(float y, float x) {
        // A direction along the y axis returns ±π/2; when both arguments are zero, the result is
        // -π/2.
        if (x == 0.0F) {
            return y > 0.0F ? 1.5707963267948966F : -1.5707963267948966F;
        }
        float atan;
        var z = y / x;
        // A ratio below 1 uses z/(1 + 0.28z²) and shifts by π for negative x. Otherwise the value
        // is measured back from π/2, and π is subtracted when y is negative. Example: y = x = 1
        // takes the second branch, 1.5708 - 1/1.28 ≈ 0.79. Results stay within [-π, π], which sin
        // and cos accept.
        if (Math.abs(z) < 1.0F) {
            atan = z / (1.0F + 0.28F * z * z);
            if (x < 0.0F) {
                atan += y < 0.0F ? -3.14159265358979323846F : 3.14159265358979323846F;
            }
        } else {
            atan = 1.5707963267948966F - z / (z * z + 0.28F);
            if (y < 0.0F) {
                atan -= 3.14159265358979323846F;
            }
        }
        return atan;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float distanceSquared(FastVec3 a, FastVec3 b) {
        // Each difference is narrowed to float before squaring, so large coordinates lose
        // precision.
        var dx = (float) (a.x - b.x);
        var dy = (float) (a.y - b.y);
        var dz = (float) (a.z - b.z);
        return dx * dx + dy * dy + dz * dz;
    }

    public static float distance(FastVec3 a, FastVec3 b) {
        return (float) Math.sqrt(distanceSquared(a, b));
    }

    public static float[] computeYawPitch(FastVec3 from, FastVec3 to) {
        var dir = to.subtract(from);
        var yaw = atan2((float) dir.z, (float) dir.x);
        var pitch = atan2((float) dir.y,
            (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z));
        return new float[] { yaw, pitch };
    }

    /**
     * Recomputes yaw and pitch toward a fixed target on each run. Only the yaw is applied, and
     * only when applyVelocity is set, as unit X and Z speeds.
     */
    public static final class EntityRotationTask implements Runnable {

        private final Entity entity;
        private final FastVec3 target;
        private final boolean applyVelocity;

        public EntityRotationTask(Entity entity,
                                  FastVec3 target, boolean applyVelocity) {
            this.entity = entity;
            this.target = target;
            this.applyVelocity = applyVelocity;
        }

        @Override
        public void run() {
            var from = new FastVec3(entity.getLocation().getX(), entity.getLocation().getY(), entity.getLocation().getZ());
            var dir = target.subtract(from);
            float yaw = atan2((float) dir.z, (float) dir.x);
            float pitch = atan2((float) dir.y,
                (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z));

            if (applyVelocity) {
                var nx = FastMath.cos(yaw);
                var nz = sin(yaw);
                this.entity.setVelocity(this.entity.getVelocity().setX(nx).setZ(nz));
            }
        }
    }
}
