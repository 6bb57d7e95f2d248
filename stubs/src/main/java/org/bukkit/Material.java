// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit;

public enum Material {
    AIR(false, false),
    CAVE_AIR(false, false),
    STONE(true, false),
    DIRT(true, false),
    GRASS_BLOCK(true, false),
    SAND(true, false),
    GRAVEL(true, false),
    COBBLESTONE(true, false),
    OAK_PLANKS(true, false),
    OAK_LOG(true, false),
    GLASS(true, false),
    IRON_BLOCK(true, false),
    BEDROCK(true, false),
    TNT(true, false),
    WATER(false, true),
    LAVA(false, true);

    private final boolean solid;
    private final boolean liquid;

    Material(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
    public boolean isSolid() { return solid; }
    public boolean isLiquid() { return liquid; }
}
