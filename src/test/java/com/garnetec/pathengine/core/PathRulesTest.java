/*
 * Each case leaves exactly one move that could carry the companion forward, then checks that the
 * plan fails once the rule under test forbids that move. Walled strips and bedrock ceilings at y
 * 66 remove detours and pillaring.
 */
package com.garnetec.pathengine.core;

import static com.garnetec.pathengine.core.Terrain.nodeAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.pathengine.core.CompanionPathNode.NodeType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The rules that the moves rest on: each case blocks the one way forward. */
class PathRulesTest {
    private static final BlockPos GOAL = new BlockPos(8, 64, 0);

    @Test
    void neverBreaksUnbreakableBlocksBlocksNextToFireOrTheGoal() {
        // Bedrock has a negative destroy speed, so the wall three high can't be dug even with
        // digging on.
        assertFalse(Terrain.strip(8).fill(4, 64, 0, 4, 66, 0, Blocks.BEDROCK)
                .plan(GOAL, false, true).reachedGoal());
        assertFalse(Terrain.strip(8).fill(4, 64, 0, 4, 66, 0, Blocks.STONE)
                .set(4, 64, 1, Blocks.FIRE)
                .plan(GOAL, false, true).reachedGoal());

        BlockPos goalBlock = new BlockPos(4, 64, 0);
        // The goal block is the wall's foot itself. No node may break it, as either an action
        // target or a secondary target.
        CompanionPath path = Terrain.strip(8).fill(4, 64, 0, 4, 66, 0, Blocks.STONE)
                .plan(goalBlock, false, true);
        assertFalse(path.reachedGoal());
        assertTrue(path.nodes().stream().noneMatch(n -> goalBlock.equals(n.actionTarget())
                || goalBlock.equals(n.secondaryActionTarget())));
    }

    @Test
    void neverWalksSwimsJumpsOrBridgesIntoLava() {
        // Lava at feet level: neither walked into nor swum.
        assertFalse(Terrain.strip(8).set(4, 64, 0, Blocks.LAVA).plan(GOAL, false, false).reachedGoal());
        // Lava under the near landing ends the jump scan before the far landing.
        assertFalse(Terrain.strip(8).set(3, 63, 0, Blocks.AIR).set(4, 63, 0, Blocks.LAVA)
                .plan(GOAL, false, false).reachedGoal());
        // No bridge is laid onto lava; the ceiling rules out pillaring to bridge one level higher.
        assertFalse(Terrain.walled(8).fill(0, 66, 0, 8, 66, 0, Blocks.BEDROCK)
                .fill(3, 63, 0, 6, 63, 0, Blocks.LAVA)
                .plan(GOAL, true, false, true).reachedGoal());
    }

    @Test
    void takesAShaftOnlyWithALandingWithinThreeCells() {
        // A lone block over a drop of four cells, with the goal on the floor below.
        Terrain terrain = new Terrain().set(0, 63, 0, Blocks.STONE).fill(-2, 58, -2, 2, 58, 2, Blocks.STONE);
        BlockPos goal = new BlockPos(0, 59, 0);
        // The landing (0, 59, 0) is four cells below the dug block at (0, 63, 0), so no shaft is
        // taken.
        assertFalse(terrain.plan(goal, false, true).reachedGoal());

        terrain.set(0, 60, 0, Blocks.STONE);
        // The stone at y 60 gives a landing at (0, 61, 0), two cells below the shaft node, and the
        // shaft is taken.
        CompanionPath path = terrain.plan(new BlockPos(0, 61, 0), false, true);
        assertTrue(path.reachedGoal());
        assertEquals(NodeType.DESCEND_SHAFT, nodeAt(path, 0, 63, 0).type());
    }

    @Test
    void bridgesOnlyThroughOpenAir() {
        // Short grass doesn't block motion but isn't air. With breaking off, it stops the first
        // bridge at x 3, and the ceiling rules out going over it.
        assertFalse(Terrain.walled(9).fill(0, 66, 0, 9, 66, 0, Blocks.BEDROCK)
                .fill(3, 63, 0, 6, 63, 0, Blocks.AIR).set(3, 64, 0, Blocks.SHORT_GRASS)
                .plan(new BlockPos(9, 64, 0), true, false, true).reachedGoal());
    }

    @Test
    void placesBlocksOnlyWithAJunkBlockAndPlacingAllowed() {
        Terrain ledge = Terrain.strip(5).fill(3, 64, 0, 5, 65, 0, Blocks.STONE);
        BlockPos goal = new BlockPos(5, 66, 0);
        // Here there is no junk block, and on the next line placing is off. Either one alone stops
        // the pillar onto the ledge.
        assertFalse(ledge.plan(goal, false, false, true).reachedGoal());
        assertFalse(ledge.plan(goal, true, false, false).reachedGoal());

        // The only way down to the lower floor is a staircase onto an open tread.
        assertFalse(Terrain.walled(8).fill(4, 63, 0, 8, 63, 0, Blocks.AIR)
                .fill(4, 61, 0, 8, 61, 0, Blocks.STONE)
                .plan(new BlockPos(8, 62, 0), true, true, false).reachedGoal());
    }

    @Test
    void clearsHeadroomOverAPillarOnlyWhenBreakingIsAllowed() {
        // A bedrock ledge that can't be dug into, under a stone ceiling at head height plus one.
        Terrain terrain = Terrain.walled(5).fill(3, 64, 0, 5, 65, 0, Blocks.BEDROCK)
                .fill(0, 66, 0, 2, 66, 0, Blocks.STONE);
        BlockPos goal = new BlockPos(5, 66, 0);

        CompanionPath path = terrain.plan(goal, true, true, true);
        assertTrue(path.reachedGoal());
        CompanionPathNode pillar = path.nodes().stream()
                .filter(n -> n.type() == NodeType.PILLAR_UP).findFirst().orElseThrow();
        // The node stands where the pillar lifts the feet to y 65, so the secondary target above
        // it is ceiling stone at y 66, broken to make headroom.
        assertEquals(pillar.pos().above(), pillar.secondaryActionTarget());

        assertFalse(terrain.plan(goal, true, false, true).reachedGoal());
    }

    @Test
    void doesNotJumpAThreeWideGap() {
        // A gap three wide, x 3 to 5, is one cell wider than the gap jumped in
        // CompanionPathJobTest.
        assertFalse(Terrain.strip(8).fill(3, 63, 0, 5, 63, 0, Blocks.AIR).plan(GOAL, false, false).reachedGoal());
    }
}
