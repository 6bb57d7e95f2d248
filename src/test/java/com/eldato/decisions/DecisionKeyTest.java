package com.eldato.decisions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DecisionKeyTest {

    private static DecisionKey key(int x, int z, int regionChunks) {
        return DecisionKey.of("world", x, z, regionChunks, "structure", "v1");
    }

    @Test
    void blocksOfOneRegionShareAKeyAndNegativeCoordinatesFloor() {
        // 4 chunks = 64 blocks per region on each axis.
        assertEquals(key(0, 0, 4), key(63, 63, 4));
        assertEquals(key(64, 0, 4), key(127, 63, 4));
        assertNotEquals(key(63, 0, 4), key(64, 0, 4));
        assertNotEquals(key(0, 63, 4), key(0, 64, 4));
        assertEquals(1, key(100, 0, 4).regionX());

        // -1 .. -64 form region -1 rather than sharing region 0 with 0 .. 63.
        assertNotEquals(key(0, 0, 4), key(-1, -1, 4));
        assertEquals(key(-1, -1, 4), key(-64, -64, 4));
        assertNotEquals(key(-64, 0, 4), key(-65, 0, 4));
        assertEquals(-1, key(-1, 0, 4).regionX());
        assertEquals(-2, key(0, -65, 4).regionZ());
    }

    @Test
    void regionWidthIsTheChunkCountRoundedDownToAPowerOfTwo() {
        // 32 chunks, the size StructureBatchTask uses, give 512-block regions.
        assertEquals(key(0, 0, 32), key(511, 511, 32));
        assertNotEquals(key(511, 0, 32), key(512, 0, 32));
        // 6 chunks act as 4, so 64 starts a new region rather than 96.
        assertEquals(key(64, 0, 4), key(64, 0, 6));
        assertNotEquals(key(63, 0, 6), key(64, 0, 6));
    }
}
