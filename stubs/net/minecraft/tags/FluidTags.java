// Stand-in for the game's FluidTags: only the tags this project reads. Not shipped.
package net.minecraft.tags;

public final class FluidTags {
    public static final TagKey WATER = new TagKey("water");
    public static final TagKey LAVA = new TagKey("lava");

    private FluidTags() {
    }
}
