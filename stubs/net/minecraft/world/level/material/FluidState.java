// Stand-in for the game's FluidState: no fluid, or a fluid that carries one tag. Not shipped.
package net.minecraft.world.level.material;

import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    @Nullable
    private final TagKey tag;

    public FluidState(@Nullable TagKey tag) {
        this.tag = tag;
    }

    public boolean isEmpty() {
        return tag == null;
    }

    public boolean is(TagKey tag) {
        return tag.equals(this.tag);
    }
}
