// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    OfflinePlayer getOfflinePlayer(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    World getWorld(String name);
    World getWorld(UUID id);
    List<World> getWorlds();
    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();
    /** Durations of the recent ticks in nanoseconds, oldest first. */
    long[] getTickTimes();
}
