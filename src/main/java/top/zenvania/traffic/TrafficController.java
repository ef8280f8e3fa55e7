/*
 * Coordinates NPC movement on the server: it gates path following at narrow passages through
 * reservations, turns the wanted step into a collision-avoiding velocity, and starts back-off,
 * local-maneuver or replan recovery. State lives per ServerLevel and per NPC UUID, and is created
 * lazily by holdNavigation. tick runs holdNavigation, then the ORCA solver, then DeadlockRecovery,
 * and records the result stamped with the game time. afterControls, afterAi and overridesMovement
 * act only when that stamp equals the current game time, so they must run after tick in the same
 * tick. tickLevel advances queued passage scans every tick and prunes stale state every 20 ticks.
 */
package top.zenvania.traffic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.NpcPathfindingConfig;
import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.GridPos;
import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;
import top.zenvania.tactics.TacticalPositions;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.TacticsState;
import top.zenvania.traffic.OrcaSolver.Velocity;
import top.zenvania.traffic.PathReservationManager.Permission;

/** Owns every server-tick traffic decision. Shape sizes are in 0.1-block units. */
public final class TrafficController {
    /**
     * Bounding box with each size rounded up to the next tenth, used as the key for per-shape
     * caches, so NPCs with matching boxes share samples and scans; for example 0.6 × 0.6 × 1.95
     * becomes (6, 6, 20).
     */
    private record Shape(int widthX, int widthZ, int height) {}
    /**
     * Cached cell classification: kind 0 means not standable, and any other value comes from
     * NarrowPassageScanner.classify; expires is the first game tick at which the entry is stale.
     */
    private record Sample(int kind, long expires) {}
    /**
     * One pending scan per shape, seed cell and requesting NPC, so the same NPC asking again for
     * the same seed reuses its scan.
     */
    private record ScanKey(Shape shape, GridPos seed, UUID requester) {}

    /**
     * Per-shape cell samples and in-flight scans; touched lets tickLevel drop the whole entry
     * after 200 idle ticks.
     */
    private static final class Geometry {
        final Map<GridPos, Sample> samples = new HashMap<>();
        final Map<ScanKey, NarrowPassageScanner> scans = new HashMap<>();
        long touched;
    }

    /**
     * Per-NPC traffic state kept between ticks: the reservation region and permission from
     * holdNavigation, the detour waypoints, and the velocity and flags that tick last wrote at
     * motionTick.
     */
    private static final class Motion {
        long touched;
        /**
         * Long.MIN_VALUE never equals a real game time, so the first holdNavigation call always
         * evaluates the gate.
         */
        long gateTick = Long.MIN_VALUE;
        /**
         * Game time until which avoidsFlow reports true, set 200 ticks after a full replan.
         */
        long fullUntil;
        long motionTick = Long.MIN_VALUE;
        /**
         * Reservation region id, where 0 means the NPC is not inside or queued for any region.
         */
        long region;
        Permission permission = Permission.FREE;
        /**
         * Waypoints of a local maneuver, followed in order and dropped once reached or when
         * maneuverUntil passes.
         */
        final ArrayDeque<Vec3> maneuver = new ArrayDeque<>();
        long maneuverUntil;
        Velocity velocity = Velocity.ZERO;
        boolean direct;
        boolean stopped;
    }

    /**
     * All traffic state for one level; scans is the FIFO work queue that processScans rotates.
     */
    private static final class WorldTraffic {
        final PathReservationManager reservations = new PathReservationManager();
        final DeadlockRecovery recovery = new DeadlockRecovery();
        final Map<UUID, Motion> motions = new HashMap<>();
        final Map<Shape, Geometry> geometry = new HashMap<>();
        final ArrayDeque<ScanKey> scans = new ArrayDeque<>();
    }

    /**
     * Weak keys let an unloaded level be collected even if no unload event arrives; unload and
     * server stop also clear entries explicitly.
     */
    private static final Map<ServerLevel, WorldTraffic> WORLDS = new WeakHashMap<>();

    private TrafficController() {}

    /**
     * Client-side or off-thread calls fail this check, so every public entry point does nothing
     * for them.
     */
    private static boolean server(EntityNPCInterface npc) {
        return npc.level() instanceof ServerLevel level && level.getServer().isSameThread();
    }

