/*
 * Static predicates that classify a single BlockState for movement, plus the raw destroy speed.
 * Each looks only at the state itself, with no neighbours or level involved.
 */
package com.garnetec.pathengine.core;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

final class TerrainQuery {
    private TerrainQuery() {
    }

    static boolean isPassable(BlockState state) {
        // All three must hold: no motion blocking, no fluid, and not fire; so water and lava cells
        // count as not passable even where nothing solid is there.
        return !state.blocksMotion() && state.getFluidState().isEmpty() && !state.is(BlockTags.FIRE);
    }

    static boolean isSolidFloor(BlockState state) {
        return state.blocksMotion();
    }

    static boolean isLava(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA);
    }

    static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    static boolean isSwimmable(BlockState state) {
        // Water that does not block motion; a waterlogged solid block is water but not swimmable.
        return isWater(state) && !state.blocksMotion();
    }

    static boolean isBreakable(BlockState state) {
        // Air and any state holding fluid, including waterlogged solids, are never breakable.
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        // A negative destroy speed marks unbreakable blocks such as bedrock
        return state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) >= 0.0F;
    }

    static float destroySpeed(BlockState state) {
        // Read against an empty getter at the origin, so the value takes no account of the block's
        // real position or surroundings.
        return state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }
}
