// Stand-in host for a Bukkit/Paper server: a world of generated in-memory chunks.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * A world 128 blocks high. Chunks are generated on first load from a hash of the seed and
 * position: bedrock at y=0, stone up to a surface at 60..70, water up to sea level in low
 * columns and scattered cave air below the surface.
 */
public final class StandInWorld implements World {
    static final int HEIGHT = 128;
    static final int SEA_LEVEL = 62;
    private static final Material[] MATERIALS = Material.values();

    private final String name;
    private final UUID uid;
    private final long seed;
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name) {
        this.name = name;
        // The UID here is fixed by the name, whereas Bukkit gives a new world a random UID kept
        // with its files.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.seed = uid.getMostSignificantBits();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), k -> generate(x, z));
    }

    /**
     * Chunks are never unloaded here, so every chunk ever generated counts as loaded, unlike a
     * Bukkit server.
     */
    @Override
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        if (y < 0 || y >= HEIGHT) return new BlockAt(null, x, y, z);
        return new BlockAt((StandInChunk) getChunkAt(x >> 4, z >> 4), x, y, z);
    }

    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    void addEntity(StandInEntity e) { entities.add(e); }
    void removeEntity(StandInEntity e) { entities.remove(e); }
    List<StandInEntity> entities() { return entities; }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count) {
        // Only prints a line to standard output, whereas Bukkit's spawnParticle sends the
        // particles to players in the world.
        System.out.println("[" + name + "] particle " + particle + " at " + x + "," + y + "," + z + " count=" + count);
    }

    /** Sets every non-bedrock block within radius power to air when breakBlocks; fire is not modelled. */
    @Override
    public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        // Unlike a Bukkit explosion, this clears a plain sphere, ignores every block's blast
        // resistance except that bedrock is kept, and harms no entities.
        int broke = 0;
        if (breakBlocks) {
            int r = (int) Math.ceil(power);
            int cx = (int) Math.floor(x), cy = (int) Math.floor(y), cz = (int) Math.floor(z);
            for (int bx = cx - r; bx <= cx + r; bx++) {
                for (int by = Math.max(0, cy - r); by <= Math.min(HEIGHT - 1, cy + r); by++) {
                    for (int bz = cz - r; bz <= cz + r; bz++) {
                        double dx = bx + 0.5 - x, dy = by + 0.5 - y, dz = bz + 0.5 - z;
                        if (dx * dx + dy * dy + dz * dz > power * power) continue;
                        Block b = getBlockAt(bx, by, bz);
                        Material m = b.getType();
                        if (m == Material.BEDROCK || m.isAir()) continue;
                        b.setType(Material.AIR);
                        broke++;
                    }
                }
            }
        }
        System.out.println("[" + name + "] explosion at " + x + "," + y + "," + z + " power=" + power + " broke=" + broke);
        // Always true here, whereas Bukkit returns false when the explosion is cancelled.
        return true;
    }

    /** The generated surface height (top stone block) of a column, 60..70. */
    public int surfaceHeight(int x, int z) {
        // Heights at every 8th column, blended bilinearly in between.
        int gx = Math.floorDiv(x, 8), gz = Math.floorDiv(z, 8);
        double fx = Math.floorMod(x, 8) / 8.0, fz = Math.floorMod(z, 8) / 8.0;
        double a = corner(gx, gz), b = corner(gx + 1, gz), c = corner(gx, gz + 1), d = corner(gx + 1, gz + 1);
        double near = a + (b - a) * fx, far = c + (d - c) * fx;
        return (int) Math.round(near + (far - near) * fz);
    }

    private int corner(int gx, int gz) { return 60 + (int) Math.floorMod(hash(seed, gx, gz), 11L); }

    private static long hash(long seed, int x, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }

    private StandInChunk generate(int cx, int cz) {
        StandInChunk chunk = new StandInChunk(cx, cz);
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int wx = cx * 16 + lx, wz = cz * 16 + lz;
                int top = surfaceHeight(wx, wz);
                for (int y = 0; y < HEIGHT; y++) {
                    Material m;
                    if (y == 0) m = Material.BEDROCK;
                    else if (y <= top) m = y >= 5 && y <= top - 4 && Math.floorMod(hash(seed + y, wx, wz), 40L) == 0 ? Material.CAVE_AIR : Material.STONE;
                    else if (y <= SEA_LEVEL) m = Material.WATER;
                    else break;
                    chunk.data[index(lx, y, lz)] = (byte) m.ordinal();
                }
            }
        }
        return chunk;
    }

    private static int index(int lx, int y, int lz) { return (y * 16 + lz) * 16 + lx; }

    /** A 16x16x128 column of blocks held as Material ordinals. */
    private final class StandInChunk implements Chunk {
        private final int x;
        private final int z;
        private final byte[] data = new byte[16 * 16 * HEIGHT];

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandInWorld.this; }

        synchronized Material get(int lx, int y, int lz) { return MATERIALS[data[index(lx, y, lz)]]; }
        synchronized void set(int lx, int y, int lz, Material m) { data[index(lx, y, lz)] = (byte) m.ordinal(); }
    }

    /** A block position; outside the height range (no chunk) it reads AIR and ignores setType. */
    private final class BlockAt implements Block {
        private final StandInChunk chunk;
        private final int x;
        private final int y;
        private final int z;

        BlockAt(StandInChunk chunk, int x, int y, int z) {
            this.chunk = chunk;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override public World getWorld() { return StandInWorld.this; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }
        @Override public Material getType() { return chunk == null ? Material.AIR : chunk.get(x & 15, y, z & 15); }
        @Override public void setType(Material type) { setType(type, true); }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            // applyPhysics is ignored, so no neighbour updates run, unlike Bukkit when it is true.
            if (chunk != null) chunk.set(x & 15, y, z & 15, type);
        }
    }
}
