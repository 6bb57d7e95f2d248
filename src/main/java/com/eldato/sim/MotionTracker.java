package com.eldato.sim;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class MotionTracker {
    private MotionTracker() {}
    // Velocity is the position change since the last tracked tick; the prediction extrapolates it forward.
    public static void track(Player player, long tick, int forward) {
        if (player == null) return;
        PlayerSimulationState s = SimulationRegistry.getState(player);
        Location l = player.getLocation();
        double x = l.getX();
        double y = l.getY();
        double z = l.getZ();
        // lastTick 0 means never tracked. A second call in the same tick keeps the previous
        // velocity instead of setting it to zero.
        if (s.lastTick > 0L && tick != s.lastTick) {
            s.velocityX = x - s.lastX;
            s.velocityY = y - s.lastY;
            s.velocityZ = z - s.lastZ;
        }
        // Example: x=10, velocityX=0.5, forward=4 gives predictedX=12.
        s.predictedX = x + s.velocityX * forward;
        s.predictedY = y + s.velocityY * forward;
        s.predictedZ = z + s.velocityZ * forward;
        s.lastX = x;
        s.lastY = y;
        s.lastZ = z;
        s.lastTick = tick;
    }
    /**
     * Stores each range squared, e.g. an aggro range of 3 stores 9; a null state is ignored.
     */
    public static void setSquares(PlayerSimulationState s, double aggroRange, double combatRange, double particleRange) { if (s == null) return; s.aggroRangeSquared = aggroRange * aggroRange; s.combatRangeSquared = combatRange * combatRange; s.particleRangeSquared = particleRange * particleRange; }
}
