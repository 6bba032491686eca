/*
 * Runs a bounded A* search over cached block states for a companion moving from a start position
 * to a goal, and returns the best route as typed steps: walk, break-through, bridge, gap jump,
 * staircase or shaft descent, pillar, or swim. call() polls the cheapest open node and rebuilds
 * plannedOverlay from that node's branch. It then runs the goal test and asks neighborsOf for
 * candidate moves, which stepCost prices. Every terrain read goes through stateAt, which sees
 * plannedOverlay, so the overlay must be rebuilt before the goal test and neighbor generation for
 * each expanded node. When the budget runs out or the open set empties, the search returns a
 * partial path to the expanded node nearest the goal.
 */
package com.garnetec.pathengine.core;

import com.garnetec.pathengine.core.cache.BlockStateCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Synchronous A* solver for {@link CompanionPathNode}s over a {@link BlockStateCache}. An
 * expansion budget bounds the search, and thread interruption aborts it with an empty path.
 */
public final class CompanionPathJob implements Callable<CompanionPath> {

    /**
     * The four horizontal directions, fixed once. neighborsOf walks this array to offer
     * same-level, staircase and swim moves for each side.
     */
    private static final Direction[] HORIZONTAL_DIRECTIONS =
            Direction.Plane.HORIZONTAL.stream().toArray(Direction[]::new);

    /**
     * Gap widths tried by tryJumpGap are 1 through this value, so the landing cell is 2 or 3
     * blocks out from the start.
     */
    private static final int MAX_GAP_WIDTH = 2;

    /**
     * Added to both staircase and shaft descents.
     */
    private static final double DESCEND_PENALTY = 0.5;
    /**
     * Flat extra cost for a break-through step, before the hardness-scaled part is added.
     */
    private static final double BREAK_BASE_PENALTY = 2.0;
    /**
     * Cost per unit of destroy speed added to a {@link CompanionPathNode.NodeType#BREAK_THROUGH break-through}
     * step on top of {@link #BREAK_BASE_PENALTY}, so harder blocks cost more to dig through. Negative
     * destroy speeds count as zero, and the result is clamped to {@link #BREAK_HARDNESS_PENALTY_CAP}.
     */
    private static final double BREAK_HARDNESS_WEIGHT = 0.1;
    /**
     * With a weight of 0.1 the cap is reached at a destroy speed of 25; anything harder costs no
     * more.
     */
    private static final double BREAK_HARDNESS_PENALTY_CAP = 2.5;
    /**
     * Extra cost for a bridge step, which places a block under the destination cell.
     */
    private static final double BRIDGE_PENALTY = 2.5;
    /**
     * Extra cost for a gap jump, on top of the distance to the landing cell.
     */
    private static final double JUMP_PENALTY = 4.0;
    /**
     * A pillar step costs exactly this, with no distance term, so climbing one block by pillaring
     * costs 6 in total.
     */
    private static final double PILLAR_FIXED_COST = 6.0;
    /**
     * Charged only when a shaft step breaks a block and lands more than one level above the goal,
     * which discourages digging straight down far from the goal height.
     */
    private static final double SHAFT_DIG_PENALTY = 6.0;

    /**
     * Flat cost added when a level horizontal step turns away from the direction of the step that
     * led to the current node, so straight runs beat equally long zigzags.
     */
    private static final double DIRECTION_CHANGE_PENALTY = 0.15;

    /**
     * Multiplier on the distance of a swim step, making swimming slightly costlier than walking.
     */
    private static final double SWIM_HORIZONTAL_MULTIPLIER = 1.3;

    /**
     * Flat extra cost for a swim step that only changes Y.
     */
    private static final double SWIM_VERTICAL_PENALTY = 0.1;

    /**
     * Longest drop {@link #trySwim} will take to enter water below the destination cell.
     */
    private static final int SWIM_ENTRY_MAX_DROP = 3;

    /**
     * Falls up to this many blocks are treated as safe.
     */
    private static final int SAFE_FREEFALL_DISTANCE = 3;

    /**
     * Hard cap on how far {@link #predictFreefallDepth} will scan before giving up.
     */
    private static final int FREEFALL_LOOKAHEAD_LIMIT = 32;

    /**
     * Applied via {@link #unsafeFreefallPenalty} to a shaft descent whose predicted fall is deeper
     * than {@link #SAFE_FREEFALL_DISTANCE}.
     */
    private static final double UNSAFE_FREEFALL_PENALTY = 12.0;

    /**
     * Goal reach radius that also switches on mining-approach mode, which accepts a walkable cell
     * orthogonally beside the goal one level above or below it.
     */
    public static final double ADJACENT_ORTHOGONAL_REACH_RADIUS = 1.05;

    /**
     * isSafeDropLanding checks the cells from one to this many blocks under a shaft node's feet.
     */
    private static final int SAFE_DROP_SCAN = 3;

    /**
     * Snapshot of terrain; read only through stateAt so planned edits can override it.
     */
    private final BlockStateCache cache;
    private final BlockPos start;
    private final BlockPos goal;
    /**
     * Counts nodes actually closed; polls that hit an already closed node do not use the budget.
     */
    private final int maxExpansions;
    /**
     * Needed for any move that places a block (bridge, pillar, or a staircase over an air tread).
     */
    private final boolean hasJunkBlock;
    private final boolean hasAdequateTool;
    private final boolean allowBreaking;
    private final boolean allowPlacing;
    /**
     * A radius of 0 gives 0 here, which disables the reach test so only the exact goal cell ends
     * the search as reached.
     */
    private final double goalReachRadiusSq;
    /**
     * Set only by the constructor; enables the diagonal above/below acceptance in
     * isWithinGoalReach.
     */
    private final boolean miningApproach;
    // Blocks that the node being expanded and the nodes before it on its branch plan to break or
    // place, so terrain reads reflect them instead of the snapshot.
    private final Map<BlockPos, BlockState> plannedOverlay = new HashMap<>();

