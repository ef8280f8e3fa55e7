/*
 * Finds a walking route across one flat ground layer with jump point search: an A* search over
 * octile distance whose expansions enqueue only the cells where a straight or diagonal run stops,
 * either at the goal or beside a forced neighbour. search seeds the queue, directions picks which
 * runs to try from a node given its parent, jump and straight scan those runs, and reconstruct
 * fills the skipped cells back in as walk steps. search sets goal and the scans read it, so one
 * instance runs one search at a time. The search returns null on thread interruption or after
 * maxNodes expansions.
 */
package top.zenvania.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/** Straight/diagonal jump point search on a single flat ground level. */
public final class JumpPointPlanner {
    /**
     * Four straight moves, then four diagonal moves in x and z; a node without a parent tries all
     * eight.
     */
    private static final int[][] DIRECTIONS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };
    private final TerrainSnapshot terrain;
    private final int maxNodes, tieSeed;
    private GridPos goal;
    private int expanded;

    /**
     * compareTo orders by f alone, while search's queue uses its own comparator that also breaks
     * ties.
     */
    private record Entry(GridPos pos, double g, double f) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry other) {
            return Double.compare(f, other.f);
        }
    }

    public JumpPointPlanner(TerrainSnapshot terrain, int maxNodes) {
        this(terrain, maxNodes, 0);
    }

    public JumpPointPlanner(TerrainSnapshot terrain, int maxNodes, int tieSeed) {
        this.terrain = terrain;
        this.maxNodes = maxNodes;
        this.tieSeed = tieSeed;
    }

    public int expandedNodes() {
        return expanded;
    }

    public PlannedRoute search(GridPos start, GridPos target) {
        goal = target;
        expanded = 0;
        // Both ends must be open and share a height, because no scan ever changes y.
        if (start.y() != goal.y() || !open(start) || !open(goal)) {
            return null;
        }
        // Ties in f are broken by RoutePlanner.tieOrder under the seed, so different seeds can
        // prefer different routes of equal length.
        PriorityQueue<Entry> queue = new PriorityQueue<>(Comparator.comparingDouble(Entry::f)
            .thenComparingInt(entry -> RoutePlanner.tieOrder(entry.pos(), tieSeed)));
        Map<GridPos, Double> costs = new HashMap<>();
        Map<GridPos, GridPos> parents = new HashMap<>();
        costs.put(start, 0.0D);
        queue.add(new Entry(start, 0.0D, octile(start, goal)));
        while (!queue.isEmpty() && expanded < maxNodes) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            Entry current = queue.poll();
            // A node can be queued again after a cheaper cost is found, so an entry whose g
            // exceeds the recorded best, beyond a small tolerance, is stale and is skipped.
            if (current.g() > costs.get(current.pos()) + 1.0E-9D) {
                continue;
            }
            // Testing the goal when it is polled rather than when it is pushed makes the returned
            // cost the lowest one found.
            if (current.pos().equals(goal)) {
                return reconstruct(parents, current.g());
            }
            // Only real expansions count toward maxNodes; stale pops and the goal pop do not.
            expanded++;
            for (int[] direction : directions(current.pos(), parents.get(current.pos()))) {
                GridPos next = jump(current.pos(), direction[0], direction[1]);
                if (next == null) {
                    continue;
                }
                double cost = current.g() + octile(current.pos(), next);
                // Only a strictly cheaper arrival replaces a node's cost and parent.
                if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                    continue;
                }
                costs.put(next, cost);
                parents.put(next, current.pos());
                queue.add(new Entry(next, cost, cost + octile(next, goal)));
            }
        }
        return null;
    }

    /**
     * Needs standable ground without attachment, full support, and no ladder or water.
     */
    private boolean open(GridPos position) {
        return terrain.standable(position, false) && terrain.fullSupport(position)
            && (terrain.flags(position) & (TerrainSnapshot.LADDER | TerrainSnapshot.WATER)) == 0;
    }

    /**
     * A diagonal step also needs both orthogonal neighbours open, so routes never cut corners:
     * moving (1,1) from (0,0) needs (1,0) and (0,1) open as well.
     */
    private boolean canMove(GridPos position, int dx, int dz) {
        return open(position.offset(dx, 0, dz))
            && (dx == 0 || dz == 0 || (open(position.offset(dx, 0, 0)) && open(position.offset(0, 0, dz))));
    }

    /**
     * Straight moves only. A side cell is forced when it is open but the cell beside it one step
     * back is blocked; moving +x, side +1 is forced if (0,+1) is open and (-1,+1) is not. At most
     * two offsets are returned.
     */
    private List<int[]> forced(GridPos position, int dx, int dz) {
        List<int[]> result = new ArrayList<>(2);
        for (int side : new int[]{-1, 1}) {
            if (dx != 0) {
                if (open(position.offset(0, 0, side)) && !open(position.offset(-dx, 0, side))) {
                    result.add(new int[]{0, side});
                }
            } else if (open(position.offset(side, 0, 0)) && !open(position.offset(side, 0, -dz))) {
                result.add(new int[]{side, 0});
            }
        }
        return result;
    }

    /**
     * Returns the first cell along the run that is the goal or has a forced neighbour, or null if
     * the run is blocked first or the thread is interrupted.
     */
    private GridPos straight(GridPos position, int dx, int dz) {
        while (canMove(position, dx, dz)) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            position = position.offset(dx, 0, dz);
            if (position.equals(goal) || !forced(position, dx, dz).isEmpty()) {
                return position;
            }
        }
        return null;
    }

    /**
     * A diagonal run stops on any cell from which either of its straight components reaches a jump
     * point, so those branches get explored from there.
     */
    private GridPos jump(GridPos position, int dx, int dz) {
        if (dx == 0 || dz == 0) {
            return straight(position, dx, dz);
        }
        while (canMove(position, dx, dz)) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            position = position.offset(dx, 0, dz);
            if (position.equals(goal) || straight(position, dx, 0) != null || straight(position, 0, dz) != null) {
                return position;
            }
        }
        return null;
    }

    private List<int[]> directions(GridPos position, GridPos parent) {
        if (parent == null) {
            return List.of(DIRECTIONS);
        }
        // signum recovers the travel direction even though a jump point may lie many cells from
        // its parent.
        int dx = Integer.signum(position.x() - parent.x());
        int dz = Integer.signum(position.z() - parent.z());
        if (dx != 0 && dz != 0) {
            // After a diagonal arrival, the search continues diagonally and along both of its
            // straight components.
            return List.of(new int[]{dx, 0}, new int[]{0, dz}, new int[]{dx, dz});
        }
        List<int[]> result = new ArrayList<>();
        // After a straight arrival, the search continues ahead, plus each forced side and the
        // diagonal toward it.
        result.add(new int[]{dx, dz});
        for (int[] side : forced(position, dx, dz)) {
            result.add(side);
            result.add(new int[]{dx + side[0], dz + side[1]});
        }
        return result;
    }

    private PlannedRoute reconstruct(Map<GridPos, GridPos> parents, double cost) {
        List<GridPos> chain = new ArrayList<>();
        // Walks the parents back from the goal; start has no parent, so the chain ends there.
        for (GridPos pos = goal; pos != null; pos = parents.get(pos)) {
            chain.add(pos);
        }
        Collections.reverse(chain);
        List<PlannedRoute.Step> path = new ArrayList<>();
        path.add(new PlannedRoute.Step(chain.get(0), PlannedRoute.Action.WALK));
        for (int index = 1; index < chain.size(); index++) {
            GridPos from = chain.get(index - 1);
            GridPos to = chain.get(index);
            int dx = Integer.signum(to.x() - from.x());
            int dz = Integer.signum(to.z() - from.z());
            // Parent and child lie on one straight or diagonal line, so stepping by signum visits
            // every skipped cell; from (0,0) to (3,3) this adds (1,1), (2,2) and (3,3).
            GridPos step = from;
            while (!step.equals(to)) {
                step = step.offset(dx, 0, dz);
                path.add(new PlannedRoute.Step(step, PlannedRoute.Action.WALK));
            }
        }
        return new PlannedRoute(path, goal, true, cost);
    }

    private static double octile(GridPos a, GridPos b) {
        double x = Math.abs(a.x() - b.x());
        double z = Math.abs(a.z() - b.z());
        // Straight moves cost 1 and diagonal moves cost sqrt 2; for a gap of 3 in x and 1 in z
        // this gives 3 + 0.414 = 3.414.
        return Math.max(x, z) + (Math.sqrt(2.0D) - 1.0D) * Math.min(x, z);
    }
}
