/*
 * Each test lays terrain with Terrain and plans from START (0, 64, 0) by calling the job on the
 * test thread. It then checks whether the path reached the goal, its end cells, and the move type
 * and action targets at chosen cells. nodeAt fails when no node stands at a cell, so each lookup
 * also asserts that the path passes there.
 */
package com.garnetec.pathengine.core;

import static com.garnetec.pathengine.core.Terrain.START;
import static com.garnetec.pathengine.core.Terrain.last;
import static com.garnetec.pathengine.core.Terrain.nodeAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.pathengine.core.CompanionPathNode.NodeType;
import com.garnetec.pathengine.core.cache.BlockStateCache;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** One test for each job of the path engine, driven as a mod drives it. */
class CompanionPathJobTest {
    private static final BlockPos GOAL = new BlockPos(8, 64, 0);

    @Test
    void walksUpAndDownAStepToTheGoal() {
        // Stone at x 4 and 5, y 64 makes a step one high and two long. The path climbs to (4, 65,
        // 0) and comes back down at (6, 64, 0).
        CompanionPath path = Terrain.strip(8).fill(4, 64, 0, 5, 64, 0, Blocks.STONE)
                .plan(GOAL, false, false);

        assertTrue(path.reachedGoal());
        assertEquals(START, path.nodes().get(0).pos());
        assertEquals(GOAL, last(path));
        assertTrue(path.nodes().stream().allMatch(n -> n.type() == NodeType.WALK));
        nodeAt(path, 4, 65, 0);
        nodeAt(path, 6, 64, 0);
    }

    @Test
    void jumpsATwoWideGap() {
        // Removing the floor at x 3 and 4 leaves a gap two wide. The jump is marked on its landing
        // node at x 5.
        CompanionPath path = Terrain.strip(8).fill(3, 63, 0, 4, 63, 0, Blocks.AIR)
                .plan(GOAL, false, false);

        assertTrue(path.reachedGoal());
        assertEquals(NodeType.JUMP_GAP, nodeAt(path, 5, 64, 0).type());
    }

    @Test
    void breaksThroughAWallOnlyWhenDiggingIsAllowed() {
        Terrain terrain = Terrain.strip(8).fill(4, 64, 0, 4, 66, 0, Blocks.STONE);

        CompanionPath path = terrain.plan(GOAL, false, true);
        assertTrue(path.reachedGoal());
        // One node at the wall's foot breaks both cells the companion needs: the head cell is its
        // action target and the feet cell its secondary target.
        CompanionPathNode dig = nodeAt(path, 4, 64, 0);
        assertEquals(NodeType.BREAK_THROUGH, dig.type());
        assertEquals(new BlockPos(4, 65, 0), dig.actionTarget());
        assertEquals(new BlockPos(4, 64, 0), dig.secondaryActionTarget());

        assertFalse(terrain.plan(GOAL, false, false).reachedGoal());
    }

    @Test
    void digsDownToAGoalBelow() {
        // The goal (3, 59, 0) lies five cells below the start's feet and (5, 58, 0) lies six, both
        // inside solid stone.
        for (BlockPos goal : List.of(new BlockPos(3, 59, 0), new BlockPos(5, 58, 0))) {
            // A solid block of stone from y 50 to 63 with a pocket two high cut at the goal, so
            // the goal cell and the cell above it are open.
            BlockStateCache cache = new Terrain().fill(-3, 50, -3, 6, 63, 3, Blocks.STONE)
                    .fill(goal.getX(), goal.getY(), 0, goal.getX(), goal.getY() + 1, 0, Blocks.AIR)
                    .cache();
            CompanionPath path = new CompanionPathJob(cache, START, goal, 10_000, false, true, true).call();

            assertTrue(path.reachedGoal());
            assertEquals(goal, last(path));
            assertTrue(path.nodes().stream().anyMatch(n -> n.type() == NodeType.DESCEND_STAIRCASE
                    || n.type() == NodeType.DESCEND_SHAFT), path.nodes().toString());
            // Each step stands in cells that are open or dug out by the path itself, never by
            // another branch of the search.
            Set<BlockPos> dug = new HashSet<>();
            // Targets join the set before the node's own cells are checked. A node may therefore
            // stand where it digs, and only digs made earlier on this same path count.
            for (CompanionPathNode node : path.nodes()) {
                dug.add(node.actionTarget());
                dug.add(node.secondaryActionTarget());
                for (BlockPos cell : List.of(node.pos(), node.pos().above())) {
                    assertTrue(dug.contains(cell) || !cache.getBlockState(cell).blocksMotion(),
                            cell + " is solid in " + path.nodes());
                }
            }
        }
    }

    @Test
    void bridgesADropTooWideToJump() {
        // The floor at x 3 to 6 is gone, a drop four wide. A junk block is held, breaking is off
        // and placing is on.
        CompanionPath path = Terrain.strip(9).fill(3, 63, 0, 6, 63, 0, Blocks.AIR)
                .plan(new BlockPos(9, 64, 0), true, false, true);

        assertTrue(path.reachedGoal());
        for (int x = 3; x <= 6; x++) {
            // Each bridge node places the missing floor block directly under its own cell.
            CompanionPathNode bridge = nodeAt(path, x, 64, 0);
            assertEquals(NodeType.BRIDGE, bridge.type());
            assertEquals(new BlockPos(x, 63, 0), bridge.actionTarget());
        }
    }