    /**
     * One digging flag grants both breaking and placing, and the reach radius is 0, so only
     * standing exactly on the goal counts as arriving.
     */
    public CompanionPathJob(BlockStateCache cache,
                            BlockPos start,
                            BlockPos goal,
                            int maxExpansions,
                            boolean hasJunkBlock,
                            boolean hasAdequateTool,
                            boolean allowDigging) {
        this(cache, start, goal, maxExpansions, hasJunkBlock, hasAdequateTool,
                allowDigging, allowDigging, 0.0);
    }

    /**
     * Same as the digging-only form, but with an explicit reach radius.
     */
    public CompanionPathJob(BlockStateCache cache,
                            BlockPos start,
                            BlockPos goal,
                            int maxExpansions,
                            boolean hasJunkBlock,
                            boolean hasAdequateTool,
                            boolean allowDigging,
                            double goalReachRadius) {
        this(cache, start, goal, maxExpansions, hasJunkBlock, hasAdequateTool,
                allowDigging, allowDigging, goalReachRadius);
    }

    /**
     * Primary constructor that the others delegate to.
     */
    public CompanionPathJob(BlockStateCache cache,
                            BlockPos start,
                            BlockPos goal,
                            int maxExpansions,
                            boolean hasJunkBlock,
                            boolean hasAdequateTool,
                            boolean allowBreaking,
                            boolean allowPlacing,
                            double goalReachRadius) {
        this.cache = cache;
        // immutable() copies a mutable position, so later edits by the caller cannot move the
        // start or goal during the search.
        this.start = start.immutable();
        this.goal = goal.immutable();
        this.maxExpansions = maxExpansions;
        this.hasJunkBlock = hasJunkBlock;
        this.hasAdequateTool = hasAdequateTool;
        this.allowBreaking = allowBreaking;
        this.allowPlacing = allowPlacing;
        // Example: a radius of 1.05 gives 1.1025, so an orthogonal neighbour (distSqr 1) is within
        // reach but a diagonal (distSqr 2) is not.
        this.goalReachRadiusSq = goalReachRadius * goalReachRadius;
        // A reach radius equal to ADJACENT_ORTHOGONAL_REACH_RADIUS selects mining-approach mode
        this.miningApproach = Math.abs(goalReachRadius - ADJACENT_ORTHOGONAL_REACH_RADIUS) < 1.0e-6;
    }

    /**
     * Runs the search on the calling thread. The result is a goal path, a partial path flagged as
     * not reaching the goal, or an empty path on interruption or when nothing was expanded.
     */
    @Override
    public CompanionPath call() {
        // Exactly one node object per position. A candidate that reaches an existing position
        // updates that node instead of creating a duplicate.
        final Map<BlockPos, CompanionPathNode> nodes = new HashMap<>();
        // Ordered by f = g + h. Changing a node's g does not reorder the queue, which is why
        // improved nodes are removed and re-added below.
        final PriorityQueue<CompanionPathNode> open =
                new PriorityQueue<>(Comparator.comparingDouble(CompanionPathNode::f));

        // The start node carries no action target, so applyPlannedOverlay records nothing for it.
        CompanionPathNode startNode = new CompanionPathNode(start, CompanionPathNode.NodeType.WALK);
        startNode.setG(0.0);
        startNode.setH(heuristic(start));
        startNode.setOpen(true);
        nodes.put(start, startNode);
        open.add(startNode);

        int expansions = 0;
        // Stops when the open set is empty or maxExpansions nodes have been closed. A budget of 0
        // or less never enters the loop and falls through to the empty result below.
        while (!open.isEmpty() && expansions < maxExpansions) {
            // check for interruption only every 64 expansions
            if ((expansions & 63) == 0 && Thread.interrupted()) {
                // Thread.interrupted() also clears the flag. While expansions stays at a multiple
                // of 64 through skipped closed polls, the check repeats on each poll.
                return CompanionPath.empty();
            }

            CompanionPathNode current = open.poll();
            // A node that is already closed is skipped without counting against the budget.
            if (current.isClosed()) {
                continue;
            }
            current.setOpen(false);
            current.setClosed(true);
            // Counts only real expansions, so the every-64 interrupt check and the budget both
            // track closed nodes.
            expansions++;

            // Make the planned terrain edits of this node's own branch, oldest first, visible to
            // the goal test and every neighbor read below. Other branches' edits are not seen.
            plannedOverlay.clear();
            // Collected newest to oldest by following parents back to the start, so each expansion
            // costs time proportional to the branch depth.
            List<CompanionPathNode> branch = new ArrayList<>();
            for (CompanionPathNode step = current; step != null; step = step.parent()) {
                branch.add(step);
            }
            // Oldest first, so when two steps on the branch edit the same position, the later
            // step's state wins in the overlay.
            Collections.reverse(branch);
            branch.forEach(this::applyPlannedOverlay);

            // Runs after the overlay is rebuilt, so the mining-approach walkability check sees
            // blocks this branch already plans to break or place.
            if (current.pos().equals(goal) || isWithinGoalReach(current.pos())) {
                return buildPath(current, true);
            }

            for (CompanionPathNode candidate : neighborsOf(current)) {
                BlockPos neighborPos = candidate.pos();
                // stepCost reads current's parent for the turn penalty and the overlay for
                // hardness, so it must run while this node's overlay is active.
                double tentativeG = current.g() + stepCost(current, candidate);
                CompanionPathNode neighbor = nodes.get(neighborPos);
                if (neighbor == null) {
                    // The canonical node takes the candidate's position and move. The candidate
                    // object itself is discarded after this loop pass.
                    neighbor = new CompanionPathNode(neighborPos,
                            candidate.type(), candidate.actionTarget());
                    // Infinite g makes any finite tentative cost an improvement on the first
                    // visit.
                    neighbor.setG(Double.POSITIVE_INFINITY);
                    nodes.put(neighborPos, neighbor);
                }

                // A closed node is never reopened; a cheaper route found later does not change its
                // parent or move type.
                if (neighbor.isClosed()) {
                    continue;
                }
                // On equal cost the first route found is kept.
                if (tentativeG >= neighbor.g()) {
                    continue;
                }
                if (neighbor.isOpen()) {
                    // Removed before g changes, because the queue orders entries only when they
                    // are added.
                    open.remove(neighbor);
                }
                neighbor.setParent(current);

                // The node's move type and targets are overwritten to describe the step from its
                // new parent. The secondary target may become null here if the new move breaks
                // only one block.
                neighbor.setType(candidate.type());
                neighbor.setActionTarget(candidate.actionTarget());
                neighbor.setSecondaryActionTarget(candidate.secondaryActionTarget());

                neighbor.setG(tentativeG);
                neighbor.setH(heuristic(neighborPos));
                neighbor.setOpen(true);
                open.add(neighbor);
            }
        }

        // The start node is closed by the first expansion, so this finds a node whenever at least
        // one expansion ran. It picks the closed node with the smallest straight-line distance to
        // the goal.
        CompanionPathNode closest = nodes.values().stream()
                .filter(CompanionPathNode::isClosed)
                .min(Comparator.comparingDouble(n -> heuristic(n.pos())))
                .orElse(null);
        if (closest == null) {
            return CompanionPath.empty();
        }
        // The partial path is flagged as not reaching the goal.
        return buildPath(closest, false);
    }

