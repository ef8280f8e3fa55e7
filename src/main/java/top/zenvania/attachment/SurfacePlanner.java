/*
 * Runs A* for a body that can stand on floors, walls, ceilings and ladders, over frames of grid
 * cell, support normal and action. Floor moves come from the supplied ground function, while
 * in-plane steps and turns onto perpendicular supports are generated here. Neighbor lists and
 * validity are cached per frame and reused by every search on this instance, and the best node
 * chain is flattened and smoothed into a PlannedRoute.
 */
package top.zenvania.attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

import top.zenvania.pathfinding.CombatTactics;
import top.zenvania.pathfinding.GridPos;
import top.zenvania.pathfinding.PlannedRoute;
import top.zenvania.pathfinding.RoutePlanner;
import top.zenvania.pathfinding.TerrainSnapshot;

/**
 * A* over attached support surfaces. Node keys include the support direction, so the same voxel can be
 * reached as floor/wall/ceiling variants without overwriting another route.
 */
public final class SurfacePlanner {
	private record Frame(GridPos pos, SupportDirection up, PlannedRoute.Action action) {}
	private record Move(Frame frame, List<PlannedRoute.Step> steps) {}
	/**
	 * The wall flag keeps separate best costs for paths that have or have not moved along a
	 * non-floor support.
	 */
	private record Key(Frame frame, boolean wall) {}
	/**
	 * estimate is cost plus heuristic and orders the open queue.
	 */
	private record Node(Key key, Node parent, List<PlannedRoute.Step> steps, double cost, double estimate) {}

	private final TerrainSnapshot terrain;
	private final SurfaceSnapshot world;
	private final RoutePlanner.Settings settings;
	private final Set<PlannedRoute.Edge> failures;
	private final CombatTactics combat;
	private final int seed;
	private final Function<GridPos, List<PlannedRoute.Step>> ground;
	private final Map<Frame, List<Move>> neighbors = new HashMap<>();
	private final Map<Frame, Boolean> valid = new HashMap<>();

	public SurfacePlanner(TerrainSnapshot terrain, RoutePlanner.Settings settings,
			Set<PlannedRoute.Edge> failures, CombatTactics combat, int seed,
			Function<GridPos, List<PlannedRoute.Step>> ground) {
		this.terrain = terrain;
		this.world = terrain.surfaces();
		this.settings = settings;
		this.failures = failures;
		this.combat = combat;
		this.seed = seed;
		this.ground = ground;
	}

	private TerrainSnapshot.Point point(Frame frame) {
		return world.point(terrain, frame.pos, frame.up);
	}

	private boolean valid(Frame frame) {
		// Ladder frames are checked as standable cells, others by testing the body at the frame's
		// foot point.
		return valid.computeIfAbsent(frame, f -> f.action == PlannedRoute.Action.LADDER
				? terrain.standable(f.pos, true)
				: world.valid(point(f), f.up));
	}

	private static PlannedRoute.Action action(SupportDirection up) {
		return up == SupportDirection.UP ? PlannedRoute.Action.WALK : PlannedRoute.Action.WALL;
	}

	private PlannedRoute.Step step(Frame frame, TerrainSnapshot.Point point) {
		return new PlannedRoute.Step(frame.pos, frame.action, frame.up, point);
	}

	public PlannedRoute search(GridPos start, GridPos goal, int accuracy) {
		Frame first = new Frame(start, world.startUp, action(world.startUp));
		// When the snapshot's start support is invalid, falls back to the floor or a ladder; null
		// if that fails too.
		if (!valid(first)) {
			first = new Frame(start, SupportDirection.UP, terrain.ladder(start) ? PlannedRoute.Action.LADDER : PlannedRoute.Action.WALK);
			if (!valid(first)) return null;
		}
		// Preferences 1 and 4 first try a floor-only or a wall-required pass, kept only if it
		// reaches the goal; otherwise the unrestricted pass runs.
		if (settings.wallPreference() == 1) {
			PlannedRoute preferred = search(first, goal, accuracy, 1, false);
			if (preferred != null && preferred.reached()) return preferred;
		}
		if (settings.wallPreference() == 4) {
			PlannedRoute preferred = search(first, goal, accuracy, 7, true);
			if (preferred != null && preferred.reached()) return preferred;
		}
		return search(first, goal, accuracy, 7, false);
	}

