// Stand-in for the game's BlockTags: only the tags this project reads. Not shipped.
package net.minecraft.tags;

public final class BlockTags {
    public static final TagKey FIRE = new TagKey("fire");

    private BlockTags() {
    }
}