    /**
     * Records the block edits {@code node} commits to in {@link #plannedOverlay}: blocks it breaks
     * become air, blocks it places become stone.
     */
    private void applyPlannedOverlay(CompanionPathNode node) {
        // For break moves the target becomes air. For PILLAR_UP the target is the cell the
        // companion stood on, and for BRIDGE it is the support under the destination; both become
        // stone.
        BlockPos target = node.actionTarget();
        if (target != null) {
            switch (node.type()) {
                case BREAK_THROUGH, DESCEND_STAIRCASE, DESCEND_SHAFT ->
                        plannedOverlay.put(target, Blocks.AIR.defaultBlockState());
                case PILLAR_UP, BRIDGE ->
                        plannedOverlay.put(target, Blocks.STONE.defaultBlockState());
                default -> {
                }
            }
        }

        // Every secondary target becomes air: the second block of a two-block break or staircase,
        // or the headroom block cleared by a pillar.
        BlockPos secondary = node.secondaryActionTarget();
        if (secondary != null) {
            plannedOverlay.put(secondary, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Follows parent links from the given node back to the start, then reverses them so the path
     * begins at the start.
     */
    private CompanionPath buildPath(CompanionPathNode goalNode, boolean reachedGoal) {
        List<CompanionPathNode> path = new ArrayList<>();
        CompanionPathNode cursor = goalNode;
        while (cursor != null) {
            path.add(cursor);
            cursor = cursor.parent();
        }
        Collections.reverse(path);
        return CompanionPath.of(path, reachedGoal);
    }

    private double heuristic(BlockPos pos) {
        // Straight-line distance in blocks; for example, an offset of (3, 4, 0) from the goal
        // gives 5.
        return Math.sqrt(pos.distSqr(goal));
    }

    /**
     * True when {@code pos} lies within the reach radius of the goal. In mining-approach mode a
     * walkable cell orthogonally beside the goal, one level above or below it, also counts; from
     * above, the block over the goal must be passable as well.
     */
    private boolean isWithinGoalReach(BlockPos pos) {
        // With a radius of 0 only the exact goal position in call() can end the search as reached.
        if (goalReachRadiusSq <= 0.0) {
            return false;
        }
        if (pos.distSqr(goal) <= goalReachRadiusSq) {
            return true;
        }
        if (!miningApproach) {
            return false;
        }
        // Example: with the goal at (0,64,0), position (1,65,0) gives dx 1, dy 1, dz 0 and passes.
        // (1,65,1) fails, and its distSqr of 3 is also outside a 1.1025 radius, so only this
        // branch can accept such cells.
        int dx = pos.getX() - goal.getX();
        int dy = pos.getY() - goal.getY();
        int dz = pos.getZ() - goal.getZ();
        if (Math.abs(dy) != 1 || Math.abs(dx) + Math.abs(dz) != 1) {
            return false;
        }
        if (!isWalkable(pos)) {
            return false;
        }
        if (dy == 1) {
            BlockState overGoal = stateAt(goal.above());
            if (overGoal == null || !TerrainQuery.isPassable(overGoal)) {
                return false;
            }
        }
        return true;
    }

    // The goal block itself is never planned to be broken
    private boolean isProtectedGoal(BlockPos pos) {
        // Checked by every move that breaks a block, so a route may end beside the goal but never
        // plans to remove it.
        return pos.equals(goal);
    }

    /**
     * Cost of the move from current into candidate: a distance term plus a penalty for the move
     * type, plus a small turn penalty. Example: a break-through of distance 1 into a block with
     * destroy speed 3 costs 1 + 2.0 + 0.3 = 3.3 before any turn penalty.
     */
    private double stepCost(CompanionPathNode current, CompanionPathNode candidate) {
        double distance = current.distanceTo(candidate);
        double base = switch (candidate.type()) {
            case WALK -> distance;
            case BREAK_THROUGH -> distance + BREAK_BASE_PENALTY
                    + breakHardnessPenalty(candidate.actionTarget());
            case BRIDGE -> distance + BRIDGE_PENALTY;
            case JUMP_GAP -> distance + JUMP_PENALTY;
            case DESCEND_STAIRCASE -> distance + DESCEND_PENALTY;
            // Example with the goal at y 64: a digging shaft step landing at y 66 adds 6 because
            // 66 - 64 = 2 > 1, while one landing at y 65 does not. A shaft step through an already
            // passable cell has no action target and never pays it.
            case DESCEND_SHAFT -> distance
                    + DESCEND_PENALTY
                    + unsafeFreefallPenalty(candidate.pos())
                    + (candidate.actionTarget() != null && candidate.pos().getY() - goal.getY() > 1 ? SHAFT_DIG_PENALTY : 0.0);
            // The distance term is dropped; a pillar step always costs this fixed amount before
            // the turn penalty.
            case PILLAR_UP -> PILLAR_FIXED_COST;
            // Swim steps scale the distance and add a small surcharge when the step stays in the
            // same column, that is, swimming straight up or down.
            case SWIM -> distance * SWIM_HORIZONTAL_MULTIPLIER
                    + (isVerticalMove(current.pos(), candidate.pos()) ? SWIM_VERTICAL_PENALTY : 0.0);
        };
        // Added to every move type, but directionChangePenalty is nonzero only for level-to-level
        // turns.
        return base + directionChangePenalty(current, candidate);
    }

    private static boolean isVerticalMove(BlockPos from, BlockPos to) {
        // Same X and Z means the only change is vertical.
        return from.getX() == to.getX() && from.getZ() == to.getZ();
    }

    /**
     * Returns {@link #UNSAFE_FREEFALL_PENALTY} when the {@link #predictFreefallDepth freefall} depth
     * from {@code landingCandidate} exceeds {@link #SAFE_FREEFALL_DISTANCE}, otherwise 0.
     */
    private double unsafeFreefallPenalty(BlockPos landingCandidate) {
        // Example: if the cells from the landing down to y 65 are open and y 64 is solid floor,
        // the depth is more than 3 and the full 12 is added.
        int depth = predictFreefallDepth(landingCandidate);
        return depth > SAFE_FREEFALL_DISTANCE ? UNSAFE_FREEFALL_PENALTY : 0.0;
    }

    private int predictFreefallDepth(BlockPos pos) {
        // Counts consecutive non-floor cells downward, starting with the given cell itself. The
        // scan stops at solid floor, at an unknown cell or at the lookahead limit; an unknown cell
        // therefore ends the fall early and yields a shallow depth.
        int depth = 0;

        BlockPos cursor = pos;
        while (depth < FREEFALL_LOOKAHEAD_LIMIT) {
            // The overlay holds only the current node's branch. A shaft candidate that breaks its
            // own cell is therefore read in its unbroken state here.
            BlockState state = stateAt(cursor);

            if (state == null || TerrainQuery.isSolidFloor(state)) {
                break;
            }
            depth++;
            cursor = cursor.below();
        }
        return depth;
    }

    /**
     * Small penalty, never a disqualification, for a level horizontal step that changes the
     * direction of the level step leading into {@code current}. Steps that change Y, and steps
     * from a node without a parent or without horizontal movement into it, return 0.
     */
    private double directionChangePenalty(CompanionPathNode current, CompanionPathNode candidate) {
        // The incoming direction is the step from parent to current, and the outgoing direction is
        // the step from current to candidate.
        CompanionPathNode parent = current.parent();
        if (parent == null) {
            return 0.0;
        }
        BlockPos currentPos = current.pos();
        BlockPos parentPos = parent.pos();
        BlockPos candidatePos = candidate.pos();

        int inX = currentPos.getX() - parentPos.getX();
        int inY = currentPos.getY() - parentPos.getY();
        int inZ = currentPos.getZ() - parentPos.getZ();
        int outX = candidatePos.getX() - currentPos.getX();
        int outY = candidatePos.getY() - currentPos.getY();
        int outZ = candidatePos.getZ() - currentPos.getZ();

        // Any vertical part in either step means no penalty, so stair steps, drops and swims up or
        // down are never charged.
        if (inY != 0 || outY != 0) {
            return 0.0;
        }
        if (inX == 0 && inZ == 0) {
            return 0.0;
        }
        // Example: parent (0,64,0), current (1,64,0) and candidate (2,64,1) give an incoming step
        // of (1,0) and an outgoing step of (1,1), so 0.15 is charged; continuing to (2,64,0) costs
        // nothing extra.
        boolean sameDirection = (inX == outX) && (inZ == outZ);
        return sameDirection ? 0.0 : DIRECTION_CHANGE_PENALTY;
    }

    /**
     * Soft per-step cost for a {@link CompanionPathNode.NodeType#BREAK_THROUGH break-through},
     * scaled by how hard the block being broken is to destroy — see {@link #BREAK_HARDNESS_WEIGHT}.
     * Returns 0 when there is no {@code target} or its state is unknown.
     */
    private double breakHardnessPenalty(@Nullable BlockPos target) {
        if (target == null) {
            return 0.0;
        }
        // The read goes through stateAt, so a target that the current node's branch already plans
        // to break is read as air.
        BlockState state = stateAt(target);
        if (state == null) {
            return 0.0;
        }
        // Example: a destroy speed of 3.0 adds 0.3, a speed of 50 would be 5.0 but is capped at
        // 2.5, and a negative speed adds 0.
        float hardness = TerrainQuery.destroySpeed(state);
        double penalty = Math.max(0f, hardness) * BREAK_HARDNESS_WEIGHT;
        return Math.min(penalty, BREAK_HARDNESS_PENALTY_CAP);
    }

    /**
     * Builds every move from the current node. For each side it offers at most one same-level
     * move, plus a staircase and a swim. Then it adds four guarded diagonals, a pillar, a shaft
     * and vertical swims.
     */
    private List<CompanionPathNode> neighborsOf(CompanionPathNode current) {
        BlockPos from = current.pos();
        List<CompanionPathNode> result = new ArrayList<>(12);

        // Several generators can yield the same position, such as a walk down and a staircase. In
        // call() the nodes map keeps whichever reaches that position more cheaply, together with
        // its move type.
        for (Direction dir : HORIZONTAL_DIRECTIONS) {
            CompanionPathNode sameLevel = firstHorizontalCandidate(from, dir);
            if (sameLevel != null) {
                result.add(sameLevel);
            }
            CompanionPathNode staircase = tryDescendStaircase(from, dir);
            if (staircase != null) {
                result.add(staircase);
            }
            CompanionPathNode swim = trySwim(from, dir);
            if (swim != null) {
                result.add(swim);
            }
        }
        boolean canStandNorth = isWalkable(from.relative(Direction.NORTH));
        boolean canStandSouth = isWalkable(from.relative(Direction.SOUTH));
        boolean canStandEast = isWalkable(from.relative(Direction.EAST));
        boolean canStandWest = isWalkable(from.relative(Direction.WEST));
        // A diagonal step is only offered when both orthogonal cells beside it are walkable,
        // so the path never cuts across a block corner
        addDiagonalWalk(result, from, Direction.EAST, canStandEast, Direction.NORTH, canStandNorth);
        addDiagonalWalk(result, from, Direction.EAST, canStandEast, Direction.SOUTH, canStandSouth);
        addDiagonalWalk(result, from, Direction.WEST, canStandWest, Direction.NORTH, canStandNorth);
        addDiagonalWalk(result, from, Direction.WEST, canStandWest, Direction.SOUTH, canStandSouth);

        CompanionPathNode pillarUp = tryPillarUp(from);
        if (pillarUp != null) {
            result.add(pillarUp);
        }
        CompanionPathNode shaft = tryDescendShaft(from);
        if (shaft != null) {
            result.add(shaft);
        }
        CompanionPathNode swimUp = trySwimUp(current);
        if (swimUp != null) {
            result.add(swimUp);
        }
        CompanionPathNode swimDown = trySwimDown(current);
        if (swimDown != null) {
            result.add(swimDown);
        }
        return result;
    }

    /**
     * Tries move types cheapest first and returns the first that applies. For example, a
     * break-through is never offered on a side where a plain walk works, and a bridge only where
     * breaking does not apply.
     */
    @Nullable
    private CompanionPathNode firstHorizontalCandidate(BlockPos from, Direction dir) {
        CompanionPathNode walk = tryWalk(from, dir);
        if (walk != null) {
            return walk;
        }
        CompanionPathNode breakThrough = tryBreakThrough(from, dir);
        if (breakThrough != null) {
            return breakThrough;
        }
        CompanionPathNode bridge = tryBridge(from, dir);
        if (bridge != null) {
            return bridge;
        }
        return tryJumpGap(from, dir);
    }

    @Nullable
    private CompanionPathNode tryWalk(BlockPos from, Direction dir) {
        // base is the cell in front at the current feet level; firstWalkableStep looks one above
        // it, at it, and one below it.
        BlockPos base = from.relative(dir);
        BlockPos step = firstWalkableStep(base);
        if (step == null) {
            return null;
        }
        // A step up raises the head into the cell two above the current feet, so that cell must be
        // passable.
        if (step.getY() > from.getY()) {
            BlockState headClearance = stateAt(from.above(2));
            if (headClearance == null || !TerrainQuery.isPassable(headClearance)) {
                return null;
            }
        }
        // On a step down the body passes through the front cell at head height. If it is blocked
        // but may be broken, the move becomes a staircase descent that breaks only that block.
        if (step.getY() < from.getY()) {
            BlockPos headFront = base.above();
            BlockState headFrontState = stateAt(headFront);

            if (headFrontState == null) {
                return null;
            }
            if (!TerrainQuery.isPassable(headFrontState)) {
                if (allowBreaking
                        && !isProtectedGoal(headFront)
                        && TerrainQuery.isBreakable(headFrontState)
                        && !isNonFireWithAdjacentFire(headFront)) {
                    // Carries a single break target and no secondary, unlike tryDescendStaircase,
                    // which can break two.
                    return new CompanionPathNode(step, CompanionPathNode.NodeType.DESCEND_STAIRCASE,
                            headFront);
                }

                return null;
            }
        }
        return new CompanionPathNode(step, CompanionPathNode.NodeType.WALK);
    }

    @Nullable
    private BlockPos firstWalkableStep(BlockPos base) {
        // Checks dy = 1, then 0, then -1, and returns the first cell that is walkable.
        for (int dy = 1; dy >= -1; dy--) {
            BlockPos candidate = base.above(dy);
            if (isWalkable(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private void addDiagonalWalk(List<CompanionPathNode> out,
                                 BlockPos from,
                                 Direction primary,
                                 boolean primarySideWalkable,
                                 Direction secondary,
                                 boolean secondarySideWalkable) {
        if (!primarySideWalkable || !secondarySideWalkable) {
            return;
        }
        // Diagonal moves stay at the same level; there is no diagonal step up or down.
        BlockPos dest = from.relative(primary).relative(secondary);
        if (isWalkable(dest)) {
            out.add(new CompanionPathNode(dest, CompanionPathNode.NodeType.WALK));
        }
    }

    @Nullable
    private CompanionPathNode tryBreakThrough(BlockPos from, Direction dir) {
        // Opens a head-and-feet-high passage into the front cell, which must already have solid
        // floor beneath it.
        if (!allowBreaking) {
            return null;
        }

        BlockPos feetFront = from.relative(dir);
        BlockPos headFront = feetFront.above();
        BlockPos landingFloor = feetFront.below();

        BlockState feetState = stateAt(feetFront);
        BlockState headState = stateAt(headFront);
        BlockState floorState = stateAt(landingFloor);

        if (feetState == null || headState == null || floorState == null) {
            return null;
        }
        if (!TerrainQuery.isSolidFloor(floorState)) {
            return null;
        }

        // The head block is the primary target when it can be broken, and the feet block then
        // becomes secondary. Example: stone at both heights gives target = head and secondary =
        // feet; stone only at the feet gives target = feet. A non-breakable block at either height
        // must already be passable.
        BlockPos target = null;
        BlockPos secondaryTarget = null;
        if (!isProtectedGoal(headFront) && TerrainQuery.isBreakable(headState)) {
            target = headFront;
        } else if (!TerrainQuery.isPassable(headState)) {
            return null;
        }

        if (!isProtectedGoal(feetFront) && TerrainQuery.isBreakable(feetState)) {
            if (target == null) {
                target = feetFront;
            } else {
                secondaryTarget = feetFront;
            }
        } else if (!TerrainQuery.isPassable(feetState)) {
            return null;
        }
        // Nothing to break means the cell is already open, and walking handles it.
        if (target == null) {
            return null;
        }

        // Each block scheduled for breaking is vetoed if it sits beside fire.
        if (isNonFireWithAdjacentFire(target)
                || (secondaryTarget != null && isNonFireWithAdjacentFire(secondaryTarget))) {
            return null;
        }
        return new CompanionPathNode(feetFront, CompanionPathNode.NodeType.BREAK_THROUGH,
                target, secondaryTarget);
    }

    @Nullable
    private CompanionPathNode tryBridge(BlockPos from, Direction dir) {
        // Places a block at the support cell under the front cell so the companion can step
        // across. Both body cells must be plain air.
        if (!hasJunkBlock || !allowPlacing) {
            return null;
        }
        BlockPos feetFront = from.relative(dir);
        BlockPos headFront = feetFront.above();
        BlockPos support = feetFront.below();

        BlockState feetState = stateAt(feetFront);
        BlockState headState = stateAt(headFront);
        BlockState supportState = stateAt(support);
        if (feetState == null || headState == null || supportState == null) {
            return null;
        }
        if (!feetState.isAir() || !headState.isAir()) {
            return null;
        }
        // If the support is already solid floor, there is nothing to place.
        if (TerrainQuery.isSolidFloor(supportState)) {
            return null;
        }
        if (TerrainQuery.isLava(supportState) || TerrainQuery.isLava(feetState)) {
            return null;
        }
        if (TerrainQuery.isWater(supportState)) {
            return null;
        }

        // Only known water directly below the support vetoes the bridge; an unknown cell there
        // does not.
        BlockState belowSupportState = stateAt(support.below());
        if (belowSupportState != null && TerrainQuery.isWater(belowSupportState)) {
            return null;
        }
        return new CompanionPathNode(feetFront, CompanionPathNode.NodeType.BRIDGE, support);
    }

    /**
     * The front cell must be open with no floor under it. The companion then tries to land 2, then
     * 3, blocks out.
     */
    @Nullable
    private CompanionPathNode tryJumpGap(BlockPos from, Direction dir) {
        BlockPos front = from.relative(dir);
        BlockState frontState = stateAt(front);
        BlockState frontFloorState = stateAt(front.below());
        if (frontState == null || frontFloorState == null) {
            return null;
        }
        if (!TerrainQuery.isPassable(frontState) || TerrainQuery.isSolidFloor(frontFloorState)) {
            return null;
        }
        // Each landing checked must be passable. A failed first landing therefore also stops the
        // wider jump, so every cell crossed is known to be passable.
        for (int distance = 1; distance <= MAX_GAP_WIDTH; distance++) {
            BlockPos landing = from.relative(dir, distance + 1);
            BlockPos landingAbove = landing.above();
            BlockPos landingBelow = landing.below();

            BlockState landingState = stateAt(landing);
            BlockState landingAboveState = stateAt(landingAbove);
            BlockState landingBelowState = stateAt(landingBelow);
            if (landingState == null || landingAboveState == null || landingBelowState == null) {
                return null;
            }

            if (!TerrainQuery.isPassable(landingState)) {
                return null;
            }

            if (TerrainQuery.isLava(landingBelowState) || TerrainQuery.isLava(landingState)) {
                return null;
            }

            // Returns the nearest landing that has solid floor and headroom; the farther landing
            // is tried only when the nearer one lacks them.
            if (TerrainQuery.isSolidFloor(landingBelowState)
                    && TerrainQuery.isPassable(landingAboveState)) {
                return new CompanionPathNode(landing, CompanionPathNode.NodeType.JUMP_GAP);
            }
        }
        return null;
    }

    @Nullable
    private CompanionPathNode tryDescendStaircase(BlockPos from, Direction dir) {
        // Moves one block forward and one block down. It breaks the front cell at current feet
        // level and/or the cell below it, which becomes the new feet.
        if (!allowBreaking) {
            return null;
        }

        BlockPos clearance = from.relative(dir);
        BlockPos newFeet = clearance.below();
        BlockPos treadSupport = newFeet.below();
        BlockPos headClearance = clearance.above();
        BlockState clearanceState = stateAt(clearance);
        BlockState newFeetState = stateAt(newFeet);
        BlockState treadSupportState = stateAt(treadSupport);
        BlockState headClearanceState = stateAt(headClearance);

        if (clearanceState == null || newFeetState == null
                || treadSupportState == null || headClearanceState == null) {
            return null;
        }
        if (TerrainQuery.isLava(treadSupportState) || TerrainQuery.isLava(newFeetState)) {
            return null;
        }

        // The front cell at head height is never broken by this move and must already be open.
        if (!TerrainQuery.isPassable(headClearanceState)) {
            return null;
        }
        // Air under newFeet is accepted when a junk block is carried and placing is allowed.
        boolean footingReady = TerrainQuery.isSolidFloor(treadSupportState)
                || (treadSupportState.isAir() && hasJunkBlock && allowPlacing);
        if (!footingReady) {
            return null;
        }

        // clearance is the primary target and newFeet the secondary when both can be broken.
        // Example: air in clearance and dirt in newFeet gives target = newFeet. A cell that cannot
        // be broken must be plain air, and both cells being air yields no staircase.
        BlockPos target = null;
        BlockPos secondaryTarget = null;
        if (!isProtectedGoal(clearance) && TerrainQuery.isBreakable(clearanceState)) {
            target = clearance;
        } else if (!clearanceState.isAir()) {
            return null;
        }

        if (!isProtectedGoal(newFeet) && TerrainQuery.isBreakable(newFeetState)) {
            if (target == null) {
                target = newFeet;
            } else {
                secondaryTarget = newFeet;
            }
        } else if (!newFeetState.isAir()) {
            return null;
        }

        if (target == null) {
            return null;
        }
        if (isNonFireWithAdjacentFire(target)
                || (secondaryTarget != null && isNonFireWithAdjacentFire(secondaryTarget))) {
            return null;
        }
        return new CompanionPathNode(newFeet, CompanionPathNode.NodeType.DESCEND_STAIRCASE,
                target, secondaryTarget);
    }

    @Nullable
    private CompanionPathNode tryDescendShaft(BlockPos from) {
        // Moves straight down one block, either through an open cell or by breaking the block
        // underfoot.
        BlockPos below = from.below();
        BlockState belowState = stateAt(below);

        if (belowState == null) {
            return null;
        }
        if (TerrainQuery.isLava(belowState)) {
            return null;
        }
        // The landing is judged from the cell below the new feet, so a drop is offered only if
        // something safe lies within a few blocks.
        if (!isSafeDropLanding(below)) {
            return null;
        }

        // An already open cell needs no action target, so it never pays the shaft dig penalty.
        if (TerrainQuery.isPassable(belowState)) {
            return new CompanionPathNode(below, CompanionPathNode.NodeType.DESCEND_SHAFT);
        }
        if (!allowBreaking
                || isProtectedGoal(below)
                || !TerrainQuery.isBreakable(belowState)) {
            return null;
        }
        if (isNonFireWithAdjacentFire(below)) {
            return null;
        }
        // The break target is the new feet cell itself.
        return new CompanionPathNode(below, CompanionPathNode.NodeType.DESCEND_SHAFT, below);
    }

    // A drop is safe when solid floor or swimmable water lies within SAFE_DROP_SCAN blocks
    // below, with no unknown or lava block before it
    private boolean isSafeDropLanding(BlockPos nodeFeet) {
        // Starts one below nodeFeet, so the cell the node stands in is not tested. Example: feet
        // at y 69 checks y 68, 67 and 66.
        for (int d = 1; d <= SAFE_DROP_SCAN; d++) {
            BlockState state = stateAt(nodeFeet.below(d));
            if (state == null || TerrainQuery.isLava(state)) {
                return false;
            }
            if (TerrainQuery.isSolidFloor(state) || TerrainQuery.isSwimmable(state)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private CompanionPathNode trySwim(BlockPos from, Direction dir) {
        // Either moves into swimmable water in the adjacent cell, or steps off into open air and
        // drops into water a few blocks below.
        BlockPos dest = from.relative(dir);
        BlockPos destHead = dest.above();
        BlockState feetState = stateAt(dest);
        BlockState headState = stateAt(destHead);

        if (feetState == null || headState == null) {
            return null;
        }
        if (TerrainQuery.isLava(feetState) || TerrainQuery.isLava(headState)) {
            return null;
        }

        // The head cell may be water or air, so swimming at the surface is allowed.
        boolean headClear = TerrainQuery.isSwimmable(headState) || headState.isAir();
        if (TerrainQuery.isSwimmable(feetState)) {
            if (!headClear) {
                return null;
            }
            return new CompanionPathNode(dest, CompanionPathNode.NodeType.SWIM);
        }

        if (!TerrainQuery.isPassable(feetState) || !headClear) {
            return null;
        }
        // Example: dest at y 70 is air, y 69 is air and y 68 is water, which gives a SWIM node at
        // y 68. An unknown, lava or blocked cell on the way down ends the search.
        for (int drop = 1; drop <= SWIM_ENTRY_MAX_DROP; drop++) {
            BlockPos below = dest.below(drop);
            BlockState belowState = stateAt(below);
            if (belowState == null || TerrainQuery.isLava(belowState)) {
                return null;
            }

            if (TerrainQuery.isSwimmable(belowState)) {
                return new CompanionPathNode(below, CompanionPathNode.NodeType.SWIM);
            }

            if (!TerrainQuery.isPassable(belowState)) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private CompanionPathNode trySwimUp(CompanionPathNode current) {
        // Rising is allowed only from a node that is still in water.
        if (!inSwimContext(current)) {
            return null;
        }

        BlockPos up = current.pos().above();
        BlockState upState = stateAt(up);
        if (upState == null || TerrainQuery.isLava(upState)) {
            return null;
        }
        // Rising into air lets a swimmer surface. The resulting SWIM node is in air, so
        // inSwimContext stops any further rise from it.
        if (TerrainQuery.isSwimmable(upState) || upState.isAir()) {
            return new CompanionPathNode(up, CompanionPathNode.NodeType.SWIM);
        }

        return null;
    }

    @Nullable
    private CompanionPathNode trySwimDown(CompanionPathNode current) {
        // Diving is allowed from water, or from an air cell directly above swimmable water.
        if (!inSwimContext(current) && !isHoveringOverWater(current)) {
            return null;
        }

        BlockPos down = current.pos().below();
        BlockState downState = stateAt(down);
        if (downState == null || TerrainQuery.isLava(downState)) {
            return null;
        }
        // The move goes only into swimmable cells; a solid or air cell below yields nothing.
        if (TerrainQuery.isSwimmable(downState)) {
            return new CompanionPathNode(down, CompanionPathNode.NodeType.SWIM);
        }
        return null;
    }

    // True when the node's own cell is air directly above swimmable water, so trySwimDown can
    // still dive from a node that has no swim context of its own
    private boolean isHoveringOverWater(CompanionPathNode current) {
        // The node's own cell must be known and plain air.
        BlockState state = stateAt(current.pos());
        if (state == null || !state.isAir()) {
            return false;
        }
        BlockState below = stateAt(current.pos().below());
        return below != null && TerrainQuery.isSwimmable(below);
    }

    private boolean inSwimContext(CompanionPathNode current) {
        // An unknown cell counts as still in water for a SWIM node, but not for any other node
        // type.
        BlockState state = stateAt(current.pos());
        if (current.type() == CompanionPathNode.NodeType.SWIM) {
            // A swim node that surfaced into air has left the water, so it swims no higher.
            return state == null || !state.isAir();
        }
        // A non-swim node counts only when its own cell reads as water.
        return state != null && TerrainQuery.isWater(state);
    }

    @Nullable
    private CompanionPathNode tryPillarUp(BlockPos from) {
        // Places a block in the current feet cell and rises one block onto it, breaking at most
        // one block overhead for headroom.
        if (!hasJunkBlock || !allowPlacing) {
            return null;
        }
        // Refused when standing in known water; an unknown feet cell does not prevent pillaring.
        BlockState fromState = stateAt(from);
        if (fromState != null && TerrainQuery.isWater(fromState)) {
            return null;
        }
        BlockPos above1 = from.above();
        BlockPos above2 = above1.above();
        BlockState above1State = stateAt(above1);
        BlockState above2State = stateAt(above2);
        if (above1State == null || above2State == null) {
            return null;
        }
        // Only one overhead block is chosen: the cell directly above if it is blocked, otherwise
        // the one two above. Example: above1 air and above2 stone breaks above2.
        BlockPos overheadBreakTarget = null;
        if (!TerrainQuery.isPassable(above1State)) {
            if (isProtectedGoal(above1) || !TerrainQuery.isBreakable(above1State)) {
                return null;
            }
            overheadBreakTarget = above1;
        } else if (!TerrainQuery.isPassable(above2State)) {
            if (isProtectedGoal(above2) || !TerrainQuery.isBreakable(above2State)) {
                return null;
            }
            overheadBreakTarget = above2;
        }
        if (overheadBreakTarget != null && isNonFireWithAdjacentFire(overheadBreakTarget)) {
            return null;
        }
        // clearing headroom needs permission to break blocks
        if (overheadBreakTarget != null && !allowBreaking) {
            return null;
        }
        // The primary target is the cell being filled, and the overhead break becomes the
        // secondary target, so applyPlannedOverlay marks them as stone and air.
        return new CompanionPathNode(above1, CompanionPathNode.NodeType.PILLAR_UP,
                from, overheadBreakTarget);
    }

    /**
     * Vetoes breaking a non-fire block when any of its six neighbours is fire. An unknown cell is
     * not vetoed, and unknown neighbours are ignored.
     */
    private boolean isNonFireWithAdjacentFire(BlockPos pos) {
        BlockState self = stateAt(pos);
        if (self == null) {
            return false;
        }
        if (self.is(BlockTags.FIRE)) {
            return false;
        }
        for (Direction d : Direction.values()) {
            BlockState neighbor = stateAt(pos.relative(d));

            if (neighbor != null && neighbor.is(BlockTags.FIRE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cell can be stood in when the feet and head cells are passable and the cell below is solid
     * floor. All three must be known; otherwise the cell is not walkable.
     */
    private boolean isWalkable(BlockPos feet) {
        BlockState feetState = stateAt(feet);
        BlockState aboveState = stateAt(feet.above());
        BlockState belowState = stateAt(feet.below());
        if (feetState == null || aboveState == null || belowState == null) {
            return false;
        }
        return TerrainQuery.isPassable(feetState)
                && TerrainQuery.isPassable(aboveState)
                && TerrainQuery.isSolidFloor(belowState);
    }

    // consults plannedOverlay first for positions this job's own earlier moves have already
    // decided to change, falling through to the cached snapshot otherwise
    @Nullable
    private BlockState stateAt(BlockPos pos) {
        // A null result from stateAt means no planned edit and an unknown position in the
        // snapshot. Callers treat that as blocking the move.
        BlockState overlay = plannedOverlay.get(pos);
        if (overlay != null) {
            return overlay;
        }
        if (!cache.isKnown(pos)) {
            return null;
        }
        return cache.getBlockState(pos);
    }

}
