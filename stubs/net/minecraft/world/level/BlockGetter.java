// Stand-in for the game's BlockGetter: a view of blocks by position. Not shipped.
package net.minecraft.world.level;

/**
 * Declares nothing, unlike the game's BlockGetter, which reads block states by position.
 */
public interface BlockGetter {
}
