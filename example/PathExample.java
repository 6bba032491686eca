/*
 * Data moves one way: blocks into the level, the level into a cache, the cache into a job, and the
 * job's path into printed lines. The job is given only the cache, so it never reads the level, and
 * Future.get makes main wait for the result.
 */
import com.garnetec.pathengine.core.CompanionPath;
import com.garnetec.pathengine.core.CompanionPathJob;
import com.garnetec.pathengine.core.CompanionPathNode;
import com.garnetec.pathengine.core.cache.BlockStateCache;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Does a mod's part: lays a stone floor with a wall across most of it in the stand-in level,
 * captures the terrain on the server thread, and plans the walk around the wall on an executor.
 */
public final class PathExample {
    public static void main(String[] args) throws Exception {
        ServerLevel level = new ServerLevel(-64, 320);
        // The floor at y 63 runs from x -2 to 10 and z -3 to 3, so the start, the goal and the
        // detour row at z 3 all have stone underfoot.
        for (int x = -2; x <= 10; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Three blocks high, too tall to step over; the row at z = 3 stays open.
        for (int z = -3; z <= 2; z++) {
            for (int y = 64; y <= 66; y++) {
                level.setBlockAndUpdate(new BlockPos(4, y, z), Blocks.STONE.defaultBlockState());
            }
        }

        BlockPos start = new BlockPos(0, 64, 0);
        BlockPos goal = new BlockPos(8, 64, 0);
        // The vertical reach of 8 around y 64 gives a capture from y 56 to 72, the same rule that
        // gives 60 to 68 for a reach of 4 in BlockStateCacheTest. That range holds the floor at 63
        // and the wall top at 66.
        BlockStateCache cache = BlockStateCache.capture(level, start, 16, 8);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // No junk block, no tool, no digging: the path has to walk around the wall.
            Future<CompanionPath> future = executor.submit(
                    new CompanionPathJob(cache, start, goal, 10_000, false, false, false));
            // If the job throws, the exception surfaces here wrapped in an ExecutionException.
            CompanionPath path = future.get();
            System.out.println("reached goal: " + path.reachedGoal());
            for (CompanionPathNode node : path.nodes()) {
                BlockPos pos = node.pos();
                System.out.println(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + node.type());
            }
        } finally {
            // The single worker thread is not a daemon, so without shutdown the JVM would not
            // exit.
            executor.shutdown();
        }
    }
}
