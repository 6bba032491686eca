/*
 * Represents one search node keyed by block position, carrying a movement type, up to two optional
 * action targets and search bookkeeping: a parent link, g and h costs, and open and closed flags.
 * Everything but the position can change through setters. Equality and hashing use only the
 * position, so nodes at the same block with different types or costs count as one node in sets and
 * maps.
 */
package com.garnetec.pathengine.core;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

public final class CompanionPathNode {
    private final BlockPos pos;
    private NodeType type;
    @Nullable
    private BlockPos actionTarget;
    @Nullable
    private BlockPos secondaryActionTarget;
    @Nullable
    private CompanionPathNode parent;

    /**
     * g and h start at 0.0, and open and closed start false, until a search sets them.
     */
    private double g;
    private double h;
    private boolean open;
    private boolean closed;

    public enum NodeType {
        WALK,
        JUMP_GAP,
        PILLAR_UP,
        BREAK_THROUGH,
        DESCEND_STAIRCASE,
        BRIDGE,
        DESCEND_SHAFT,
        SWIM
    }

    public CompanionPathNode(BlockPos pos, NodeType type) {
        this(pos, type, null, null);
    }

    public CompanionPathNode(BlockPos pos, NodeType type, @Nullable BlockPos actionTarget) {
        this(pos, type, actionTarget, null);
    }

    /**
     * The shorter constructors delegate here, passing null for each target they omit.
     */
    public CompanionPathNode(BlockPos pos, NodeType type, @Nullable BlockPos actionTarget, @Nullable BlockPos secondaryActionTarget) {
        this.pos = pos;
        this.type = type;
        this.actionTarget = actionTarget;
        this.secondaryActionTarget = secondaryActionTarget;
    }

    public BlockPos pos() {
        return pos;
    }

    public NodeType type() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    @Nullable
    public BlockPos actionTarget() {
        return actionTarget;
    }

    public void setActionTarget(@Nullable BlockPos actionTarget) {
        this.actionTarget = actionTarget;
    }

    @Nullable
    public BlockPos secondaryActionTarget() {
        return secondaryActionTarget;
    }

    public void setSecondaryActionTarget(@Nullable BlockPos secondaryActionTarget) {
        this.secondaryActionTarget = secondaryActionTarget;
    }

    @Nullable
    public CompanionPathNode parent() {
        return parent;
    }

    public void setParent(@Nullable CompanionPathNode parent) {
        this.parent = parent;
    }

    public double g() {
        return g;
    }

    public void setG(double g) {
        this.g = g;
    }

    public double h() {
        return h;
    }

    public void setH(double h) {
        this.h = h;
    }

    /**
     * Recomputed on every call, so a setG or setH changes f at once; for example g 3.0 and h 4.5
     * give 7.5.
     */
    public double f() {
        return g + h;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public double distanceTo(CompanionPathNode other) {
        // Euclidean distance between the two block positions: positions (0,0,0) and (3,4,0) give
        // distSqr 25 and so 5.0.
        return Math.sqrt(pos.distSqr(other.pos));
    }

    @Override
    public boolean equals(Object obj) {
        // Only pos is compared; because type, targets, costs and flags are left out, changing them
        // never changes equality or the hash of a node already stored in a set or map.
        return obj instanceof CompanionPathNode other && other.pos.equals(pos);
    }

    @Override
    public int hashCode() {
        return pos.hashCode();
    }

    @Override
    public String toString() {
        // Includes the current f so logged nodes show their cost.
        return "CompanionPathNode{pos=" + pos + ", type=" + type + ", f=" + f() + "}";
    }
}
