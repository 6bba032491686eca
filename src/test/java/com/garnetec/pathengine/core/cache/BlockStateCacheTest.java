/*
 * Checks what a capture holds: stored states for cells of loaded chunks within range, and null for
 * chunks the level never loaded or for heights outside the vertical reach.
 */
package com.garnetec.pathengine.core.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class BlockStateCacheTest {
    @Test
    void capturesLoadedChunksAndLeavesTheRestUnknown() {
        ServerLevel level = new ServerLevel(-64, 320);
        BlockState stone = Blocks.STONE.defaultBlockState();
        // These land in chunks (-1, -1) and (0, 0), by x >> 4 and z >> 4, and only those two count
        // as loaded.
        level.setBlockAndUpdate(new BlockPos(-1, 63, -1), stone);
        level.setBlockAndUpdate(new BlockPos(5, 63, 5), stone);

        BlockStateCache cache = BlockStateCache.capture(level, new BlockPos(0, 64, 0), 8, 4);

        assertEquals(stone, cache.getBlockState(new BlockPos(-1, 63, -1)));
        assertEquals(stone, cache.getBlockState(new BlockPos(5, 63, 5)));
        // -16 >> 4 is -1, so this unset cell lies in the loaded chunk (-1, -1) and reads as air.
        assertEquals(Blocks.AIR.defaultBlockState(), cache.getBlockState(new BlockPos(-16, 60, -16)));
        // Chunk (-1, 0) lies within the radius but was never loaded.
        assertNull(cache.getBlockState(new BlockPos(-5, 63, 5)));
        assertFalse(cache.isKnown(new BlockPos(-5, 63, 5)));
        // y 69 lies above the captured range of 60 to 68.
        assertFalse(cache.isKnown(new BlockPos(5, 69, 5)));
        assertTrue(cache.isKnown(new BlockPos(5, 68, 5)));
    }

    @Test
    void snapshotRejectsAStatesArrayOfTheWrongSize() {
        // The array has 16 * 16 = 256 entries, which the constructor rejects for these other
        // arguments.
        assertThrows(IllegalArgumentException.class,
                () -> new ChunkBlockSnapshot(new ChunkPos(0, 0), 0, 2, new BlockState[16 * 16]));
    }
}
