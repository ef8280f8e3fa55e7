/*
 * Immutable search result: ordered steps with their movement actions, the goal, whether it was
 * reached, and the total cost; the steps are copied with List.copyOf on construction.
 */
package top.zenvania.pathfinding;

import java.util.List;

import top.zenvania.attachment.SupportDirection;

public record PlannedRoute(List<Step> steps, GridPos target, boolean reached, double cost) {
    public PlannedRoute { steps = List.copyOf(steps); }

    public enum Action {
        WALK,
        STEP,
        DROP,
        PARKOUR,
        LADDER,
        WALL
    }

    public record Step(GridPos position, Action action, SupportDirection support, TerrainSnapshot.Point foot) {
        /**
         * Shorthand for steps that have no support direction or foot point.
         */
        public Step(GridPos position, Action action) { this(position, action, null, null); }
    }

    public record Edge(GridPos from, GridPos to) {}
}
