/*
 * Drops a player's simulation state from SimulationRegistry when that player quits or is kicked,
 * so a departing player's entry does not linger there.
 */
package com.eldato.sim;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerSimulationListener implements Listener {
    @EventHandler public void onQuit(PlayerQuitEvent e) { SimulationRegistry.removePlayer(e.getPlayer()); }
    @EventHandler public void onKick(PlayerKickEvent e) { SimulationRegistry.removePlayer(e.getPlayer()); }
}
