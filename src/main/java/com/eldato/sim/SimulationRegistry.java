/*
 * Holds one PlayerSimulationState per player UUID in a concurrent map that every caller shares. A
 * lookup creates a fresh state on first use, and entries leave only through remove, removePlayer
 * or clearAll.
 */
package com.eldato.sim;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class SimulationRegistry {
    private static final Map<UUID, PlayerSimulationState> STATES = new ConcurrentHashMap<>();
    private SimulationRegistry() {}
    public static PlayerSimulationState getState(Player player) { return getState(player.getUniqueId()); }
    public static PlayerSimulationState getState(UUID id) { return STATES.computeIfAbsent(id, ignored -> new PlayerSimulationState()); }
    public static void remove(UUID id) { STATES.remove(id); }
    public static void removePlayer(Player player) { remove(player.getUniqueId()); }
    public static void clearAll() { STATES.clear(); }
}
