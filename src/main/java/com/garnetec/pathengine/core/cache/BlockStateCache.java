/*
 * Takes a one-time copy of block states around an origin and answers later lookups from that copy
 * without reading the level again. capture visits each chunk overlapping the horizontal square,
 * skips chunks that are not loaded, and stores one ChunkBlockSnapshot per chunk keyed by its
 * packed coordinates, all over the same clamped Y range. getBlockState returns null outside
 * captured chunks or that Y range, and isKnown tests exactly that.
 */
package com.garnetec.pathengine.core.cache;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class BlockStateCache {
    private final Map<Long, ChunkBlockSnapshot> snapshots;

    private BlockStateCache(Map<Long, ChunkBlockSnapshot> snapshots) {
        this.snapshots = snapshots;
    }

    public static BlockStateCache capture(
            ServerLevel level,
            BlockPos origin,
            int horizontalRadius,
            int verticalRadius
    ) {
        Map<Long, ChunkBlockSnapshot> snapshots = new HashMap<>();
        // The Y range is clamped to the build limits; the max build height is exclusive, hence the
        // minus one. For example origin y 70 with radius 10 gives 60 to 80, a span of 21.
        int minY = Math.max(level.getMinBuildHeight(), origin.getY() - verticalRadius);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, origin.getY() + verticalRadius);
        int ySpan = maxY - minY + 1;
        // When the clamp leaves no Y levels the cache holds no chunks, so every lookup is unknown.
        if (ySpan <= 0) return new BlockStateCache(snapshots);

        // Shifting right by 4 floors division by 16, also for negatives: x -1 lands in chunk -1
        // and x 15 in chunk 0. Whole chunks are copied, so the covered area is usually wider than
        // the radius.
        int minChunkX = (origin.getX() - horizontalRadius) >> 4;
        int maxChunkX = (origin.getX() + horizontalRadius) >> 4;
        int minChunkZ = (origin.getZ() - horizontalRadius) >> 4;
        int maxChunkZ = (origin.getZ() + horizontalRadius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Only already-loaded chunks are captured; unloaded ones stay unknown
                if (!level.hasChunk(cx, cz)) continue;

                LevelChunk chunk = level.getChunk(cx, cz);
                ChunkPos chunkPos = new ChunkPos(cx, cz);
                ChunkBlockSnapshot.Builder builder = ChunkBlockSnapshot.builder(chunkPos, minY, ySpan);

                int baseX = cx << 4;
                int baseZ = cz << 4;
                // One mutable cursor is reused for every read, so no BlockPos is allocated per
                // block.
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

                for (int y = minY; y <= maxY; y++) {
                    for (int lx = 0; lx < 16; lx++) {
                        for (int lz = 0; lz < 16; lz++) {
                            cursor.set(baseX + lx, y, baseZ + lz);
                            builder.set(cursor.getX(), cursor.getY(), cursor.getZ(), chunk.getBlockState(cursor));
                        }
                    }
                }

                // Keyed with ChunkPos packing, which matches the ChunkPos.asLong call in
                // getBlockState.
                snapshots.put(chunkPos.toLong(), builder.build());
            }
        }

        return new BlockStateCache(snapshots);
    }

    @Nullable
    public BlockState getBlockState(BlockPos pos) {
        // Packs the chunk coordinates the same way capture stored them, so the keys line up.
        ChunkBlockSnapshot snapshot = snapshots.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        if (snapshot == null) return null;
        return snapshot.getBlockState(pos);
    }

    public boolean isKnown(BlockPos pos) {
        return getBlockState(pos) != null;
    }
}
