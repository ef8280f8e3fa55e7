// Stand-in for Minecraft 1.21's PathNavigation (net.minecraft.world.entity.ai.navigation), written from the mod's callers.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected BlockPos targetPos;
    protected int reachRange;
    protected boolean canFloat;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Plans a route of nodes from start toward the nearest target, within maxDistance blocks. */
    protected abstract Path findPath(BlockPos start, Set<BlockPos> targets, int accuracy, int maxDistance);

    /** Whether the mob can currently follow its path (stands, swims or climbs). */
    protected abstract boolean canUpdatePath();

    /** The height the mob's feet have when standing in the node's block. */
    protected abstract double nodeFloorY(BlockPos node);

    public abstract boolean isStableDestination(BlockPos pos);

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public Path getPath() { return path; }
    public BlockPos getTargetPos() { return targetPos; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }

    /**
     * Minecraft throttles this to once per 20 game ticks and defers extra requests; this stub
     * recomputes on every call.
     */
    public void recomputePath() {
        if (targetPos == null) return;
        path = null;
        path = createPath(targetPos, reachRange);
    }

    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }

    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, true, accuracy); }

    protected Path createPath(Set<BlockPos> targets, int range, boolean offsetUp, int accuracy) {
        // Minecraft's version also gives null when the mob is below the build height or cannot
        // update its path; this stub checks neither.
        if (targets.isEmpty() || level.isClientSide) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        Set<BlockPos> goals = offsetUp ? Set.copyOf(targets.stream().map(p -> isStableDestination(p) ? p : p.above()).toList()) : targets;
        BlockPos start = BlockPos.containing(mob.getX(), mob.getBoundingBox().minY + 0.01, mob.getZ());
        int maxDistance = (int) mob.getAttributeValue(Attributes.FOLLOW_RANGE) + range;
        Path found = findPath(start, goals, accuracy, maxDistance);
        if (found != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
        }
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        path = newPath;
        if (isDone()) return false;
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.position();
        return true;
    }

    /** Advances past reached nodes, gives up when stuck, and sends the mob toward the next node. */
    public void tick() {
        tick++;
        if (isDone()) return;
        if (canFloat && mob.isInWater()) mob.getJumpControl().jump();
        if (canUpdatePath()) followThePath();
        if (isDone()) return;
        if (tick - lastStuckCheck > 100) {
            // Minecraft scales this distance with the speed modifier and also times out on a
            // single node; the limit here is a fixed 1.5 blocks.
            if (mob.position().distanceToSqr(lastStuckCheckPos) < 2.25) { stop(); return; }
            lastStuckCheck = tick;
            lastStuckCheckPos = mob.position();
        }
        BlockPos next = path.getNextNodePos();
        mob.getMoveControl().setWantedPosition(next.getX() + 0.5, nodeFloorY(next), next.getZ() + 0.5, speedModifier);
    }

    protected void followThePath() {
        double reach = Math.max(0.45, mob.getBbWidth() / 2.0);
        while (!path.isDone()) {
            BlockPos next = path.getNextNodePos();
            double dx = next.getX() + 0.5 - mob.getX(), dz = next.getZ() + 0.5 - mob.getZ();
            if (dx * dx + dz * dz >= reach * reach || Math.abs(nodeFloorY(next) - mob.getY()) >= 1.0) return;
            path.advance();
        }
    }
}
