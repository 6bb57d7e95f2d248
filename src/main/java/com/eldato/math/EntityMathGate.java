/*
 * Decides whether an entity is worth simulating: it must lie within 64 units of the given center,
 * and the MSPT reading from TaskManager must not exceed 45.
 */
package com.eldato.math;

import com.eldato.threading.TaskManager;

import org.bukkit.entity.Entity;

public final class EntityMathGate {

    private static final double DEFAULT_SIM_DISTANCE = 64.0;
    /**
     * Each thread gets its own reusable vector, so no vector is allocated per call and threads
     * never share coordinates.
     */
    private static final ThreadLocal<FastVec3> tmpVec = ThreadLocal.withInitial(() -> new FastVec3(0, 0, 0));

    public static boolean shouldProcess(Entity entity, double centerX, double centerY, double centerZ) {
        FastVec3 pos = tmpVec.get().set(entity.getLocation().getX(), entity.getLocation().getY(), entity.getLocation().getZ());
        double dx = pos.x - centerX;
        double dy = pos.y - centerY;
        double dz = pos.z - centerZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        // Squared distances are compared to avoid a square root: 64 squared is 4096, so an entity
        // 65 units away (4225) is rejected.
        if (distSq > DEFAULT_SIM_DISTANCE * DEFAULT_SIM_DISTANCE) {
            return false;
        }
        double mspt = TaskManager.getMspt();
        // A NaN reading compares false here, so it lets the entity through.
        return !(mspt > 45.0);
    }
}
