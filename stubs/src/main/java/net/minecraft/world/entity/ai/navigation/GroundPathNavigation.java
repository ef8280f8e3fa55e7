// Stand-in for Minecraft 1.21's GroundPathNavigation (net.minecraft.world.entity.ai.navigation), written from the mod's callers.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Walks on the block grid: level steps, one-block jumps, drops of up to three blocks, ladders (A* search). */
public class GroundPathNavigation extends PathNavigation {
    /**
     * Both limits are fixed here, whereas Minecraft scales visited nodes with follow range (16 per
     * block) and takes the drop from the mob's max fall distance.
     */
    private static final int MAX_VISITED = 4096, MAX_DROP = 3;
    private static final int[][] SIDES = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    /**
     * The flag is stored but never read in this stub, so doors get no special treatment; in
     * Minecraft it lets the node evaluator route through doors.
     */
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    /**
     * Minecraft's version tests any liquid and riding a vehicle rather than climbing.
     */
    @Override
    protected boolean canUpdatePath() { return mob.onGround() || mob.isInWater() || mob.onClimbable(); }

    @Override
    protected double nodeFloorY(BlockPos node) {
        VoxelShape shape = shape(node);
        return node.getY() + (low(shape) ? shape.max(Direction.Axis.Y) : 0.0);
    }

    @Override
    public boolean isStableDestination(BlockPos pos) { return standable(pos); }

    private record Step(BlockPos pos, Step parent, double cost, double estimate) {}

    @Override
    protected Path findPath(BlockPos start, Set<BlockPos> targets, int accuracy, int maxDistance) {
        BlockPos goal = targets.stream().min(Comparator.comparingDouble(start::distSqr)).orElseThrow();
        PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingDouble(s -> s.cost + s.estimate));
        Map<BlockPos, Double> best = new HashMap<>();
        Step first = new Step(start, null, 0, distance(start, targets));
        open.add(first);
        best.put(start, 0.0);
        Step closest = first;
        boolean reached = false;
        for (int visited = 0; !open.isEmpty() && visited < MAX_VISITED; visited++) {
            Step step = open.poll();
            if (step.cost > best.getOrDefault(step.pos, Double.MAX_VALUE)) continue;
            if (step.estimate <= accuracy + 1.0E-6) { closest = step; reached = true; break; }
            if (step.estimate < closest.estimate) closest = step;
            for (BlockPos next : neighbours(step.pos)) {
                if (Math.abs(next.getX() - start.getX()) + Math.abs(next.getZ() - start.getZ()) > maxDistance) continue;
                double cost = step.cost + 1.0 + (next.getY() != step.pos.getY() ? 0.5 : 0.0);
                if (cost >= best.getOrDefault(next, Double.MAX_VALUE)) continue;
                best.put(next, cost);
                open.add(new Step(next, step, cost, distance(next, targets)));
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (Step s = closest; s != null; s = s.parent) nodes.add(new Node(s.pos.getX(), s.pos.getY(), s.pos.getZ()));
        Collections.reverse(nodes);
        return new Path(nodes, goal, reached);
    }

    private static double distance(BlockPos pos, Set<BlockPos> targets) {
        double min = Double.MAX_VALUE;
        for (BlockPos t : targets) min = Math.min(min, pos.distSqr(t));
        return Math.sqrt(min);
    }

    private List<BlockPos> neighbours(BlockPos pos) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] side : SIDES) {
            BlockPos next = pos.offset(side[0], 0, side[1]);
            if (standable(next)) out.add(next);
            else if (standable(next.above()) && open(pos.offset(0, bodyBlocks(), 0))) out.add(next.above());
            else if (fits(next)) {
                for (int drop = 1; drop <= MAX_DROP; drop++) {
                    BlockPos down = next.offset(0, -drop, 0);
                    if (!feet(down)) break;
                    if (standable(down)) { out.add(down); break; }
                }
            }
        }
        if (climbable(pos) && fits(pos.above())) out.add(pos.above());
        if (climbable(pos.below()) && fits(pos.below())) out.add(pos.below());
        return out;
    }

    private int bodyBlocks() { return Math.max(1, (int) Math.ceil(mob.getBbHeight())); }

    /** The body fits with its feet in this block. */
    private boolean fits(BlockPos pos) {
        if (!feet(pos)) return false;
        for (int i = 1; i < bodyBlocks(); i++) if (!open(pos.offset(0, i, 0)) && !climbable(pos.offset(0, i, 0))) return false;
        return true;
    }

    private boolean standable(BlockPos pos) {
        if (!fits(pos)) return false;
        VoxelShape below = shape(pos.below());
        return low(shape(pos)) || !below.isEmpty() && below.max(Direction.Axis.Y) > 0.5 || climbable(pos)
            || canFloat && level.getFluidState(pos).is(FluidTags.WATER);
    }

    private boolean feet(BlockPos pos) { VoxelShape s = shape(pos); return s.isEmpty() || low(s) || climbable(pos); }
    private boolean open(BlockPos pos) { return shape(pos).isEmpty(); }
    private boolean climbable(BlockPos pos) { return level.getBlockState(pos).isLadder(level, pos, mob); }
    private VoxelShape shape(BlockPos pos) { return level.getBlockState(pos).getCollisionShape(level, pos); }
    private static boolean low(VoxelShape shape) { return !shape.isEmpty() && shape.max(Direction.Axis.Y) <= 0.5; }
}
