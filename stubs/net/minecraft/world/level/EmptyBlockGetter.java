// Stand-in for the game's EmptyBlockGetter: a view that holds no blocks. Not shipped.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
