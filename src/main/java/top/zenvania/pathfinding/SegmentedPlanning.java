/*
 * Picks the next intermediate target toward a goal: goals within 16 blocks are returned as they
 * are, while farther ones are cut to the point 16 blocks along the straight line.
 */
package top.zenvania.pathfinding;

public final class SegmentedPlanning {
    private SegmentedPlanning() {
    }

    public static GridPos nextGoal(GridPos start, GridPos goal) {
        double distance = Math.sqrt(start.distanceSquared(goal));
        if (distance <= 16.0) {
            return goal;
        }
        double scale = 16.0 / distance;
        // Each axis is rounded separately, e.g. a goal 32 blocks away along x gives start.x + 16.
        return new GridPos(
            start.x() + (int) Math.round((goal.x() - start.x()) * scale),
            start.y() + (int) Math.round((goal.y() - start.y()) * scale),
            start.z() + (int) Math.round((goal.z() - start.z()) * scale)
        );
    }
}
