package com.eldato.scheduler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/**
 * StructureData - loads structure JSON files from disk ("structures_dynamic").
 * 
 * When no files have been loaded yet, creation generates a 10x10x10 cube of
 * randomly chosen stone or air blocks.
 */
public class StructureData {

    private final int[][] positions;
    private final Material[] materials;

    /**
     * This is the same directory the StructureBatchTask poller watches. Each class keeps its own
     * timestamps and caches.
     */
    private static final File STRUCTURE_DIR = new File("structures_dynamic");
    private static final Gson GSON = new Gson();
    private static final Map<File, Long> lastModifiedTimes = new ConcurrentHashMap<>();
    private static final Map<File, StructureData> loadedData = new ConcurrentHashMap<>();
    private static volatile StructureData merged = null;

    public StructureData() {
        if (!STRUCTURE_DIR.exists()) STRUCTURE_DIR.mkdirs();
        // If merged exists, reuse it; otherwise generate random.
        StructureData current = merged;
        if (current != null) {
            // The arrays are shared with the merged data, not copied.
            this.positions = current.getPositions();
            this.materials = current.getMaterials();
        } else {
            // Generate random until hot-reload provides files
            StructureData gen = generateRandom();
            this.positions = gen.getPositions();
            this.materials = gen.getMaterials();
        }
    }

    public StructureData(int[][] positions, Material[] materials) {
        this.positions = positions;
        this.materials = materials;
    }

    static {
        // Class loading starts the poller, so the first use of the class begins watching the
        // directory.
        startHotRefresh();
    }

    /**
     * Generate a 10x10x10 cube where each block is randomly stone or air.
     */
    public static StructureData generateRandom() {
        // 10 × 10 × 10 gives 1,000 positions with coordinates 0 to 9 on each axis, about half of
        // them stone.
        int x = 10, y = 10, z = 10;
        List<int[]> posList = new ArrayList<>();
        List<Material> matList = new ArrayList<>();

        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                for (int k = 0; k < z; k++) {
                    posList.add(new int[]{i, j, k});
                    matList.add(Math.random() < 0.5 ? Material.STONE : Material.AIR);
                }
            }
        }

        return new StructureData(posList.toArray(new int[0][]), matList.toArray(new Material[0]));
    }

    /** Delete all files in the dynamic folder and clear the cached data */
    public static void clearCache() {
        // After this, the next no-arg instance gets a random cube until a new file loads.
        if (!STRUCTURE_DIR.exists()) return;
        File[] files = STRUCTURE_DIR.listFiles();
        if (files != null) for (File f : files) f.delete();
        loadedData.clear();
        lastModifiedTimes.clear();
        merged = null;
    }

    private static void startHotRefresh() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    if (!STRUCTURE_DIR.exists()) STRUCTURE_DIR.mkdirs();
                    File[] files = STRUCTURE_DIR.listFiles((d, n) -> n.endsWith(".json"));
                    if (files != null) {
                        boolean changed = false;
                        for (File f : files) {
                            long lm = f.lastModified();
                            Long prev = lastModifiedTimes.get(f);
                            // A new or changed timestamp triggers a reload. A file that yields
                            // null is not recorded and is retried every 3 s.
                            if (prev == null || prev != lm) {
                                StructureData data = loadFile(f);
                                if (data != null) {
                                    loadedData.put(f, data);
                                    lastModifiedTimes.put(f, lm);
                                    changed = true;
                                }
                            }
                        }
                        // A file gone from the folder drops its data, and is loaded afresh if it
                        // comes back.
                        changed |= loadedData.keySet().retainAll(List.of(files));
                        lastModifiedTimes.keySet().retainAll(List.of(files));
                        if (changed) mergeData();
                    }
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    // An interrupt ends the poller for good, and nothing here restarts it.
                    return;
                }
            }
        }, "StructureData-HotRefresh");
        // Daemon, so it never holds the JVM open.
        t.setDaemon(true);
        t.start();
    }

    private static StructureData loadFile(File file) {
        try (FileReader reader = new FileReader(file)) {
            Type type = new TypeToken<List<BlockEntry>>() {}.getType();
            List<BlockEntry> blocks = GSON.fromJson(reader, type);
            // An empty or null list counts as no data for this file.
            if (blocks == null || blocks.isEmpty()) return null;
            int[][] pos = new int[blocks.size()][3];
            Material[] mats = new Material[blocks.size()];
            for (int i = 0; i < blocks.size(); i++) {
                BlockEntry bp = blocks.get(i);
                pos[i] = new int[]{bp.a, bp.b, bp.c};
                try {
                    // Unknown or missing material names become STONE, so one bad entry never
                    // discards the file.
                    mats[i] = Material.valueOf(bp.d);
                } catch (IllegalArgumentException | NullPointerException e) {
                    mats[i] = Material.STONE;
                }
            }
            return new StructureData(pos, mats);
        } catch (IOException | RuntimeException e) {
            // Malformed JSON throws a parse error, or yields a null entry (a stray comma), and
            // fails the load like a read error.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Concatenates in map iteration order. Duplicate coordinates across files are kept, and
     * position arrays are shared.
     */
    private static void mergeData() {
        List<int[]> posList = new ArrayList<>();
        List<Material> matList = new ArrayList<>();
        for (StructureData sd : loadedData.values()) {
            for (int i = 0; i < sd.positions.length; i++) {
                posList.add(sd.positions[i]);
                matList.add(sd.materials[i]);
            }
        }
        // With no blocks, merged stays null, so new instances fall back to a random cube.
        if (posList.isEmpty()) {
            merged = null;
        } else {
            merged = new StructureData(posList.toArray(new int[posList.size()][]), matList.toArray(new Material[matList.size()]));
        }
    }

    public int[][] getPositions() { return positions; }
    public Material[] getMaterials() { return materials; }

    /** JSON entry; the field names are the keys read from the files (a, b, c = coordinates, d = material name). */
    private static class BlockEntry {
        int a, b, c;
        String d;
    }
}