    /**
     * Requires the global switch, movementType 0, and either a positive pathfinding mode or a
     * tactic whose maneuvers() is true, on a living, non-removed NPC that is not riding anything.
     */
    private static boolean enabled(EntityNPCInterface npc) {
        return NpcPathfindingConfig.enabled && npc.ais != null && npc.ais.movementType == 0
            && npc.ais instanceof IDataAIPathfinding d && (d.zenvania$getMode() > 0
                || npc.ais instanceof ITacticsData t && TacticType.byId(t.zenvania$getTactic()).maneuvers())
            && npc.isAlive() && !npc.isRemoved() && !npc.isPassenger();
    }

    /**
     * Returns true when the NPC must not advance along its path this tick. It looks up to six
     * nodes and three blocks ahead for a cell in a registered region or a kind-2 cell, queues a
     * scan for unregistered narrow spots, and asks PathReservationManager for entry permission.
     * The result is cached per tick in Motion.
     */
    public static boolean holdNavigation(EntityNPCInterface npc) {
        if (!server(npc) || !enabled(npc)) return false;
        WorldTraffic world = WORLDS.computeIfAbsent((ServerLevel)npc.level(), ignored -> new WorldTraffic());
        Motion motion = world.motions.computeIfAbsent(npc.getUUID(), ignored -> new Motion());
        long now = npc.level().getGameTime();
        motion.touched = now;
        observe(world, npc, now);
        // A queued maneuver overrides normal navigation until tick drops it.
        if (!motion.maneuver.isEmpty()) return true;
        // Only grounded NPCs are gated; an airborne one keeps its reservation state unchanged.
        if (!npc.onGround()) return false;
        // A second call in the same tick reuses the stored permission instead of sampling again.
        if (motion.gateTick == now) return !motion.permission.allowed();
        motion.gateTick = now;
        Path path = npc.getNavigation().getPath();
        // With no live path, any reservation is released so the NPC cannot block a passage it no
        // longer heads for.
        if (path == null || path.isDone()) {
            world.reservations.cancel(npc.getUUID()); motion.region = 0; motion.permission = Permission.FREE; return false;
        }
        GridPos seed = null; long region = 0L;
        // The cursor walks the path from the NPC's position, sampling every half block. A
        // 1.5-block leg with 3.0 remaining gives steps 3, so samples fall at 0, 0.5, 1.0 and 1.5
        // along it.
        Vec3 cursor = npc.position(); double remaining = 3.0;
        search: for (int i = path.getNextNodeIndex(); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 6); i++) {
            Node node = path.getNode(i);
            Vec3 target = new Vec3(node.x + 0.5, node.y, node.z + 0.5);
            double length = cursor.distanceTo(target);
            int steps = Math.max(1, (int)Math.ceil(Math.min(remaining, length) * 2.0));
            for (int step = 0; step <= steps; step++) {
                // The fraction is capped at 1 and forced to 0 for a zero-length leg, avoiding a
                // division by zero.
                Vec3 point = cursor.lerp(target, length < 1.0e-6 ? 0.0 : Math.min(1.0, step * 0.5 / length));
                // Lifting by 0.05 makes a point exactly on a block face resolve to the block at
                // foot level.
                var block = BlockPos.containing(point.x, point.y + 0.05, point.z);
                GridPos pos = grid(block); region = world.reservations.regionAt(pos);
                // Stops at the first cell that is already in a region or classifies as kind 2
                // (narrow).
                if (region != 0L || kind(world, npc, pos, now) == 2) { seed = pos; break search; }
            }
            // A leg longer than the remaining distance is only sampled up to that distance,
            // because the step count uses min(remaining, length).
            remaining -= length;
            if (remaining <= 0.0) break;
            cursor = target;
        }
        // With nothing constrained ahead, the current region is kept only while the manager still
        // reports the NPC occupying it; otherwise the reservation is dropped.
        if (seed == null) {
            if (motion.region != 0L && world.reservations.occupies(motion.region, npc.getUUID())) region = motion.region;
            else { world.reservations.cancel(npc.getUUID()); motion.region = 0L; }
        } else if (region == 0L) {
            // A narrow cell that is not yet registered needs a scan first, and the NPC holds until
            // the scan registers a region. At most 8 scans per shape are in flight; past that the
            // NPC holds without queueing.
            Geometry geometry = geometry(world, npc, now); ScanKey key = new ScanKey(shape(npc), seed, npc.getUUID());
            if (!geometry.scans.containsKey(key) && geometry.scans.size() >= 8) {
                motion.permission = new Permission(false, null, false); return true;
            }
            if (!geometry.scans.containsKey(key)) {
                geometry.scans.put(key, new NarrowPassageScanner(seed)); world.scans.addLast(key);
            }
            motion.permission = new Permission(false, null, false); return true;
        }
        motion.region = region;
        // A region present here comes either from the look-ahead or from the kept occupancy; the
        // request carries the health or retreat priority.
        motion.permission = region == 0L ? Permission.FREE : world.reservations.request(npc.getUUID(), region, priority(npc), now);
        return !motion.permission.allowed();
    }

    /**
     * Per-NPC server tick. It applies hold-position tactics, runs the gate, builds a preferred
     * velocity toward the maneuver waypoint or the move control's wanted position, solves it
     * against up to 24 nearby NPCs, feeds DeadlockRecovery, and writes the result to move control
     * or velocity.
     */
    public static void tick(EntityNPCInterface npc) {
        if (!server(npc)) return;
        // Hold-position tactics freeze the NPC outright and release all traffic state. Vertical
        // motion is kept only for movementType 0.
        if (TacticsRuntime.holdsPosition(npc)) {
            npc.getNavigation().stop(); cancel(npc);
            npc.getMoveControl().setWantedPosition(npc.getX(), npc.getY(), npc.getZ(), 0.0);
            npc.setZza(0.0F); npc.setXxa(0.0F); npc.setYya(0.0F);
            npc.setJumping(false); npc.setSprinting(false);
            npc.setDeltaMovement(0.0, npc.ais.movementType == 0 ? npc.getDeltaMovement().y : 0.0, 0.0);
            return;
        }
        WorldTraffic world = WORLDS.get(npc.level());
        // A disabled NPC releases anything it still holds so that others are not blocked by it.
        if (!enabled(npc)) { if (world != null) cancel(npc); return; }
        boolean held = holdNavigation(npc);
        // Both entries exist here, because holdNavigation passed the same server and enabled
        // checks and created them.
        world = WORLDS.get(npc.level()); Motion motion = world.motions.get(npc.getUUID());
        long now = npc.level().getGameTime();
        var control = npc.getMoveControl();
        var activePath = npc.getNavigation().getPath();
        // Counts as moving if a path is active or the move control still has a wanted position
        // with positive speed.
        boolean pathing = activePath != null && !activePath.isDone() || control.hasWanted() && control.getSpeedModifier() > 0.0;
        if (!pathing && motion.maneuver.isEmpty()) {
            // Idle NPCs still report their position to recovery, with pathing false.
            world.recovery.update(npc.getUUID(), npc.getX(), npc.getZ(), false, false, null, priority(npc), now);
            motion.direct = false; motion.stopped = false; return;
        }
        // Maneuvers expire 60 ticks after planning, and waypoints within 0.3 blocks (0.09 squared)
        // count as reached.
        if (now >= motion.maneuverUntil) motion.maneuver.clear();
        while (!motion.maneuver.isEmpty() && npc.position().distanceToSqr(motion.maneuver.peekFirst()) < 0.09) motion.maneuver.removeFirst();
        boolean temporary = !motion.maneuver.isEmpty();
        Vec3 target = temporary ? motion.maneuver.peekFirst() : new Vec3(control.getWantedX(), control.getWantedY(), control.getWantedZ());
        // Direct motion means the navigator drives velocity itself, so its current velocity
        // becomes the preferred one.
        boolean direct = !temporary && npc.getNavigation() instanceof EnhancedPathNavigator nav && nav.trafficDirectMotion();
        // Direct, airborne, climbing and navigator-locked motion keep their heading; avoidance may only slow them.
        boolean lockDirection = direct || !npc.onGround() || target.y > npc.getY() + 0.5 || npc.getNavigation() instanceof EnhancedPathNavigator locked && locked.trafficLockedMotion();
        double speed = npc.getAttributeValue(Attributes.MOVEMENT_SPEED); Vec3 old = npc.getDeltaMovement();
        double dx = target.x - npc.getX(), dz = target.z - npc.getZ(), distance = Math.hypot(dx, dz);
        // Maneuvers crawl at no more than 0.16 per tick. Direct motion keeps its current
        // horizontal speed. Otherwise the limit is attribute × speed modifier, capped at 4; for
        // example 0.25 × 1.2 = 0.3.
        double speedLimit = temporary ? Math.min(0.16, speed) : direct ? old.horizontalDistance() : Math.min(4.0, speed * control.getSpeedModifier());
        // The step is clamped to the remaining distance, so a target 0.1 away with limit 0.3 gives
        // a preferred length of 0.1 and no overshoot.
        Velocity preferred = direct ? new Velocity(old.x, old.z)
            : distance > 1.0e-6 ? new Velocity(dx, dz).scale(Math.min(distance, speedLimit) / distance) : Velocity.ZERO;
        if (held && !temporary) preferred = Velocity.ZERO;
        // Radius covers the comfort distance plus margin. For comfort 1.4 and width 0.6 it is 1.4
        // + 8 + 0.6 + 1 = 11.
        double search = Math.max(8.0, comfort(npc) + 8.0 + npc.getBbWidth() + 1.0);
        // Only NPCs whose boxes overlap this one vertically by more than 0.1 blocks count as
        // neighbors.
        List<EntityNPCInterface> neighbors = npc.level().getEntitiesOfClass(EntityNPCInterface.class,
            npc.getBoundingBox().inflate(search, 0.5, search),
            other -> other != npc && other.isAlive() && !other.isRemoved() && !other.isPassenger()
                && other.getBoundingBox().maxY > npc.getBoundingBox().minY + 0.1
                && other.getBoundingBox().minY < npc.getBoundingBox().maxY - 0.1);
        // Nearest first, so the 24-agent cap keeps the closest ones; observe still runs for every
        // neighbor.
        neighbors.sort(Comparator.comparingDouble(npc::distanceToSqr));
        // The blocker defaults to whoever the reservation waits on, and is replaced by the nearest
        // neighbor in front (positive dot with preferred) unless the NPC is gated.
        List<OrcaSolver.Agent> agents = new ArrayList<>(); UUID waiting = motion.permission.waitingOn();
        double best = Double.POSITIVE_INFINITY;
        for (EntityNPCInterface other : neighbors) {
            observe(world, other, now); if (agents.size() >= 24) continue;
            Vec3 v = other.getDeltaMovement(); Motion remote = world.motions.get(other.getUUID());
            // Marks neighbors that are navigating under traffic control and neither gated nor
            // maneuvering; a neighbor with no Motion yet also qualifies.
            boolean npcTraffic = enabled(other) && !other.getNavigation().isDone()
                && (remote == null || remote.permission.allowed() && remote.maneuver.isEmpty());
            agents.add(new OrcaSolver.Agent(other.getId(), other.getX(), other.getZ(), v.x, v.z, other.getBbWidth() / 2.0f, comfort(other), npcTraffic));
            double d = npc.distanceToSqr(other);
            if (!held && d < best && preferred.dot(new Velocity(other.getX() - npc.getX(), other.getZ() - npc.getZ())) > 0.0) {
                best = d; waiting = other.getUUID();
            }
        }
        OrcaSolver.Agent self = new OrcaSolver.Agent(npc.getId(), npc.getX(), npc.getZ(), old.x, old.z, npc.getBbWidth() / 2.0f, comfort(npc), true);
        // The last argument tells the solver the NPC is inside or queued for a reservation region.
        Velocity velocity = held && !temporary ? Velocity.ZERO : OrcaSolver.solve(self, List.copyOf(agents), preferred, speedLimit, motion.region != 0L);
        // The solver result is projected onto the preferred direction and clamped to 0..1 of it.
        // Preferred (0.2, 0) with solved (0.1, 0.1) gives 0.02 / 0.04 = 0.5, so (0.1, 0).
        if (lockDirection) {
            double scale = preferred.dot(preferred) < 1.0e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, velocity.dot(preferred) / preferred.dot(preferred)));
            velocity = preferred.scale(scale);
        }
        else if (!direct && velocity.subtract(preferred).length() > 1.0e-5
                && !safeSegment(npc, npc.position(), npc.position().add(velocity.x() * 2.0, 0.0, velocity.z() * 2.0)))
            velocity = Velocity.ZERO;
        // Recovery is skipped during maneuvers. The NPC counts as blocked when gated or below 35%
        // of its limit, for example under 0.105 when the limit is 0.3.
        if (!temporary) {
            boolean blocked = held || velocity.length() < speedLimit * 0.35;
            var action = world.recovery.update(npc.getUUID(), npc.getX(), npc.getZ(), pathing,
                held && (motion.region == 0L || world.reservations.waitingForProgress(npc.getUUID(), now)),
                blocked ? waiting : null, priority(npc), now);
            // Backing off releases the reservation for 80 ticks and plans a maneuver against the
            // preferred direction.
            if (motion.permission.retreat() || action == DeadlockRecovery.Action.BACKOFF) {
                world.reservations.yield(npc.getUUID(), now + 80L);
                localManeuver(world, npc, motion, preferred, true, now);
            } else if (action == DeadlockRecovery.Action.LOCAL) localManeuver(world, npc, motion, preferred, false, now);
            else if (action == DeadlockRecovery.Action.FULL_PATH) {
                // Opens the 200-tick window read by avoidsFlow before asking for a new path.
                motion.fullUntil = now + 200L;
                if (npc.getNavigation() instanceof EnhancedPathNavigator nav) nav.trafficReplan();
                else npc.getNavigation().recomputePath();
            }
        }
        motion.motionTick = now; motion.velocity = velocity; motion.direct = direct;
        // Marked stopped when nearly motionless and either gated or allowed to move, so direct
        // motion that already has zero speed is not flagged.
        motion.stopped = velocity.length() < 5.0e-3 && (held || speedLimit > 5.0e-3);
        if (motion.stopped) {
            control.setWantedPosition(npc.getX(), npc.getY(), npc.getZ(), 0.0);
            npc.setZza(0.0F); npc.setXxa(0.0F); npc.setSprinting(false); npc.setJumping(false);
            npc.setDeltaMovement(0.0, old.y, 0.0);
        } else if (direct) npc.setDeltaMovement(velocity.x(), old.y, velocity.z());
        else if (velocity.length() > 5.0e-3 && speed > 0.0) {
            // Aims the move control 0.25 to 0.8 blocks along the velocity, with a modifier of
            // velocity / speed, so 0.15 at speed 0.3 gives 0.5.
            double look = Math.max(0.25, Math.min(0.8, distance));
            control.setWantedPosition(npc.getX() + velocity.x() / velocity.length() * look, target.y,
                npc.getZ() + velocity.z() / velocity.length() * look, velocity.length() / speed);
        }
    }

    /** Clears the movement inputs of NPCs that hold position or were stopped this tick. */
    public static void afterControls(EntityNPCInterface npc) {
        if (!server(npc)) return;
        Motion motion = WORLDS.get(npc.level()) == null ? null : WORLDS.get(npc.level()).motions.get(npc.getUUID());
        // The motionTick check ignores stopped flags left from earlier ticks.
        if (TacticsRuntime.holdsPosition(npc) || (motion != null && motion.motionTick == npc.level().getGameTime() && motion.stopped)) {
            npc.setJumping(false); npc.setZza(0.0F); npc.setXxa(0.0F);
        }
    }

    /** Reapplies this tick's direct or stopped horizontal velocity. */
    public static void afterAi(EntityNPCInterface npc) {
        if (!server(npc)) return;
        WorldTraffic world = WORLDS.get(npc.level());
        Motion motion = world == null ? null : world.motions.get(npc.getUUID());
        // Writing the stored velocity again undoes horizontal changes made after tick within this
        // tick.
        if (motion != null && motion.motionTick == npc.level().getGameTime()
                && (motion.direct || motion.stopped)) {
            Vec3 old = npc.getDeltaMovement();
            npc.setDeltaMovement(motion.velocity.x(), old.y, motion.velocity.z());
        }
    }

    /**
     * Breadth-first search over at most 64 cells within 3 blocks on each axis, using four-way
     * steps. Each step must pass safeSegment, enter only regions the NPC may traverse, and land
     * where no other living NPC's box would overlap. The best cell is scored as progress along the
     * look direction minus 0.15 × distance, plus 3 when retreating to a cell outside any region.
     * Two blocks straight ahead scores 2 - 0.3 = 1.7.
     */
    private static void localManeuver(WorldTraffic world, EntityNPCInterface npc, Motion motion, Velocity preferred, boolean retreat, long now) {
        // Falls back to the flattened look direction when there is no preferred velocity; retreat
        // reverses it.
        Vec3 look = preferred.length() > 1.0e-3 ? new Vec3(preferred.x(), 0.0, preferred.z()).normalize()
            : npc.getLookAngle().multiply(1, 0, 1).normalize(); if (retreat) look = look.scale(-1);
        GridPos start = grid(npc.blockPosition()); ArrayDeque<GridPos> open = new ArrayDeque<>(); open.add(start);
        Map<GridPos, GridPos> parents = new HashMap<>(); parents.put(start, null);
        GridPos best = null; double score = -Double.MAX_VALUE;
        while (!open.isEmpty() && parents.size() < 64) {
            GridPos current = open.removeFirst();
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                GridPos next = current.offset(d[0], 0, d[1]);
                if (parents.containsKey(next) || Math.abs(next.x() - start.x()) > 3 || Math.abs(next.z() - start.z()) > 3) continue;
                Vec3 from = GroundSurface.center(npc.level(), block(current)), to = GroundSurface.center(npc.level(), block(next));
                if (!safeSegment(npc, from, to)) continue;
                long region = world.reservations.regionAt(next);
                if (region != 0L && !world.reservations.mayTraverse(region, npc.getUUID())) continue;
                if (npc.level().getEntitiesOfClass(EntityNPCInterface.class, npc.getBoundingBox().move(to.subtract(npc.position())),
                    other -> other != npc && other.isAlive()).size() > 0) continue;
                parents.put(next, current); open.addLast(next);
                Vec3 rel = to.subtract(npc.position()); double along = rel.dot(look);
                double value = along - rel.length() * 0.15 + (retreat && region == 0L ? 3 : 0);
                // Cells less than 0.4 blocks ahead are never chosen.
                if (along > 0.4 && value > score) { score = value; best = next; }
            }
        }
        // With no candidate, any existing maneuver is left as it was.
        if (best == null) return;
        ArrayDeque<Vec3> path = new ArrayDeque<>(); GridPos cursor = best;
        // Walks parent links back to the start, which is excluded, building the waypoints in
        // walking order.
        while (cursor != null && !cursor.equals(start)) { path.addFirst(GroundSurface.center(npc.level(), block(cursor))); cursor = parents.get(cursor); }
        motion.maneuver.clear(); motion.maneuver.addAll(path); motion.maneuverUntil = now + 60L;
    }

    /**
     * Samples the segment four times per block, skipping the start point. Every sample must be
     * standable, within 0.5 blocks of the start height, have loaded chunks under the body, and be
     * free of block collisions. A 1.0-block segment is checked at 0.25, 0.5, 0.75 and 1.0.
     */
    private static boolean safeSegment(EntityNPCInterface npc, Vec3 from, Vec3 to) {
        int steps = Math.max(1, (int)Math.ceil(from.distanceTo(to) * 4)); // Four samples per block.
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double)i / steps); var block = BlockPos.containing(p.x, p.y + 0.05, p.z);
            if (!TacticalPositions.standable(npc, block)) return false;
            double y = GroundSurface.bodyY(npc.level(), block);
            if (Math.abs(y - from.y) > 0.5) return false;
            // Shrinking by 1e-5 keeps boxes that only touch a block face from counting as
            // collisions.
            AABB body = npc.getBoundingBox().move(p.x - npc.getX(), y - npc.getY(), p.z - npc.getZ()).deflate(1.0e-5);
            for (int x = (int)Math.floor(body.minX); x <= (int)Math.floor(body.maxX); x++)
                for (int z = (int)Math.floor(body.minZ); z <= (int)Math.floor(body.maxZ); z++)
                    if (!npc.level().hasChunkAt(new BlockPos(x, block.getY(), z))) return false;
            if (npc.level().getBlockCollisions(npc, body).iterator().hasNext()) return false;
        }
        return true;
    }

    /**
     * Refreshes touched so tickLevel keeps this shape's caches while the shape is in use.
     */
    private static Geometry geometry(WorldTraffic world, EntityNPCInterface npc, long now) {
        Shape shape = shape(npc); Geometry g = world.geometry.computeIfAbsent(shape, ignored -> new Geometry());
        g.touched = now; return g;
    }

    private static Shape shape(EntityNPCInterface npc) {
        AABB b = npc.getBoundingBox();
        return new Shape((int)Math.ceil(b.getXsize() * 10), (int)Math.ceil(b.getZsize() * 10), (int)Math.ceil(b.getYsize() * 10));
    }

    /**
     * Handles at most the jobs queued at entry, so a requeued scan is not advanced twice in one
     * tick. The budget of 48 allows 12 advances of 4 cells each. Scans whose entry was cancelled
     * are dropped, and scans whose requester is dead or disabled are discarded.
     */
    private static void processScans(ServerLevel level, WorldTraffic world, long now) {
        int jobs = world.scans.size(), budget = 48;
        while (jobs-- > 0 && budget >= 4 && !world.scans.isEmpty()) {
            ScanKey key = world.scans.removeFirst(); Geometry geometry = world.geometry.get(key.shape());
            NarrowPassageScanner scanner = geometry == null ? null : geometry.scans.get(key);
            Entity requester = level.getEntity(key.requester());
            if (scanner == null) continue;
            if (!(requester instanceof EntityNPCInterface npc) || !npc.isAlive() || !enabled(npc)) { geometry.scans.remove(key); continue; }
            budget -= 4;
            if (!scanner.advance(pos -> kind(world, npc, pos, now), 4)) { world.scans.addLast(key); continue; }
            // A finished scan registers its cells as a region, then re-observes NPCs nearby so
            // occupancy is known at once.
            geometry.scans.remove(key); Set<GridPos> cells = scanner.cells(); if (cells.isEmpty()) continue;
            world.reservations.register(cells, now);
            int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE;
            for (GridPos p : cells){minX=Math.min(minX,p.x());minY=Math.min(minY,p.y());minZ=Math.min(minZ,p.z());maxX=Math.max(maxX,p.x());maxY=Math.max(maxY,p.y());maxZ=Math.max(maxZ,p.z());}
            // The box pads the cells by one block horizontally and below and reaches two blocks
            // above the top cell; cells at x 10..12 give 9.0 to 14.0.
            AABB area = new AABB(minX-1.0, minY-1.0, minZ-1.0, maxX+2.0, maxY+3.0, maxZ+2.0);
            for (EntityNPCInterface other : level.getEntitiesOfClass(EntityNPCInterface.class, area, Entity::isAlive))
                if (!other.isRemoved()) observe(world, other, now);
        }
    }

    /**
     * Classifies a cell for this NPC's shape and caches it for 80 ticks. A standable cell counts
     * each cardinal side once if it is standable at the same level, one up or one down; diagonals
     * count only at the same level.
     */
    private static int kind(WorldTraffic world, EntityNPCInterface npc, GridPos pos, long now) {
        Geometry geometry = geometry(world, npc, now); Sample cached = geometry.samples.get(pos);
        if (cached != null && cached.expires > now) return cached.kind;
        int kind = 0;
        if (TacticalPositions.standable(npc, block(pos))) {
            int cardinal = 0; int diagonal = 0;
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) for (int y : new int[]{0,1,-1}) if (TacticalPositions.standable(npc, block(pos.offset(d[0], y, d[1])))) { cardinal++; break; }
            for (int x : new int[]{-1,1}) for (int z : new int[]{-1,1}) if (TacticalPositions.standable(npc, block(pos.offset(x,0,z)))) diagonal++;
            kind = NarrowPassageScanner.classify(cardinal, diagonal);
        }
        // Past 16,384 entries the whole cache is emptied rather than evicted piecemeal.
        if (geometry.samples.size() > 16_384) geometry.samples.clear();
        geometry.samples.put(pos, new Sample(kind, now + 80L)); return kind;
    }

    private static void observe(WorldTraffic world, EntityNPCInterface npc, long now) {
        // Reports feet height and half-width so the manager can tell which region cells the body
        // covers.
        world.reservations.observe(npc.getUUID(), npc.getX(), npc.getBoundingBox().minY, npc.getZ(), npc.getBbWidth() / 2.0f, now);
    }

    public static double comfort(EntityNPCInterface npc) {
        // Falls back to 1.4 blocks when the AI data lacks the pathfinding interface.
        return npc.ais instanceof IDataAIPathfinding data ? data.zenvania$getComfortDistance() : 1.4;
    }

    private static int priority(EntityNPCInterface npc) {
        // Priority 2 below a quarter of max health, 1 while retreating, otherwise 0.
        TacticsState s = TacticsRuntime.state(npc); return npc.getHealth() < npc.getMaxHealth() * 0.25 ? 2 : s != null && s.active == TacticType.RETREAT ? 1 : 0;
    }

    /**
     * True while the full-replan window opened by FULL_PATH is still running.
     */
    public static boolean avoidsFlow(EntityNPCInterface npc) {
        if (!server(npc)) return false;
        WorldTraffic world=WORLDS.get(npc.level()); var m=world == null ? null : world.motions.get(npc.getUUID());
        return m!=null && m.fullUntil>npc.level().getGameTime();
    }

    /**
     * Drops this NPC's queued scans from the queue and from every shape, releases its reservation
     * and recovery state, and resets its Motion. The Motion entry itself stays, keeping touched,
     * fullUntil, maneuverUntil and velocity.
     */
    public static void cancel(EntityNPCInterface npc) {
        if (!server(npc)) return; WorldTraffic world=WORLDS.get(npc.level()); if(world==null)return;
        world.scans.removeIf(k->k.requester().equals(npc.getUUID())); world.geometry.values().forEach(g->g.scans.keySet().removeIf(k->k.requester().equals(npc.getUUID())));
        world.reservations.cancel(npc.getUUID()); world.recovery.remove(npc.getUUID());
        Motion m=world.motions.get(npc.getUUID()); if(m!=null){m.maneuver.clear();m.region=0L;m.gateTick=Long.MIN_VALUE;m.motionTick=Long.MIN_VALUE;m.permission=Permission.FREE;m.direct=false;m.stopped=false;}
    }

    /**
     * Beyond cancel, removes the manager and recovery records and the Motion entry entirely.
     */
    public static void removed(EntityNPCInterface npc) {
        if(!server(npc))return; WorldTraffic world=WORLDS.get(npc.level()); if(world==null)return; cancel(npc); world.reservations.remove(npc.getUUID()); world.recovery.remove(npc.getUUID()); world.motions.remove(npc.getUUID());
    }

    /**
     * True while a maneuver is queued, whatever tick it was planned in, or when the NPC was
     * stopped this tick.
     */
    public static boolean overridesMovement(EntityNPCInterface npc) {
        if (!server(npc)) return false;
        WorldTraffic world = WORLDS.get(npc.level()); Motion motion = world == null ? null : world.motions.get(npc.getUUID());
        return motion != null && (!motion.maneuver.isEmpty()
            || (motion.stopped && motion.motionTick == npc.level().getGameTime()));
    }

    /**
     * Scans advance every tick. Every 20 ticks, Motion entries whose entity is gone, dead or
     * untouched for 100 ticks are dropped with their reservation and recovery records, and shapes
     * idle for 200 ticks are discarded.
     */
    @SubscribeEvent public static void tickLevel(LevelTickEvent.Pre event) {
        if(!(event.getLevel() instanceof ServerLevel level)||!level.getServer().isSameThread())return; WorldTraffic world=WORLDS.get(level); if(world==null)return;
        long now=level.getGameTime(); processScans(level, world, now); if(now%20!=0)return;
        world.motions.entrySet().removeIf(e -> { Entity entity=level.getEntity(e.getKey()); boolean expired=entity==null||!entity.isAlive()||now-e.getValue().touched>100L;
            if(expired){world.reservations.remove(e.getKey());world.recovery.remove(e.getKey());} return expired;});
        world.reservations.expire(now); world.recovery.expire(now); world.geometry.values().removeIf(g->now-g.touched>200L);
    }
    /**
     * Dead NPCs lose all traffic state at once instead of waiting for expiry.
     */
    @SubscribeEvent public static void died(LivingDeathEvent event){if(event.getEntity() instanceof EntityNPCInterface npc)removed(npc);}
    @SubscribeEvent public static void unload(LevelEvent.Unload event){if(event.getLevel() instanceof ServerLevel level)WORLDS.remove(level);}
    @SubscribeEvent public static void stopped(ServerStoppingEvent event){WORLDS.clear();}
    /**
     * Plain coordinate copies between BlockPos and GridPos.
     */
    private static GridPos grid(BlockPos pos){return new GridPos(pos.getX(), pos.getY(), pos.getZ());}
    private static BlockPos block(GridPos pos){return new BlockPos(pos.x(), pos.y(), pos.z());}
}
