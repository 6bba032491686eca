/*
 * Stores one chunk's block states over a fixed run of Y levels in a flat array that Builder fills
 * and getBlockState reads by world position. Both use the same index formula, so a state written
 * at world coordinates reads back at the same coordinates. Positions outside the Y range read as
 * null.
 */
package com.garnetec.pathengine.core.cache;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ChunkBlockSnapshot {
    private final ChunkPos chunkPos;
    private final int minY;
    private final int ySpan;
    private final BlockState[] states;

    ChunkBlockSnapshot(ChunkPos chunkPos, int minY, int ySpan, BlockState[] states) {
        // Keeps the layout consistent: the array must hold exactly one 16x16 layer per Y level,
        // for example 5376 entries for a ySpan of 21.
        if (states.length != 16 * 16 * ySpan) {
            throw new IllegalArgumentException("states array size mismatch for ySpan=" + ySpan);
        }
        this.chunkPos = chunkPos;
        this.minY = minY;
        this.ySpan = ySpan;
        this.states = states;
    }

    public static Builder builder(ChunkPos chunkPos, int minY, int ySpan) {
        return new Builder(chunkPos, minY, ySpan);
    }

    public ChunkPos chunkPos() {
        return chunkPos;
    }

    public BlockState getBlockState(BlockPos pos) {
        int localY = pos.getY() - minY;
        // Y below minY or at minY plus ySpan or above returns null rather than throwing; X and Z
        // are not checked against chunkPos, so any position reads the slot with the same low four
        // bits.
        if (localY < 0 || localY >= ySpan) return null;
        // Masking with 15 maps negatives into 0 to 15 as well; x -1 becomes 15.
        int localX = pos.getX() & 15;
        int localZ = pos.getZ() & 15;
        return states[index(localX, localY, localZ)];
    }

    // Layout: x fastest, then z, then y (one 16x16 layer per y level)
    private int index(int localX, int localY, int localZ) {
        // For local (1, 2, 3) this gives 1 + 3*16 + 2*256 = 561.
        return localX + localZ * 16 + localY * 16 * 16;
    }

    public static final class Builder {
        private final ChunkPos chunkPos;
        private final int minY;
        private final int ySpan;
        private final BlockState[] states;

        private Builder(ChunkPos chunkPos, int minY, int ySpan) {
            this.chunkPos = chunkPos;
            this.minY = minY;
            this.ySpan = ySpan;
            // Slots never passed to set stay null and read back as null.
            this.states = new BlockState[16 * 16 * ySpan];
        }

        public void set(int worldX, int worldY, int worldZ, BlockState state) {
            int localX = worldX & 15;
            int localZ = worldZ & 15;
            int localY = worldY - minY;
            // Same formula as index, with no bounds check; a worldY outside the span always gives
            // an index outside the array and throws.
            states[localX + localZ * 16 + localY * 16 * 16] = state;
        }

        public ChunkBlockSnapshot build() {
            // Hands over the builder's own array without copying, so a set call after build
            // changes the built snapshot.
            return new ChunkBlockSnapshot(chunkPos, minY, ySpan, states);
        }
    }
}
