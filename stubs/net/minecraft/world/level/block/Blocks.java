// Stand-in for the game's Blocks: the blocks that the path engine, its tests and its example use,
// with the game's motion, destroy speed, fluid and tag values. Not shipped.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = block("air", false, 0.0F, FluidState.EMPTY, null);
    public static final Block STONE = block("stone", true, 1.5F, FluidState.EMPTY, null);
    public static final Block BEDROCK = block("bedrock", true, -1.0F, FluidState.EMPTY, null);
    public static final Block SHORT_GRASS = block("short_grass", false, 0.0F, FluidState.EMPTY, null);
    public static final Block FIRE = block("fire", false, 0.0F, FluidState.EMPTY, BlockTags.FIRE);
    public static final Block WATER =
            block("water", false, 100.0F, new FluidState(FluidTags.WATER), null);
    public static final Block LAVA =
            block("lava", false, 100.0F, new FluidState(FluidTags.LAVA), null);

    private Blocks() {
    }

    /**
     * Each state gets at most one tag, while a block in the game can be in many tags.
     */
    private static Block block(String name, boolean blocksMotion, float destroySpeed,
                               FluidState fluidState, @Nullable TagKey tag) {
        return new Block(new BlockState(name, blocksMotion, destroySpeed, fluidState, tag));
    }
}
