// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    /** Loads (generating if needed) and returns the chunk. */
    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    void spawnParticle(Particle particle, double x, double y, double z, int count);
    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);
}
