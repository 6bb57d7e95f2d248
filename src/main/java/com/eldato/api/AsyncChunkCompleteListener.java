package com.eldato.api;

import org.bukkit.World;

/**
 * Same signature as EldaToAPI.EldaToListener.onChunkComplete, but ListenerManager
 * registers no listener of this type.
 */
public interface AsyncChunkCompleteListener {
   void onChunkComplete(World world, int cx, int cz, int rings);
}
