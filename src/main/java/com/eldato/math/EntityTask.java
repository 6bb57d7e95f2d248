/*
 * Base class for per-entity jobs. submit hands the task to TaskManager. When run goes ahead (the
 * task is not cancelled, the entity is alive and MSPT is below 50), it sets the entity's
 * horizontal velocity from the yaw of the difference between the point (0,0,0) and its position,
 * then calls the subclass's execute. yaw and pitch hold radians from the last run or
 * updateRotation call.
 */
package com.eldato.math;

import com.eldato.threading.TaskManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class EntityTask implements Runnable {

    protected final Entity entity;
    protected final JavaPlugin plugin;
    /**
     * Atomic so that a cancel from one thread is seen by shouldProcess on another; nothing here
     * ever clears it.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    protected double yaw;
    protected double pitch;

    public EntityTask(Entity entity, JavaPlugin plugin) {
        this.entity = entity;
        this.plugin = plugin;
    }

    public boolean shouldProcess() {
        if (cancelled.get()) {
            return false;
        }
        if (entity == null || entity.isDead()) {
            return false;
        }
        double mspt = TaskManager.getMspt();
        // Written as a negation so a NaN reading also stops processing.
        if (!(mspt < 50.0)) {
            return false;
        }
        return true;
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public void run() {
        if (!shouldProcess()) {
            return;
        }
        FastVec3 pos = new FastVec3(entity.getLocation().getX(), entity.getLocation().getY(), entity.getLocation().getZ());
        FastVec3 targetPoint = new FastVec3(0, 0, 0);
        FastVec3 dir = targetPoint.subtract(pos);
        // Yaw is taken in the X-Z plane as atan2(z, x), and pitch against the horizontal length;
        // both are in radians.
        yaw = Math.atan2(dir.z, dir.x);
        pitch = Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z));
        double nx = Math.cos(yaw);
        double nz = Math.sin(yaw);
        // The cosine and sine of yaw form a horizontal unit vector, so the new X and Z speeds
        // always have length 1 and the Y speed is kept; yaw 0 gives X 1, Z 0.
        this.entity.setVelocity(this.entity.getVelocity().setX(nx).setZ(nz));
        execute();
    }

    protected abstract void execute();

    protected void updateRotation(FastVec3 target) {
        FastVec3 pos = new FastVec3(entity.getLocation().getX(), entity.getLocation().getY(), entity.getLocation().getZ());
        FastVec3 dir = target.subtract(pos);
        yaw = Math.atan2(dir.z, dir.x);
        pitch = Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z));
    }

    /**
     * Returns true only above 50; a NaN reading gives false here, unlike in shouldProcess.
     */
    protected boolean checkMSPTThrottle() {
        double mspt = TaskManager.getMspt();
        return mspt > 50.0;
    }

    public void submit() {
        TaskManager.submitEntity(this);
    }

    /**
     * Only narrows the value to float; it stays in radians.
     */
    public float getYawFloat() {
        return (float) yaw;
    }

    public float getPitchFloat() {
        return (float) pitch;
    }
}
