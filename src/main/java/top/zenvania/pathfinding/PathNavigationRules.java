/*
 * Stateless predicates that the navigator uses to decide completion, result usability, node
 * arrival and when to use its own combat chase.
 */
package top.zenvania.pathfinding;

import net.minecraft.core.BlockPos;

final class PathNavigationRules {
    private PathNavigationRules() {
    }

    static boolean done(boolean targetRequested, boolean pathDone) {
        return !targetRequested && pathDone;
    }

    /**
     * A result is usable with two or more steps, or with a single step if the search reached its
     * target.
     */
    static boolean usableSearchResult(PlannedRoute route) {
        return route != null && !route.steps().isEmpty() && (route.steps().size() >= 2 || route.reached());
    }

    /**
     * Arrival is a vertical cylinder: squared horizontal radius plus an absolute height tolerance.
     */
    static boolean nodeReached(double x, double y, double z, double targetX, double targetY,
                                double targetZ, double radiusSquared, double heightTolerance) {
        double dx = x - targetX;
        double dz = z - targetZ;
        return dx * dx + dz * dz <= radiusSquared && Math.abs(y - targetY) <= heightTolerance;
    }

    static BlockPos waypointBlock(double x, double y, double z) {
        return BlockPos.containing(x, y, z);
    }

    static boolean waitAfterKnockbackDetach(boolean detachedByKnockback, boolean onGround,
                                             boolean inWater) {
        return detachedByKnockback && !onGround && !inWater;
    }

    /**
     * && binds tighter than ||, so wall mode alone is enough, while combat mode also needs no
     * tactical override and a tactic set.
     */
    static boolean customCombatChase(boolean hasTarget, boolean wallMode, boolean combatMode,
                                      boolean tacticalOverride, boolean noTactic) {
        return hasTarget && (wallMode || combatMode && !tacticalOverride && !noTactic);
    }
}