    @Test
    void pillarsUpALedgeTooHighToStepOnto() {
        // A stone ledge two high at x 3 to 5, so its top at y 66 can't be stepped onto from feet
        // at y 64.
        CompanionPath path = Terrain.strip(5).fill(3, 64, 0, 5, 65, 0, Blocks.STONE)
                .plan(new BlockPos(5, 66, 0), true, false, true);

        assertTrue(path.reachedGoal());
        CompanionPathNode pillar = nodeAt(path, 2, 65, 0);
        assertEquals(NodeType.PILLAR_UP, pillar.type());
        // The pillar node stands one cell up, at (2, 65, 0), on the block it places in the cell it
        // rose from.
        assertEquals(new BlockPos(2, 64, 0), pillar.actionTarget());
    }

    @Test
    void swimsAcrossWater() {
        Terrain pool = Terrain.strip(8).fill(3, 63, 0, 5, 63, 0, Blocks.WATER)
                .fill(3, 62, 0, 5, 62, 0, Blocks.STONE);
        CompanionPath path = pool.plan(GOAL, false, false);

        assertTrue(path.reachedGoal());
        for (int x = 3; x <= 5; x++) {
            assertEquals(NodeType.SWIM, nodeAt(path, x, 63, 0).type());
        }

        // Surfacing ends the swim: no floating up the open air to a ledge three blocks high.
        assertFalse(pool.fill(6, 64, 0, 6, 66, 0, Blocks.STONE)
                .plan(new BlockPos(6, 67, 0), false, false).reachedGoal());
    }

    @Test
    void stopsWithinTheGoalReachRadius() {
        // The radius is 3.0. The cell (5, 64, 0) lies exactly 3 from the goal, so the path ends
        // there: a distance equal to the radius counts as reached.
        CompanionPath path = new CompanionPathJob(Terrain.strip(8).cache(), START, GOAL,
                10_000, false, true, false, 3.0).call();

        assertTrue(path.reachedGoal());
        assertEquals(new BlockPos(5, 64, 0), last(path));
    }

    @Test
    void miningApproachStopsBesideTheGoalBlockWithoutBreakingIt() {
        Terrain terrain = Terrain.strip(8);
        BlockPos ore = new BlockPos(5, 63, 0);
        CompanionPath path = new CompanionPathJob(terrain.cache(), START, ore, 10_000, false, true,
                true, CompanionPathJob.ADJACENT_ORTHOGONAL_REACH_RADIUS).call();

        assertTrue(path.reachedGoal());
        // The end cell (4, 64, 0) is one across and one up from the ore, with (5, 64, 0) above the
        // ore still open.
        assertEquals(new BlockPos(4, 64, 0), last(path));
        // Digging is allowed here, yet no node breaks or places anything, the ore included.
        assertTrue(path.nodes().stream().allMatch(n -> n.actionTarget() == null));

        // From above, the block over the goal must be open too.
        terrain.set(5, 64, 0, Blocks.STONE);
        path = new CompanionPathJob(terrain.cache(), START, ore, 10_000, false, true,
                false, CompanionPathJob.ADJACENT_ORTHOGONAL_REACH_RADIUS).call();
        // With digging off, the stone over the ore stays, and the goal does not count as reached.
        assertFalse(path.reachedGoal());
    }

    @Test
    void unreachableGoalGivesAPartialPathToTheNearestClosedNode() {
        // The floor covers x 0 to 4 and z 0 to 4 at y 63. Without a junk block nothing reaches y
        // 70. The nearest cell, (3, 64, 1) straight under the goal, has squared distance 36,
        // against 46 for the start.
        CompanionPath path = new Terrain().fill(0, 63, 0, 4, 63, 4, Blocks.STONE)
                .plan(new BlockPos(3, 70, 1), false, false);

        assertFalse(path.reachedGoal());
        assertEquals(START, path.nodes().get(0).pos());
        assertEquals(new BlockPos(3, 64, 1), last(path));
    }

    @Test
    void noBudgetOrAnInterruptGivesAnEmptyPath() throws Exception {
        Terrain terrain = Terrain.strip(8);
        assertTrue(new CompanionPathJob(terrain.cache(), START, GOAL, 0, false, true, false)
                .call().isEmpty());

        CompanionPathJob job = new CompanionPathJob(terrain.cache(), START, GOAL, 10_000, false, true, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            CompanionPath path = executor.submit(() -> {
                // The worker is interrupted before call, so the job starts already interrupted. It
                // must return an empty path rather than throw, or get would fail the test.
                Thread.currentThread().interrupt();
                return job.call();
            }).get();
            assertTrue(path.isEmpty());
            assertFalse(path.reachedGoal());
        } finally {
            executor.shutdownNow();
        }
    }
}
