/*
 * Wraps one ServerLevel that the tests write through chained fill and set calls. Every plan takes
 * a fresh cache, so terrain changed after one plan shows in the next. nodeAt and last read the
 * resulting path.
 */
package com.garnetec.pathengine.core;

import com.garnetec.pathengine.core.cache.BlockStateCache;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Lays blocks in a stand-in level for the tests. Most tests start from {@link #strip}: a stone
 * floor one block wide, so the only way forward is along x.
 */
final class Terrain {
    static final BlockPos START = new BlockPos(0, 64, 0);

    private final ServerLevel level = new ServerLevel(-64, 320);

    /** A stone floor at y 63 along z 0, from x 0 to {@code toX}. */
    static Terrain strip(int toX) {
        return new Terrain().fill(0, 63, 0, toX, 63, 0, Blocks.STONE);
    }

    /** A {@link #strip} between bedrock walls up to y 67, so no way leads beside it. */
    static Terrain walled(int toX) {
        // Bedrock at z -1 and z 1 from y 64 to 67, four cells above the floor.
        return strip(toX).fill(0, 64, -1, toX, 67, -1, Blocks.BEDROCK)
                .fill(0, 64, 1, toX, 67, 1, Blocks.BEDROCK);
    }

    /**
     * Bounds are inclusive and must run from low to high; a reversed range writes nothing.
     */
    Terrain fill(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
        }
        return this;
    }

    Terrain set(int x, int y, int z, Block block) {
        return fill(x, y, z, x, y, z, block);
    }

    /** Captures the terrain around {@link #START} as a mod does before it submits a job. */
    BlockStateCache cache() {
        // The reach is 32 across and 16 up and down from y 64, so y 48 to 80. That holds every
        // floor and goal the tests use, from y 50 to 70.
        return BlockStateCache.capture(level, START, 32, 16);
    }

    /** Plans from {@link #START} with a large budget; digging sets both breaking and placing. */
    CompanionPath plan(BlockPos goal, boolean hasJunkBlock, boolean allowDigging) {
        return new CompanionPathJob(cache(), START, goal, 10_000, hasJunkBlock, true, allowDigging).call();
    }

    CompanionPath plan(BlockPos goal, boolean hasJunkBlock, boolean allowBreaking, boolean allowPlacing) {
        return new CompanionPathJob(cache(), START, goal, 10_000, hasJunkBlock, true,
                allowBreaking, allowPlacing, 0.0).call();
    }

    static CompanionPathNode nodeAt(CompanionPath path, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Returns the first node at the cell; the failure message lists the whole path.
        return path.nodes().stream().filter(n -> n.pos().equals(pos)).findFirst()
                .orElseThrow(() -> new AssertionError("no node at " + pos + " in " + path.nodes()));
    }

    static BlockPos last(CompanionPath path) {
        // Throws on an empty path, since the index -1 is out of range.
        return path.nodes().get(path.nodes().size() - 1).pos();
    }
}
