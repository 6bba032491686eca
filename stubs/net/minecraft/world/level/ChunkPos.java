// Stand-in for the game's ChunkPos: a chunk's x and z, packed into one long key. Not shipped.
package net.minecraft.world.level;

public final class ChunkPos {
    /**
     * Private here; the game's ChunkPos has public x and z fields.
     */
    private final int x;
    private final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long asLong(int x, int z) {
        // x in the low 32 bits, z in the high 32 bits, so negative coordinates do not collide.
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long toLong() {
        return asLong(x, z);
    }
}
