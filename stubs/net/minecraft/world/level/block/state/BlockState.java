// Stand-in for the game's BlockState: the few properties the path engine reads. Not shipped.
package net.minecraft.world.level.block.state;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final String name;
    private final boolean blocksMotion;
    private final float destroySpeed;
    private final FluidState fluidState;
    @Nullable
    private final TagKey tag;

    public BlockState(String name, boolean blocksMotion, float destroySpeed,
                      FluidState fluidState, @Nullable TagKey tag) {
        this.name = name;
        this.blocksMotion = blocksMotion;
        this.destroySpeed = destroySpeed;
        this.fluidState = fluidState;
        this.tag = tag;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    public boolean is(TagKey tag) {
        // Matches only the one tag given at construction; a state in the game is in every tag of
        // its block.
        return tag.equals(this.tag);
    }

    public boolean isAir() {
        return name.equals("air");
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        // A negative speed marks a block that cannot be broken.
        return destroySpeed;
    }
}
