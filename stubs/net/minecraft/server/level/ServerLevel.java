// Stand-in for the game's ServerLevel: a build height range and the chunks that blocks were set
// in, which count as loaded. Not shipped.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerLevel {
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerLevel(int minBuildHeight, int maxBuildHeight) {
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
    }

    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    /** Exclusive: the highest block lies one below. */
    public int getMaxBuildHeight() {
        return maxBuildHeight;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        // Always true, with no height check, unlike the game, which returns false for a position
        // outside the build height.
        return true;
    }
}
