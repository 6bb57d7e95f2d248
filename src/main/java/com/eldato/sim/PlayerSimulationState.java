package com.eldato.sim;

import com.eldato.math.FastVec3;

/**
 * Mutable per-player prediction state, written on the main thread by MotionTracker.
 */
public final class PlayerSimulationState {
    // lastTick 0 means the player was never tracked.
    public long lastTick;
    public double lastX, lastY, lastZ;
    public double velocityX, velocityY, velocityZ;
    public double predictedX, predictedY, predictedZ;
    // Squared aggro, combat and particle ranges; 0.0 until MotionTracker.setSquares runs.
    public double aggroRangeSquared, combatRangeSquared, particleRangeSquared;

    public FastVec3 predictedPosition() {
        return new FastVec3(predictedX, predictedY, predictedZ);
    }
}
