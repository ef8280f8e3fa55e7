/*
 * Plans a route across a terrain snapshot with a best-first search over grid cells, ordered by
 * accumulated move cost plus a goal estimate. search picks a strategy from the settings mode,
 * snaps the start onto an occupiable cell, expands neighbours through movesFrom and its helpers,
 * and walks parent links back from the goal or the best partial node. Move costs depend on walk
 * and jump tendencies, on exposure when cost-aware, and on proximity cost from combat tactics.
 * Edges that failed before stay allowed but cost extra.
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

public final class RoutePlanner {
    private final TerrainSnapshot terrain;
    private final Settings settings;
    /**
     * Copied at construction so later changes by the caller do not affect this planner; each
     * matching edge adds a fixed 12 to a move's cost.
     */
    private final Set<PlannedRoute.Edge> failedEdges;
    private final CombatTactics tactics;
    /**
     * Zero keeps every tie-break key at 0; any other value mixes positions into tieOrder so
     * equal-f nodes are ordered differently per seed.
     */
    private final int tieSeed;

    public RoutePlanner(TerrainSnapshot terrain, Settings settings, Set<PlannedRoute.Edge> failedEdges) {
        this(terrain, settings, failedEdges, null);
    }

    public RoutePlanner(TerrainSnapshot terrain, Settings settings, Set<PlannedRoute.Edge> failedEdges,
                        CombatTactics tactics) {
        this(terrain, settings, failedEdges, tactics, 0);
    }

    public RoutePlanner(TerrainSnapshot terrain, Settings settings, Set<PlannedRoute.Edge> failedEdges,
                        CombatTactics tactics, int tieSeed) {
        this.terrain = terrain;
        this.settings = settings;
        this.failedEdges = Set.copyOf(failedEdges);
        // Tactics are dropped outside combat and wall modes, so heuristic, partialScore and
        // reachedGoal fall back to plain goal distance there.
        this.tactics = settings.combatMode() || settings.wallMode() ? tactics : null;
        this.tieSeed = tieSeed;
    }

    public PlannedRoute search(GridPos requestedStart, GridPos goal, int accuracy) {
        // Wall mode hands the whole search to WallRoutePlanner with the same inputs.
        if (settings.wallMode()) {
            return new WallRoutePlanner(terrain, settings, failedEdges, tactics, tieSeed)
                .search(requestedStart, goal, accuracy);
        }
        // Mode 6 tries JumpPointPlanner first; when it finds nothing, the same request reruns here
        // in mode 3 with the other limits kept and tactics dropped.
        if (settings.mode() == 6) {
            PlannedRoute jps = new JumpPointPlanner(terrain, settings.maxNodes(), tieSeed).search(requestedStart, goal);
            if (jps != null) {
                return jps;
            }
            Settings fallback = new Settings(3, settings.walkTendency(), settings.jumpTendency(),
                settings.parkourGap(), settings.maxDrop(), settings.maxNodes());
            return new RoutePlanner(terrain, fallback, failedEdges, null, tieSeed)
                .search(requestedStart, goal, accuracy);
        }
        // A null from snapStart means no occupiable cell near the start, so no route is attempted.
        GridPos start = snapStart(requestedStart);
        if (start == null) {
            return null;
        }
        // Lowest f comes first; equal f goes to the smaller tieOrder key, which is 0 for all nodes
        // when tieSeed is 0.
        PriorityQueue<SearchNode> open = new PriorityQueue<>(
            Comparator.comparingDouble(SearchNode::f)
                .thenComparingInt(node -> tieOrder(node.pos(), tieSeed)));
        // Holds the cheapest node found per cell; replaced entries leave stale copies in the
        // queue.
        Map<GridPos, SearchNode> known = new HashMap<>();
        PlannedRoute.Action firstAction = settings.wallMode()
            && !terrain.standable(start, false) ? PlannedRoute.Action.WALL : PlannedRoute.Action.WALK;
        SearchNode first = new SearchNode(start, null, firstAction, 0.0,
            heuristic(start, goal, accuracy));
        open.add(first);
        known.put(start, first);

        // best tracks the node closest to the goal by partialScore, so an unreached goal can still
        // yield a partial route.
        SearchNode best = first;
        double bestScore = partialScore(start, goal);
        // Accuracy becomes a goal radius clamped to 0..4; 0 means the exact goal cell.
        int radius = Math.max(0, Math.min(4, accuracy));
        // Moves whose target is more than 32 farther (Manhattan) from the goal than the start is
        // are pruned, bounding the search area.
        int maxDistance = start.manhattan(goal) + 32;
        int visited = 0;
        while (!open.isEmpty() && visited < settings.maxNodes()) {
            // Interrupting the planning thread abandons the search with no route.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            SearchNode current = open.poll();
            // A stale queue entry whose cell has since been reached more cheaply is skipped and
            // not counted against maxNodes.
            if (known.get(current.pos()) != current) {
                continue;
            }
            visited++;
            double score = partialScore(current.pos(), goal);
            // Lower partial score wins; on an exact tie the cheaper path is kept.
            if (score < bestScore || score == bestScore && current.g() < best.g()) {
                best = current;
                bestScore = score;
            }
            if (reachedGoal(current.pos(), goal, radius)) {
                best = current;
                break;
            }
            for (Move move : movesFrom(current.pos())) {
                // Besides the distance bound, moves more than 24 blocks above or below the start
                // height are dropped.
                if (move.to().manhattan(goal) > maxDistance || Math.abs(move.to().y() - start.y()) > 24) {
                    continue;
                }
                double penalty = failedEdges.contains(new PlannedRoute.Edge(current.pos(), move.to()))
                    ? 12.0 : 0.0;
                // g adds the move cost, the failed-edge penalty and, with tactics, a proximity
                // cost for the destination.
                double g = current.g() + move.cost() + penalty
                    + (tactics == null ? 0.0 : tactics.proximityCost(move.to()));
                SearchNode previous = known.get(move.to());
                // A cell is only reopened when the new path is cheaper by more than 1e-6, so
                // rounding noise does not re-queue it.
                if (previous != null && previous.g() <= g + 1.0e-6) {
                    continue;
                }
                SearchNode next = new SearchNode(move.to(), current, move.action(), g,
                    g + heuristic(move.to(), goal, radius));
                known.put(next.pos(), next);
                open.add(next);
            }
        }
        boolean reached = reachedGoal(best.pos(), goal, radius);
        // A partial route is refused when best is still the start node, the score improved by less
        // than 0.75, best sits within Manhattan distance 1 of the start, or, outside cost-aware
        // modes, the goal is over one block up yet best got no higher than the start.
        if (!reached && (best == first || bestScore >= partialScore(start, goal) - 0.75
                || start.manhattan(best.pos()) < 2
                || !settings.costAware() && goal.y() > start.y() + 1 && best.pos().y() <= start.y())) {
            return null;
        }
        List<PlannedRoute.Step> steps = new ArrayList<>();
        // Parent links run from best back to the start, so steps are reversed into walking order.
        for (SearchNode n = best; n != null; n = n.parent()) {
            steps.add(new PlannedRoute.Step(n.pos(), n.action()));
        }
        Collections.reverse(steps);
        PlannedRoute route = new PlannedRoute(steps, goal, reached, best.g());
        // Mode 5 routes are passed through ThetaPathSmoother before being returned.
        return settings.mode() == 5 ? ThetaPathSmoother.smooth(terrain, route) : route;
    }

    /**
     * Returns a mixed hash of the cell and seed used only to break f ties; seed 0 turns it off.
     */
    static int tieOrder(GridPos position, int seed) {
        if (seed == 0) {
            return 0;
        }
        int value = position.x() * 0x45d9f3b ^ position.z() * 0x119de1f3
            ^ position.y() * 0x1f ^ seed;
        value ^= value >>> 16;
        value *= 0x45d9f3b;
        return value ^ value >>> 16;
    }

    /**
     * Tries the start, then one below, one above, then two and three below; the first occupiable
     * cell wins, so a cell below beats one above at the same distance.
     */
    private GridPos snapStart(GridPos start) {
        if (occupiable(start)) {
            return start;
        }
        for (int distance = 1; distance <= 3; distance++) {
            GridPos down = start.offset(0, -distance, 0);
            if (occupiable(down)) {
                return down;
            }
            if (distance == 1 && occupiable(start.above())) {
                return start.above();
            }
        }
        return null;
    }

    /**
     * Standable cells count in any mode; in wall mode a wallSupported cell also counts.
     */
    private boolean occupiable(GridPos pos) {
        return terrain.standable(pos, !settings.wallMode())
            || settings.wallMode() && terrain.wallSupported(pos);
    }

    /**
     * Builds every candidate move out of from with its base cost; search adds penalties and
     * applies the distance limits afterwards.
     */
    List<Move> movesFrom(GridPos from) {
        List<Move> moves = new ArrayList<>(24);
        // grounded gates step-ups unless climbing a wall, drops outside wall mode, diagonals and
        // parkour.
        boolean grounded = terrain.standable(from, !settings.wallMode());

        for (int[] d : TerrainSnapshot.HORIZONTAL) {
            GridPos side = from.offset(d[0], 0, d[1]);
            if (terrain.standable(side, !settings.wallMode())) {
                // With walkTendency 50 outside cost-aware modes a straight walk costs 1.12 - 0.12
                // = 1.0.
                add(moves, side, PlannedRoute.Action.WALK, walkCost(1.0) + risk(side));
            } else if (settings.wallMode()
                    && terrain.wallSupported(from) && terrain.wallSupported(side)) {
                add(moves, side, PlannedRoute.Action.WALL, 2.8 + terrain.exposure(side));
            }

            GridPos up = side.above();
            // A step up of one block needs head room above the current cell.
            if (terrain.standable(up, !settings.wallMode()) && terrain.bodyClear(from.above())) {
                var action = settings.wallMode() && terrain.wallDirection(from) >= 0
                    ? PlannedRoute.Action.WALL : PlannedRoute.Action.STEP;
                if (grounded || action == PlannedRoute.Action.WALL) {
                    // Cost-aware modes charge 3.4 plus exposure; otherwise jumpCost(1.6), e.g.
                    // 1.68 at jumpTendency 50.
                    add(moves, up, action, settings.costAware()
                        ? 3.4 + risk(up) : jumpCost(1.6));
                }
            }
            addDrop(moves, from, side, grounded);
        }

        // Diagonals and parkour start only from standing ground.
        if (grounded) {
            addDiagonals(moves, from);
            // Parkour needs support below and no water in the current cell.
            if (settings.parkourEnabled()
                    && (terrain.flags(from.below()) & TerrainSnapshot.SUPPORT) != 0
                    && (terrain.flags(from) & TerrainSnapshot.WATER) == 0) {
                addParkour(moves, from);
            }
        }
        // Wall mode may climb up or down along supported cells; otherwise a ladder cell allows
        // vertical moves.
        if (settings.wallMode() && terrain.wallSupported(from)) {
            if (terrain.wallSupported(from.above())) {
                add(moves, from.above(), PlannedRoute.Action.WALL, 3.4);
            }
            if (occupiable(from.below())) {
                add(moves, from.below(), PlannedRoute.Action.WALL, 2.8);
            }
        } else if (!settings.wallMode() && terrain.ladder(from)) {
            // Climbing a ladder needs head room and either more ladder or standable ground above.
            if (terrain.bodyClear(from.above())
                    && (terrain.ladder(from.above()) || terrain.standable(from.above(), true))) {
                add(moves, from.above(), PlannedRoute.Action.LADDER,
                    settings.costAware() ? 2.4 : jumpCost(0.75));
            }
            if (terrain.standable(from.below(), true)) {
                add(moves, from.below(), PlannedRoute.Action.LADDER,
                    settings.costAware() ? 1.8 : 0.8);
            }
        }
        return moves;
    }

    /**
     * Adds the four diagonal neighbours at the same height and, outside cost-aware modes, one
     * block up or down as well.
     */
    private void addDiagonals(List<Move> moves, GridPos from) {
        for (int dx : new int[] {-1, 1}) {
            for (int dz : new int[] {-1, 1}) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (settings.costAware() && dy != 0) {
                        continue;
                    }
                    GridPos to = from.offset(dx, dy, dz);
                    // Clearance is checked at the higher of the two heights so the corner cells
                    // leave room for the body during a rise.
                    int y = Math.max(from.y(), to.y());
                    // Both orthogonal neighbours must be standable too, which forbids cutting past
                    // a corner.
                    if (!terrain.standable(to, !settings.wallMode())
                            || !terrain.bodyClear(new GridPos(from.x() + dx, y, from.z()))
                            || !terrain.bodyClear(new GridPos(from.x(), y, from.z() + dz))
                            || !terrain.standable(from.offset(dx, 0, 0), !settings.wallMode())
                            || !terrain.standable(from.offset(0, 0, dz), !settings.wallMode())
                            || dy > 0 && !terrain.bodyClear(from.above())) {
                        continue;
                    }
                    add(moves, to, dy > 0 ? PlannedRoute.Action.STEP
                            : dy < 0 ? PlannedRoute.Action.DROP : PlannedRoute.Action.WALK,
                        (dy == 0 ? walkCost(Math.sqrt(2.0))
                            : settings.costAware() ? 2.8 : jumpCost(2.0)) + risk(to));
                }
            }
        }
    }

    /**
     * Scans straight down beside from and adds a drop to the first standable landing only; a
     * blocked cell on the way ends the scan.
     */
    private void addDrop(List<Move> moves, GridPos from, GridPos side, boolean grounded) {
        if (!grounded && !settings.wallMode()) {
            return;
        }
        // Cost-aware modes cap the drop at 3 and grow its cost quadratically: drop 2 costs 1.5 + 2
        // + 1.4 = 4.9 plus exposure, against 0.65 + 0.7 = 1.35 otherwise.
        int maxDrop = settings.costAware()
            ? Math.min(3, settings.maxDrop()) : settings.maxDrop();
        for (int drop = 1; drop <= maxDrop; drop++) {
            GridPos landing = side.offset(0, -drop, 0);
            if (!terrain.bodyClear(landing)) {
                return;
            }
            if (!terrain.standable(landing, !settings.wallMode())) {
                continue;
            }
            // The whole column beside from, from the landing up to the starting height, must be
            // clear for the fall.
            for (int y = landing.y(); y <= from.y(); y++) {
                if (!terrain.bodyClear(new GridPos(side.x(), y, side.z()))) {
                    return;
                }
            }
            add(moves, landing, PlannedRoute.Action.DROP,
                settings.costAware() ? 1.5 + drop + drop * drop * 0.35 + risk(landing)
                    : 0.65 + drop * 0.35);
            return;
        }
    }

    /**
     * Tries every cell within a disk of radius parkourGap + 1, capped at 6, at heights from
     * maxDrop below (at most 4) to one above.
     */
    private void addParkour(List<Move> moves, GridPos from) {
        int maxForward = Math.min(6, settings.parkourGap() + 1);
        for (int dx = -maxForward; dx <= maxForward; dx++) {
            for (int dz = -maxForward; dz <= maxForward; dz++) {
                int distanceSquared = dx * dx + dz * dz;
                // A squared distance under 2 rules out the cell itself and the four orthogonal
                // neighbours; e.g. parkourGap 3 gives radius 4, allowing squared distance up to
                // 16.
                if (distanceSquared < 2 || distanceSquared > maxForward * maxForward) {
                    continue;
                }
                double distance = Math.sqrt(distanceSquared);
                for (int rise = -Math.min(4, settings.maxDrop()); rise <= 1; rise++) {
                    GridPos to = from.offset(dx, rise, dz);
                    if (terrain.standable(to, false) && jumpClear(from, to, distance)) {
                        // Combat mode charges straight-line distance plus 0.6, half a point per
                        // block fallen and exposure; other modes scale a distance-based base
                        // through jumpCost.
                        double cost = settings.combatMode()
                            ? Math.sqrt(to.distanceSquared(from)) + 0.6
                                + Math.max(0, -rise) * 0.5 + risk(to)
                            : jumpCost(0.55 + distance * 0.17 + Math.max(0, rise) * 0.18);
                        add(moves, to, PlannedRoute.Action.PARKOUR, cost);
                    }
                }
            }
        }
    }

    /**
     * Accepts a jump only if it crosses a gap, the needed horizontal speed stays within the limit,
     * and the simulated body stays clear every tick.
     */
    private boolean jumpClear(GridPos from, GridPos to, double distance) {
        // A diagonal jump counts as crossing a gap when either corner cell beside the start is not
        // standable.
        boolean gap = to.x() != from.x() && to.z() != from.z()
            && (!terrain.standable(from.offset(Integer.signum(to.x() - from.x()), 0, 0), false)
                || !terrain.standable(from.offset(0, 0, Integer.signum(to.z() - from.z())), false));
        // Samples the line at four points per block at the start height; e.g. distance 3 gives 12
        // samples, checking steps 1 to 11.
        int samples = (int) Math.ceil(distance * 4.0);
        for (int step = 1; step < samples; step++) {
            double part = step / (double) samples;
            int x = (int) Math.floor(from.x() + 0.5 + (to.x() - from.x()) * part);
            int z = (int) Math.floor(from.z() + 0.5 + (to.z() - from.z()) * part);
            if (!terrain.standable(new GridPos(x, from.y(), z), false)) {
                gap = true;
                break;
            }
        }
        // If every sample is standable ground the target can be walked to, so no parkour move is
        // offered.
        if (!gap) {
            return false;
        }
        double velocity = JumpTrajectoryPlanner
            .parkourVelocity(settings.jumpTendency(), to.y() - from.y());
        int ticks = JumpTrajectoryPlanner.estimateFlightTicks(from.y(), velocity, to.y());
        // Horizontal speed is distance over flight ticks; a jump needing more than
        // MAX_PARKOUR_SPEED per tick is refused.
        if (distance / ticks > JumpTrajectoryPlanner.MAX_PARKOUR_SPEED) {
            return false;
        }
        double y = from.y();
        for (int tick = 1; tick <= ticks; tick++) {
            y += velocity;
            if (tick == ticks) {
                // On the last tick the height is raised to the landing level so the final check
                // sits on the target block.
                y = Math.max(y, to.y());
            }
            // The game moves the body along Y first, then X and Z, so each tick is checked at the
            // new height: above the previous tick's place, then at 4 points on to this tick's.
            for (int substep = 0; substep <= 4; substep++) {
                double part = substep / 4.0;
                double fraction = (tick - 1 + part) / ticks;
                if (!terrain.jumpBodyClear(from.x() + 0.5 + (to.x() - from.x()) * fraction,
                        y,
                        from.z() + 0.5 + (to.z() - from.z()) * fraction)) {
                    return false;
                }
            }
            // After each tick vertical velocity loses 0.08 and is then scaled by 0.98.
            velocity = (velocity - 0.08) * 0.98;
        }
        return true;
    }

    private static void add(List<Move> moves, GridPos to, PlannedRoute.Action action,
                            double cost) {
        moves.add(new Move(to, action, cost));
    }

    /**
     * Outside cost-aware modes each walkTendency point lowers walk cost by 0.0024 of the base.
     */
    private double walkCost(double base) {
        return settings.costAware() ? base : base * (1.12 - settings.walkTendency() * 0.0024);
    }

    /**
     * Each jumpTendency point lowers jump-type cost by 0.006 of the base; at 50 the factor is
     * 1.05.
     */
    private double jumpCost(double base) {
        return base * (1.35 - settings.jumpTendency() * 0.006);
    }

    /**
     * Exposure is charged only in cost-aware modes.
     */
    private double risk(GridPos pos) {
        return settings.costAware() ? terrain.exposure(pos) : 0.0;
    }

    /**
     * Ranged tactics supply their own estimate. Cost-aware modes use straight-line distance less
     * the goal radius; otherwise climbing weighs 2.4 per block and descending 1.25, e.g. 3 across,
     * 4 sideways and 2 up gives 5 + 4.8 = 9.8.
     */
    private double heuristic(GridPos pos, GridPos goal, int radius) {
        if (tactics != null && tactics.ranged()) {
            return tactics.heuristic(pos);
        }
        if (settings.costAware()) {
            return Math.max(0.0, Math.sqrt(pos.distanceSquared(goal)) - radius);
        }
        double dx = pos.x() - goal.x();
        double dz = pos.z() - goal.z();
        int dy = goal.y() - pos.y();
        return Math.sqrt(dx * dx + dz * dz) + (dy > 0 ? dy * 2.4 : -dy * 1.25);
    }

    /**
     * Ranks how close a partial route gets: being below the goal costs 8.5 per block against 3.0
     * above, e.g. 4 blocks away horizontally and 3 below scores 29.5; ranged tactics add 2 without
     * line of sight to the threat.
     */
    private double partialScore(GridPos pos, GridPos goal) {
        if (tactics != null && tactics.ranged()) {
            return tactics.heuristic(pos)
                + (terrain.lineOfSight(pos, tactics.threat()) ? 0 : 2);
        }
        double dx = pos.x() - goal.x();
        double dz = pos.z() - goal.z();
        int dy = pos.y() - goal.y();
        return Math.sqrt(dx * dx + dz * dz) + (dy < 0 ? -dy * 8.5 : dy * 3.0);
    }

    /**
     * Ranged tactics decide acceptance themselves; otherwise the position must lie within radius
     * of the goal.
     */
    private boolean reachedGoal(GridPos position, GridPos goal, int radius) {
        return tactics != null && tactics.ranged()
            ? tactics.accepts(terrain, position)
            : position.distanceSquared(goal) <= radius * radius;
    }

    /**
     * mode picks the strategy: 2 wall, 3 optimal, 4 combat, 5 smoothed, 6 jump-point with
     * fallback; every mode from 2 up is cost-aware, and parkour needs mode 1 or 4 with a positive
     * gap.
     */
    public record Settings(int mode, int walkTendency, int jumpTendency,
                            int parkourGap, int maxDrop, int maxNodes, int wallPreference) {
        /**
         * The six-argument form defaults wallPreference to 3.
         */
        public Settings(int mode, int walkTendency, int jumpTendency,
                        int parkourGap, int maxDrop, int maxNodes) {
            this(mode, walkTendency, jumpTendency, parkourGap, maxDrop, maxNodes, 3);
        }

        public boolean wallMode() {
            return mode == 2;
        }

        public boolean optimalMode() {
            return mode == 3;
        }

        public boolean combatMode() {
            return mode == 4;
        }

        public boolean costAware() {
            return mode >= 2;
        }

        public boolean parkourEnabled() {
            return (mode == 1 || mode == 4) && parkourGap > 0;
        }
    }

    /**
     * g is the accumulated path cost and f is g plus the heuristic, which orders the queue.
     */
    private record SearchNode(GridPos pos, SearchNode parent,
                              PlannedRoute.Action action, double g, double f) {
    }

    /**
     * One candidate step from movesFrom, before failed-edge and tactics costs are added.
     */
    record Move(GridPos to, PlannedRoute.Action action, double cost) {
    }
}
