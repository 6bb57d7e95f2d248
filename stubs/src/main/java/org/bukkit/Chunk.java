// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
}