	/** {@code allowed} is a bit mask of move types: 1 floor, 2 ladders, 4 walls. */
	private PlannedRoute search(Frame first, GridPos goal, int accuracy, int allowed, boolean requireWall) {
		if (allowed == 1 && first.action != PlannedRoute.Action.WALK) return null;
		PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::estimate)
				.thenComparingInt(n -> n.key.frame.pos.hashCode() ^ seed));
		Map<Key, Double> costs = new HashMap<>();
		Node root = new Node(new Key(first, false), null, List.of(step(first, point(first))), 0,
				remaining(first, goal, accuracy));
		open.add(root);
		costs.put(root.key, 0.0);
		Node partial = root;
		for (int visited = 0; !open.isEmpty() && visited++ < settings.maxNodes(); ) {
			if (Thread.currentThread().isInterrupted()) return null;
			Node current = open.poll();
			// Skips queue entries made stale by a cheaper later entry for the same key.
			if (current.cost > costs.get(current.key) + 1.0e-6) continue;
			Frame from = current.key.frame;
			// The node with the smallest heuristic becomes a partial route if the goal is never
			// reached.
			if (remaining(from, goal, accuracy) < remaining(partial.key.frame, goal, accuracy)) partial = current;
			if (reached(from, goal, accuracy)) {
				// Wall-required passes skip goal nodes lacking a wall segment, except the root.
				if (requireWall && !current.key.wall && current != root) continue;
				return finish(current, goal, true);
			}
			for (Move move : moves(from)) {
				Frame to = move.frame;
				int type = to.action == PlannedRoute.Action.WALL ? 4
						: to.action == PlannedRoute.Action.LADDER ? 2 : 1;
				// Prunes disallowed move types, drift over 24 blocks vertically from the start, or
				// Manhattan distance to the goal beyond the start's plus 32.
				if ((type & allowed) == 0 || Math.abs(to.pos.y() - first.pos.y()) > 24
						|| to.pos.manhattan(goal) > first.pos.manhattan(goal) + 32) continue;
				boolean repeated = false;
				// Rejects frames already on this node's own chain, whatever their wall flag.
				for (Node n = current; n != null; n = n.parent) if (n.key.frame.equals(to)) { repeated = true; break; }
				if (repeated) continue;
				// Set by a move staying on one non-floor support whose foot shifts over 0.2, then
				// inherited by all descendants.
				boolean wall = current.key.wall || from.up != SupportDirection.UP && from.up == to.up
						&& point(from).distance(point(to)) > 0.2;
				Key key = new Key(to, wall);
				double cost = current.cost + cost(step(from, point(from)), move.steps)
						+ (failures.contains(new PlannedRoute.Edge(from.pos, to.pos)) ? 12 : 0);
				if (costs.getOrDefault(key, Double.POSITIVE_INFINITY) <= cost + 1.0e-6) continue;
				costs.put(key, cost);
				open.add(new Node(key, current, move.steps, cost, cost + remaining(to, goal, accuracy)));
			}
		}
		// Partial routes must end at least 2 Manhattan blocks from the start.
		return partial != root && first.pos.manhattan(partial.key.frame.pos) >= 2 ? finish(partial, goal, false) : null;
	}

	private List<Move> moves(Frame from) {
		List<Move> cached = neighbors.get(from);
		if (cached != null) return cached;
		List<Move> result = new ArrayList<>();
		TerrainSnapshot.Point a = point(from);
		if (from.up == SupportDirection.UP) {
			// A ladder cell that cannot be stood on turns a ground step into a LADDER move.
			for (PlannedRoute.Step old : ground.apply(from.pos)) {
				PlannedRoute.Action movement = old.action();
				if (terrain.ladder(old.position()) && !terrain.standable(old.position(), false))
					movement = PlannedRoute.Action.LADDER;
				Frame to = new Frame(old.position(), SupportDirection.UP, movement);
				// Only walking ground moves need a clear surface line.
				if (movement == PlannedRoute.Action.WALK && !world.line(a, point(to), from.up)) continue;
				result.add(new Move(to, List.of(step(to, point(to)))));
			}
		}
		SupportDirection.Point right = from.up.toWorld(1, 0, 0), forward = from.up.toWorld(0, 0, 1);
		// Ladder frames get only ground moves. Axes are unit vectors, so the int casts are exact;
		// e.g. on EAST right is (0, -1, 0), so x = 1, z = 0 steps one block down.
		if (from.action != PlannedRoute.Action.LADDER) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
			if (x == 0 && z == 0) continue;
			Frame to = new Frame(from.pos.offset((int) (right.x() * x + forward.x() * z), (int) (right.y() * x + forward.y() * z),
					(int) (right.z() * x + forward.z() * z)), from.up, action(from.up));
			if (valid(to) && world.line(a, point(to), from.up)) result.add(new Move(to, List.of(step(to, point(to)))));
		}
		if (from.action != PlannedRoute.Action.LADDER) for (SupportDirection up : SupportDirection.values()) {
			// Only the four perpendicular supports can be turned onto.
			if (up.dot(from.up) != 0) continue;
			// E.g. width and depth 0.6 with height 1.8 give clearance max(0.9, 0.3) = 0.9, so
			// radius max(2, 1 + 1) = 2 and a 5 by 5 offset grid along the old and new normals.
			int fromRadius = Math.max(2, (int) Math.ceil(SupportGeometry.turnClearance(up, from.up, world.width, world.height, world.depth)) + 1);
			int toRadius = Math.max(2, (int) Math.ceil(SupportGeometry.turnClearance(from.up, up, world.width, world.height, world.depth)) + 1);
			for (int i = -fromRadius; i <= fromRadius; i++) for (int j = -toRadius; j <= toRadius; j++) {
				Frame to = new Frame(from.pos.offset(from.up.x * i + up.x * j, from.up.y * i + up.y * j, from.up.z * i + up.z * j),
						up, action(up));
				if (!valid(to)) continue;
				TerrainSnapshot.Point b = point(to);
				TerrainSnapshot.Point[] turn = world.turn(a, from.up, b, up);
				// The old support is kept up to the first turn point, then the new one for the
				// second point and the target.
				if (turn != null) result.add(new Move(to, List.of(step(from, turn[0]), step(to, turn[1]), step(to, b))));
			}
		}
		neighbors.put(from, result);
		return result;
	}

	private double weight(PlannedRoute.Action action) {
		if (action == PlannedRoute.Action.LADDER) return 1.1;
		// Preference up to 2 weights floor-type moves 1.0 and walls 1.2; above 2 they swap, so at
		// preference 4 a 3-block wall step costs 3.0 and a walk 3.6.
		return ((settings.wallPreference() <= 2) == (action != PlannedRoute.Action.WALL)) ? 1.0 : 1.2;
	}

	private double cost(PlannedRoute.Step previous, List<PlannedRoute.Step> steps) {
		double result = 0;
		for (PlannedRoute.Step step : steps) {
			result += previous.foot().distance(step.foot()) * weight(step.action())
					+ (previous.support() == step.support() && category(previous.action()) == category(step.action()) ? 0 : 2);
			previous = step;
		}
		return result;
	}

	private static PlannedRoute.Action category(PlannedRoute.Action action) {
		return action == PlannedRoute.Action.WALL || action == PlannedRoute.Action.LADDER ? action : PlannedRoute.Action.WALK;
	}

	private boolean reached(Frame frame, GridPos goal, int accuracy) {
		if (combat != null && combat.ranged()) {
			// Without an exact threat position, the combat object judges the cell itself.
			if (combat.exactThreat() == null) return combat.accepts(terrain, frame.pos);
			TerrainSnapshot.Point p = point(frame);
			double distance = p.distance(combat.exactThreat());
			// Eyes rise along the support normal; off the floor, 0.85 of body height is used.
			double eyeHeight = frame.up == SupportDirection.UP ? combat.eyeHeight() : world.height * 0.85;
			TerrainSnapshot.Point eye = new TerrainSnapshot.Point(
					p.x() + frame.up.x * eyeHeight, p.y() + frame.up.y * eyeHeight, p.z() + frame.up.z * eyeHeight);
			TerrainSnapshot.Point targetEye = combat.exactThreatEye() != null ? combat.exactThreatEye()
					: new TerrainSnapshot.Point(combat.exactThreat().x(), combat.exactThreat().y() + combat.targetEyeHeight(), combat.exactThreat().z());
			// Sight is raycast only when required and the threat is at least noSightRange away.
			return combat.acceptsDistance(distance, !combat.requiresSight() || distance < combat.noSightRange()
					|| terrain.lineOfSight(eye, targetEye));
		}
		return frame.pos.distanceSquared(goal) <= accuracy * accuracy;
	}

	private double remaining(Frame frame, GridPos goal, int accuracy) {
		if (combat != null && combat.ranged()) {
			if (combat.exactThreat() != null) {
				double distance = point(frame).distance(combat.exactThreat());
				// Zero inside the range band, else the distance outside it; with range 4 to 10,
				// distances 12 and 2 both give 2.
				return Math.max(0, Math.max(combat.minimumRange() - distance, distance - combat.maximumRange()));
			}
			return combat.heuristic(frame.pos);
		}
		return Math.max(0, Math.sqrt(frame.pos.distanceSquared(goal)) - accuracy);
	}

	private PlannedRoute finish(Node last, GridPos goal, boolean reached) {
		List<Node> chain = new ArrayList<>();
		// Root to last, then concatenated, so the root's single step leads.
		for (Node n = last; n != null; n = n.parent) chain.add(n);
		Collections.reverse(chain);
		List<PlannedRoute.Step> raw = new ArrayList<>();
		for (Node n : chain) raw.addAll(n.steps);
		List<PlannedRoute.Step> smooth = new ArrayList<>();
		smooth.add(raw.get(0));
		for (int at = 0; at < raw.size() - 1; ) {
			int farthest = at + 1;
			PlannedRoute.Step from = raw.get(at);
			// Only WALK and WALL steps are shortcut, along runs sharing their support and action.
			if (category(from.action()) == from.action() && from.action() != PlannedRoute.Action.LADDER)
				for (int next = at + 2; next < raw.size(); next++) {
					PlannedRoute.Step to = raw.get(next), prior = raw.get(next - 1);
					if (to.support() != from.support() || to.action() != from.action()
							|| prior.support() != from.support() || prior.action() != from.action()) break;
					// Scanning continues past blocked lines, so farthest is the last clear step in
					// the run.
					if (world.line(from.foot(), to.foot(), from.support())) farthest = next;
				}
			smooth.add(raw.get(farthest));
			at = farthest;
		}
		// Cost is recomputed over the smoothed steps.
		return new PlannedRoute(smooth, goal, reached, cost(smooth.get(0), smooth.subList(1, smooth.size())));
	}
}
