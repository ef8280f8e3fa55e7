/*
 * Plans routes for an agent that can walk, climb ladders and move along wall surfaces, by running
 * A* over a terrain snapshot. When the terrain exposes surfaces, the whole job goes to
 * SurfacePlanner, which gets its ground moves from an internal RoutePlanner. Otherwise the public
 * search first finds a usable start cell. It then runs up to four searches, each restricted by a
 * bitmask of allowed movement kinds (1 walk, 2 ladder, 4 wall), and keeps the best route that
 * reaches the goal, or else the partial route that ends closest to it. Each result is smoothed,
 * and its cost is recomputed with the same cost rules the search uses.
 */
package top.zenvania.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import top.zenvania.attachment.SurfacePlanner;

final class WallRoutePlanner {
    /**
     * Added once when a step's movement kind differs from the previous attachment, and once more
     * when the step ends attached differently from how it moved, for example a wall move that
     * lands on standable ground.
     */
    static final double TRANSITION_COST = 2.0;
    private final TerrainSnapshot terrain;
    private final RoutePlanner.Settings settings;
    /**
     * Edges that failed before; a search step across one costs 12 extra, which discourages the
     * edge without forbidding it.
     */
    private final Set<PlannedRoute.Edge> failures;
    private final CombatTactics combat;
    private final int seed;
    private final RoutePlanner ground;

    WallRoutePlanner(TerrainSnapshot terrain, RoutePlanner.Settings settings,
                     Set<PlannedRoute.Edge> failures, CombatTactics combat, int seed) {
        this.terrain = terrain;
        this.settings = settings;
        this.failures = failures;
        this.combat = combat;
        this.seed = seed;
        // Used only to generate walking moves through movesFrom. It copies maxDrop and maxNodes
        // from the caller's settings and is given an empty failure set.
        this.ground = new RoutePlanner(terrain, new RoutePlanner.Settings(3, 50, 50, 0,
                settings.maxDrop(), settings.maxNodes()), Set.of());
    }

    PlannedRoute search(GridPos start, GridPos goal, int accuracy) {
        if (terrain.surfaces() != null) {
            return new SurfacePlanner(terrain, settings, failures, combat, seed,
                    p -> ground.movesFrom(p).stream().map(m -> new PlannedRoute.Step(m.to(), m.action())).toList()
            ).search(start, goal, accuracy);
        }
        GridPos s = start;
        // If the start cell cannot be occupied, probes 1 to 3 cells straight down, and the cell
        // above only when d is 1 and the cell below fails. For example, with y=10 and y=9 both
        // unusable but y=11 usable, the search starts at y=11.
        if (!occupiable(s)) {
            s = null;
            for (int d = 1; d <= 3 && s == null; d++) {
                if (occupiable(start.offset(0, -d, 0))) {
                    s = start.offset(0, -d, 0);
                } else if (d == 1 && occupiable(start.above())) {
                    s = start.above();
                }
            }
        }
        if (s == null) return null;

        PlannedRoute ground = search(s, goal, accuracy, 1, false);
        // Preference 1 accepts a ground-only route that reaches the goal and skips the three
        // climbing searches.
        if (settings.wallPreference() == 1 && ground != null && ground.reached()) return ground;
        // Masks in order: walk only, walk plus ladder, wall only with a wall move required, and
        // everything with a wall move required.
        PlannedRoute[] candidates = {
            ground,
            search(s, goal, accuracy, 3, false),
            search(s, goal, accuracy, 4, true),
            search(s, goal, accuracy, 7, true)
        };
        PlannedRoute best = null;
        PlannedRoute partial = null;
        int bestPenalty = Integer.MAX_VALUE;
        for (int i = 0; i < candidates.length; i++) {
            PlannedRoute route = candidates[i];
            if (route == null) {
                continue;
            }
            // Unreached routes compete only on how close their last step is to the goal; the
            // strict comparison lets the earlier candidate win a tie.
            if (!route.reached()) {
                if (partial == null || remaining(route.steps().get(route.steps().size() - 1).position(), goal, accuracy)
                        < remaining(partial.steps().get(partial.steps().size() - 1).position(), goal, accuracy)) {
                    partial = route;
                }
                continue;
            }
            // Preference 4 ranks the candidates without wall movement below the others.
            int penalty = settings.wallPreference() == 4 && i < 2 ? 1 : 0;
            // A lower penalty wins first, then lower cost; ties keep the earlier route. With
            // preference 4, a reached ground route of cost 10 (penalty 1) loses to a wall route of
            // cost 20 (penalty 0).
            if (penalty < bestPenalty || penalty == bestPenalty && (best == null || route.cost() < best.cost())) {
                best = route;
                bestPenalty = penalty;
            }
        }
        return best != null ? best : partial;
    }

