/*
 * Identifies a decision by world, region cell, kind and tag; record equality lets it serve as a
 * map key.
 */
package com.eldato.decisions;

public record DecisionKey(
        String world,
        int regionX,
        int regionZ,
        String kind,
        String tag
) {

    // Block-to-chunk coordinate shift
    private static final int CHUNK_SHIFT = 4;

    // Maps block coordinates onto a grid of regions regionChunks chunks wide
    public static DecisionKey of(
            String world,
            int x,
            int z,
            int regionChunks,
            String kind,
            String tag
    ) {
        // Shifting by 4 plus floorLog2 divides by 16 times regionChunks and rounds toward negative
        // infinity: regionChunks 8 gives shift 7, so x=300 maps to 2 and x=-1 maps to -1, while 12
        // acts like 8.
        final int bx = x >> (CHUNK_SHIFT + floorLog2(regionChunks));
        final int bz = z >> (CHUNK_SHIFT + floorLog2(regionChunks));
        return new DecisionKey(world, bx, bz, kind, tag);
    }

    private static int floorLog2(final int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }
}
