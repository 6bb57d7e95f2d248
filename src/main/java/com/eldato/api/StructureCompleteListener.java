package com.eldato.api;

import org.bukkit.World;

/**
 * A separate type from EldaToAPI.StructureCompleteListener. ListenerManager accepts only the
 * nested one.
 */
public interface StructureCompleteListener {
   void onStructureComplete(World world);
}
