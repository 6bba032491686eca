// Stand-in for the game's Block: a kind of block with one default state. Not shipped.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a single state, while a block in the game can have many.
 */
public final class Block {
    private final BlockState defaultState;

    Block(BlockState defaultState) {
        this.defaultState = defaultState;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
