// Stand-in for the PulseRuntime plug-in: registers its terrain facet with EldaToCore's FacetRouter.
package com.pulseruntime.runtime;

import com.eldato.core.facet.FacetHandle;
import com.eldato.core.facet.FacetKey;
import com.eldato.core.facet.FacetRouter;
import com.eldato.core.facet.terrain.TerrainFacet;
import com.eldato.core.facet.terrain.TerrainFacetQuery;
import com.eldato.core.facet.terrain.TerrainFacetView;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

/** Called by name from EldaToCore's CoreFacetBootstrap, before PulseRuntime itself is needed. */
public final class RuntimeFacetRegistrar {
    private RuntimeFacetRegistrar() {
    }

    public static void register(FacetRouter router) {
        router.register(new TerrainHandle());
    }

    /**
     * Answers a terrain query from the blocks of chunk (chunkX, chunkZ) in the server's first
     * world, read afresh on every query. Each of the 256 columns is scanned from the top
     * (RayTracingService.MAX_Y) down; its surface is its topmost non-air block.
     */
    static final class TerrainHandle implements FacetHandle<TerrainFacetQuery, TerrainFacetView> {
        @Override
        public FacetKey key() {
            return TerrainFacet.KEY;
        }

        @Override
        public TerrainFacetView query(TerrainFacetQuery query) {
            List<World> worlds = Bukkit.getWorlds();
            if (worlds == null || worlds.isEmpty()) {
                throw new IllegalStateException("No world loaded to answer " + query);
            }
            World world = worlds.get(0);
            int baseX = query.chunkX() * 16;
            int baseZ = query.chunkZ() * 16;
            int waterColumns = 0;
            long airBelow = 0;
            long blocksBelow = 0;
            boolean centreOpen = false;

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int surface = RayTracingService.MIN_Y - 1;
                    Material top = null;
                    for (int y = RayTracingService.MAX_Y; y >= RayTracingService.MIN_Y; y--) {
                        Material m = world.getBlockAt(baseX + x, y, baseZ + z).getType();
                        if (!m.isAir()) {
                            surface = y;
                            top = m;
                            break;
                        }
                    }
                    if (top == Material.WATER) waterColumns++;
                    // Blocks strictly below the surface; an all-air column adds none.
                    for (int y = RayTracingService.MIN_Y; y < surface; y++) {
                        if (world.getBlockAt(baseX + x, y, baseZ + z).getType().isAir()) airBelow++;
                    }
                    if (surface > RayTracingService.MIN_Y) blocksBelow += surface - RayTracingService.MIN_Y;
                    if (x == 8 && z == 8) centreOpen = surface < RayTracingService.MAX_Y;
                }
            }

            double caveDensity = blocksBelow == 0 ? 0.0 : (double) airBelow / blocksBelow;
            double waterCoverage = waterColumns / 256.0;
            return new TerrainView(caveDensity > 0.0, centreOpen, caveDensity, waterCoverage);
        }
    }

    /**
     * underground: some column has at least one air block below its surface (caveDensity > 0).
     * open: the column at the chunk's centre (local 8, 8) has air above its surface, i.e. its
     * surface is below the world top (an all-air column counts as open). Since the surface is the
     * topmost non-air block, this only fails for a column filled to the top.
     * caveDensity: air blocks below the surfaces over all blocks below the surfaces, over the chunk.
     * waterCoverage: share of the 256 columns whose topmost non-air block is WATER.
     */
    record TerrainView(boolean underground, boolean open, double caveDensity, double waterCoverage)
            implements TerrainFacetView {
        @Override
        public boolean isUnderground() {
            return underground;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
