/*
 * Holds an immutable sequence of path nodes plus a flag saying whether the goal was reached.
 * Instances come only from the factories: of copies the caller's list, and empty returns one
 * shared instance with no nodes.
 */
package com.garnetec.pathengine.core;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class CompanionPath {
    private static final CompanionPath EMPTY = new CompanionPath(List.of(), false);

    private final List<CompanionPathNode> nodes;
    private final boolean reachedGoal;

    private CompanionPath(List<CompanionPathNode> nodes, boolean reachedGoal) {
        this.nodes = nodes;
        this.reachedGoal = reachedGoal;
    }

    public static CompanionPath of(List<CompanionPathNode> nodes, boolean reachedGoal) {
        // List.copyOf gives an unmodifiable copy and rejects null elements, so later edits to the
        // caller's list do not show here; the nodes themselves are shared and stay mutable.
        return new CompanionPath(List.copyOf(nodes), reachedGoal);
    }

    public static CompanionPath empty() {
        return EMPTY;
    }

    public List<CompanionPathNode> nodes() {
        return nodes;
    }

    public List<BlockPos> positions() {
        // Built anew on each call, in node order, as an unmodifiable list.
        return nodes.stream().map(CompanionPathNode::pos).toList();
    }

    public boolean reachedGoal() {
        return reachedGoal;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }
}
