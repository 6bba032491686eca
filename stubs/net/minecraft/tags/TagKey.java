// Stand-in for the game's tag keys: a named tag that block and fluid states carry. Not shipped.
package net.minecraft.tags;

public record TagKey(String name) {
}