    /**
     * The mask allowed limits which move kinds may be taken. When requireWall is set, a node that
     * satisfies the goal counts only if its path used a wall move, unless that node is the root.
     */
    private PlannedRoute search(GridPos start, GridPos goal, int accuracy, int allowed, boolean requireWall) {
        PlannedRoute.Action attached = terrain.standable(start, false)
            ? PlannedRoute.Action.WALK
            : terrain.ladder(start) ? PlannedRoute.Action.LADDER : PlannedRoute.Action.WALL;
        // Rejects a start that the mask cannot leave: walk-only needs standable ground, walk plus
        // ladder rejects a start on a wall, and wall-only needs wall support.
        if (allowed == 1 && attached != PlannedRoute.Action.WALK
                || allowed == 3 && attached == PlannedRoute.Action.WALL
                || allowed == 4 && !terrain.wallSupported(start)) {
            return null;
        }
        // Ties on the estimate are broken by a seed-dependent order, so the same seed gives the
        // same expansion order.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::estimate)
            .thenComparingInt(n -> RoutePlanner.tieOrder(n.state.pos, seed)));
        Map<State, Node> best = new HashMap<>();
        Node root = new Node(new State(start, attached, 0), null, attached, 0,
            remaining(start, goal, accuracy));
        open.add(root);
        best.put(root.state, root);
        Node partial = root;
        int expanded = 0;
        while (!open.isEmpty() && expanded < settings.maxNodes()) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            Node node = open.poll();
            // Entries superseded in best are skipped here, so the queue never needs removals.
            if (best.get(node.state) != node) {
                continue;
            }
            expanded++;
            GridPos position = node.state.pos;
            if (remaining(position, goal, accuracy) < remaining(partial.state.pos, goal, accuracy)) {
                partial = node;
            }
            if (reached(node, goal, accuracy)) {
                // Such a node is neither returned nor expanded, so the search keeps looking for a
                // path that uses a wall.
                if (requireWall && (node.state.used & 4) == 0 && node != root) {
                    continue;
                }
                return smooth(reconstruct(node, goal, true));
            }
            for (RoutePlanner.Move move : moves(position)) {
                GridPos next = move.to();
                // Prunes moves more than 24 cells above or below the start, or ones that drift
                // more than 32 Manhattan steps beyond the start's distance to the goal.
                if (Math.abs(next.y() - start.y()) > 24
                        || next.manhattan(goal) > start.manhattan(goal) + 32) {
                    continue;
                }
                boolean repeated = false;
                // States include the mode and the used mask, so one position can sit in best
                // several times; walking the parent chain stops a single path from revisiting a
                // position.
                for (Node p = node; p != null; p = p.parent) {
                    if (p.state.pos.equals(next)) {
                        repeated = true;
                        break;
                    }
                }
                if (repeated) {
                    continue;
                }
                PlannedRoute.Action action = movement(move.action());
                int kind = action == PlannedRoute.Action.WALL ? 4 : action == PlannedRoute.Action.LADDER ? 2 : 1;
                if ((kind & allowed) == 0) {
                    continue;
                }
                int used = node.state.used | kind;
                PlannedRoute.Action attachment = terrain.standable(next, false)
                    ? PlannedRoute.Action.WALK : action;
                State state = new State(next, attachment, used);
                // Example: from a WALK state, a wall move of length 1 under preference 1 that
                // stays on the wall costs 1.2 + 2.0 + 0 = 3.2.
                double cost = node.cost + terrain.point(position).distance(terrain.point(next)) * weight(action)
                    + (action == node.state.movement ? 0 : TRANSITION_COST)
                    + (action == attachment ? 0 : TRANSITION_COST)
                    + (failures.contains(new PlannedRoute.Edge(position, next)) ? 12 : 0);
                Node prior = best.get(state);
                // The small tolerance keeps a path of equal cost from replacing the stored node.
                if (prior != null && prior.cost <= cost + 1.0E-6) {
                    continue;
                }
                // The node keeps the raw move action, not the normalised one, so reconstructed
                // steps carry the original action.
                Node candidate = new Node(state, node, move.action(), cost,
                    cost + remaining(next, goal, accuracy));
                best.put(state, candidate);
                open.add(candidate);
            }
        }
        // Gives no partial route if the search never moved, or ended within Manhattan distance 1
        // of the start.
        return partial == root || start.manhattan(partial.state.pos) < 2
            ? null : smooth(reconstruct(partial, goal, false));
    }

    private List<RoutePlanner.Move> moves(GridPos position) {
        List<RoutePlanner.Move> moves = new ArrayList<>();
        boolean onGround = terrain.standable(position, false);
        if (terrain.standable(position, true)) {
            for (RoutePlanner.Move base : ground.movesFrom(position)) {
                PlannedRoute.Action action = base.action();
                // A ground move onto a ladder cell that is not standable is relabelled as a ladder
                // move.
                if (!terrain.standable(base.to(), false) && terrain.ladder(base.to())) {
                    action = PlannedRoute.Action.LADDER;
                }
                moves.add(new RoutePlanner.Move(base.to(), action, 0));
            }
        }
        int direction = terrain.wallDirection(position);
        boolean wall = terrain.wallSupported(position);
        for (int d = 0; d < TerrainSnapshot.HORIZONTAL.length; d++) {
            int[] h = TerrainSnapshot.HORIZONTAL[d];
            GridPos side = position.offset(h[0], 0, h[1]);
            if (wall) {
                if (terrain.standable(side, false)) {
                    moves.add(new RoutePlanner.Move(side, PlannedRoute.Action.WALK, 0));
                } else if (terrain.ladder(side) && terrain.bodyClear(side)) {
                    moves.add(new RoutePlanner.Move(side, PlannedRoute.Action.LADDER, 0));
                }
                // Climbing over the top is allowed only in the wall's own direction, when the cell
                // above the neighbour is standable and there is body room above the current cell.
                if (d == direction && terrain.standable(side.above(), false)
                        && terrain.bodyClear(position.above())) {
                    moves.add(new RoutePlanner.Move(side.above(), PlannedRoute.Action.WALL, 0));
                }
                for (int dy = -1; dy <= 1; dy++) {
                    GridPos target = side.offset(0, dy, 0);
                    // Standable targets reached from the ground are left to the ground moves.
                    if (onGround && terrain.standable(target, false)) {
                        continue;
                    }
                    if (terrain.wallSupported(target)
                            && terrain.wallDirection(target) == direction
                            && terrain.climbLineClear(position, target, false)) {
                        moves.add(new RoutePlanner.Move(target, PlannedRoute.Action.WALL, 0));
                    }
                }
            }
            // From the ground, the agent can step off onto a wall just below a neighbour, but only
            // when that wall faces direction d ^ 1.
            if (onGround && terrain.bodyClear(side) && terrain.wallSupported(side.below())
                    && terrain.wallDirection(side.below()) == (d ^ 1)) {
                moves.add(new RoutePlanner.Move(side.below(), PlannedRoute.Action.WALL, 0));
            }
        }
        if (wall) {
            if (terrain.wallSupported(position.above())) {
                moves.add(new RoutePlanner.Move(position.above(), PlannedRoute.Action.WALL, 0));
            }
            // Downward wall moves may end on wall support or on standable ground.
            if (terrain.wallSupported(position.below()) || terrain.standable(position.below(), false)) {
                moves.add(new RoutePlanner.Move(position.below(), PlannedRoute.Action.WALL, 0));
            }
        }
        // Drops level walking moves whose straight line hits jumpBodyClear somewhere. Moves with a
        // height change, and non-walk moves, are kept.
        moves.removeIf(move -> {
            if (move.action() != PlannedRoute.Action.WALK) {
                return false;
            }
            TerrainSnapshot.Point from = terrain.point(position);
            TerrainSnapshot.Point to = terrain.point(move.to());
            if (Math.abs(from.y() - to.y()) > 1.0E-6) {
                return false;
            }
            // Takes about ten samples per unit of distance, and at least one. A distance of 1.0
            // gives 10 samples, checked at fractions 0, 0.1, up to 1.
            int samples = Math.max(1, (int) Math.ceil(from.distance(to) * 10));
            for (int i = 0; i <= samples; i++) {
                double fraction = (double) i / samples;
                if (!terrain.jumpBodyClear(from.x() + (to.x() - from.x()) * fraction,
                        from.y(), from.z() + (to.z() - from.z()) * fraction)) {
                    return true;
                }
            }
            return false;
        });
        return moves;
    }

    private boolean occupiable(GridPos position) {
        return terrain.standable(position, true) || terrain.wallSupported(position);
    }

    /**
     * With ranged combat, combat.accepts decides, and it is told whether the agent arrived on a
     * wall. Otherwise accuracy 2 accepts any distanceSquared up to 4.
     */
    private boolean reached(Node node, GridPos goal, int accuracy) {
        GridPos position = node.state.pos;
        return combat != null && combat.ranged()
            ? combat.accepts(terrain, position, node.action == PlannedRoute.Action.WALL)
            : position.distanceSquared(goal) <= accuracy * accuracy;
    }

    /**
     * Straight-line distance minus accuracy, floored at 0; at distance 5 with accuracy 2 this
     * gives 3.
     */
    private double remaining(GridPos position, GridPos goal, int accuracy) {
        return combat != null && combat.ranged()
            ? combat.heuristic(position)
            : Math.max(0, Math.sqrt(position.distanceSquared(goal)) - accuracy);
    }

    /**
     * Any action other than wall or ladder counts as walking for cost and mask purposes.
     */
    private static PlannedRoute.Action movement(PlannedRoute.Action action) {
        return action == PlannedRoute.Action.WALL || action == PlannedRoute.Action.LADDER
            ? action : PlannedRoute.Action.WALK;
    }

    /**
     * Ladders always cost 1.1 per unit. Preferences up to 2 weight walking at 1.0 and wall moves
     * at 1.2; higher preferences swap those two weights.
     */
    private double weight(PlannedRoute.Action action) {
        if (action == PlannedRoute.Action.LADDER) return 1.1;
        boolean preferGround = settings.wallPreference() <= 2;
        return preferGround == (action == PlannedRoute.Action.WALK) ? 1.0 : 1.2;
    }

    /**
     * Steps are collected from the goal back to the root and then reversed. The route keeps the
     * node's search cost until smoothing replaces it.
     */
    private PlannedRoute reconstruct(Node node, GridPos target, boolean reached) {
        List<PlannedRoute.Step> steps = new ArrayList<>();
        for (Node current = node; current != null; current = current.parent) {
            steps.add(new PlannedRoute.Step(current.state.pos, current.action));
        }
        Collections.reverse(steps);
        return new PlannedRoute(steps, target, reached, node.cost);
    }

    /**
     * Expects at least one step. Within a run of equal actions, each pass jumps to the farthest
     * later step with a clear line, scanning past any failed checks, and then costs the shortened
     * route again.
     */
    PlannedRoute smooth(PlannedRoute route) {
        List<PlannedRoute.Step> steps = route.steps();
        List<PlannedRoute.Step> smoothed = new ArrayList<>();
        smoothed.add(steps.get(0));
        for (int index = 0; index < steps.size() - 1;) {
            int next = index + 1;
            PlannedRoute.Action action = steps.get(next).action();
            if (steps.get(index).action() == action) {
                for (int far = index + 2; far < steps.size() && steps.get(far).action() == action; far++) {
                    GridPos from = steps.get(index).position();
                    GridPos to = steps.get(far).position();
                    boolean clear = action == PlannedRoute.Action.WALK
                        ? terrain.wallGroundLineClear(from, to)
                        : (action == PlannedRoute.Action.WALL || action == PlannedRoute.Action.LADDER)
                            && terrain.climbLineClear(from, to, action == PlannedRoute.Action.LADDER);
                    if (clear) next = far;
                }
            }
            smoothed.add(steps.get(next));
            index = next;
        }
        double cost = 0;
        PlannedRoute.Action previous = movement(smoothed.get(0).action());
        for (int i = 1; i < smoothed.size(); i++) {
            PlannedRoute.Action action = movement(smoothed.get(i).action());
            PlannedRoute.Action attachment = terrain.standable(smoothed.get(i).position(), false)
                ? PlannedRoute.Action.WALK : action;
            cost += terrain.point(smoothed.get(i - 1).position()).distance(terrain.point(smoothed.get(i).position()))
                * weight(action)
                + (previous == action ? 0 : TRANSITION_COST)
                + (attachment == action ? 0 : TRANSITION_COST);
            // Carrying the attachment forward matches the search, which stores the attachment as
            // the state's movement.
            previous = attachment;
        }
        return new PlannedRoute(smoothed, route.target(), route.reached(), cost);
    }

    /**
     * The used field holds the movement kinds taken so far. The same position with different modes
     * or masks counts as a separate state.
     */
    private record State(GridPos pos, PlannedRoute.Action movement, int used) {
    }

    /**
     * The estimate is the cost plus the remaining-distance heuristic, and it orders the open
     * queue.
     */
    private record Node(State state, Node parent, PlannedRoute.Action action, double cost, double estimate) {
    }
}
