/*
 * Moves an NPC along routes that are planned off the server thread. The moveTo and createPath
 * calls resolve a goal block and call prepareFrom, which reserves a per-level budget and starts a
 * terrain snapshot. Each tick, pollWork captures more blocks, freezes the snapshot, submits it to
 * AsyncPathService and later stores the finished PlannedRoute as readyRoute. tick installs a ready
 * route only while it is fresh, starts at the NPC's feet and still fits the terrain and combat
 * tactics, converts it to a vanilla Path, and advances it node by node through the wall, ground or
 * legacy movement controllers. Pending, ready and active routes each carry their own final goal
 * and tactics, which cancelWork, stop and recoverJump reset; every public entry point returns
 * early off the server thread.
 */
package top.zenvania.pathfinding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.NpcPathfindingConfig;
import top.zenvania.ZenvaNia;
import top.zenvania.api.AttachmentApi;
import top.zenvania.attachment.AttachmentState;
import top.zenvania.attachment.SupportDirection;
import top.zenvania.pathfinding.PlannedRoute.Action;
import top.zenvania.pathfinding.PlannedRoute.Step;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.traffic.TrafficController;

/**
 * The inherited path field holds the node list built from activeRoute; tick does not call the base
 * tick, so node advancement is decided entirely here.
 */
public final class EnhancedPathNavigator extends GroundPathNavigation {

    private final EntityNPCInterface npc;
    private final TerrainSampler terrain;
    private final LegacyMovementController legacyMovement;
    private final WallMovementController wallMovement;
    private final GroundMovementController groundMovement;
    /**
     * Remembers the takeoff of a failed jump; while returning() is true, planningTarget() aims at
     * that takeoff instead of the requested goal.
     */
    private final ParkourRecovery parkourRecovery = new ParkourRecovery();
    /**
     * Failed jump edges mapped to the game tick at which they expire, 80 ticks after the failure;
     * unexpired keys are copied into each new search, and the map is emptied once it holds 32
     * entries.
     */
    private final Map<PlannedRoute.Edge, Long> failedEdges = new HashMap<>();

    private boolean wallMode;
    private boolean trafficFallback;
    /**
     * Movement mode read from the AI data, 1 when the data lacks the pathfinding extension; 1 is
     * legacy, 2 wall, 4 combat and 7 segmented planning, while 3 and 5 and up walk only unless
     * sprint is allowed.
     */
    private int mode = 1;
    /**
     * Set after a failed jump or a knockback detach while airborne; tick halts all movement and
     * prepareFrom starts no search until the NPC is on the ground again.
     */
    private boolean waitingForLanding;
    /**
     * Resolved goal of the current move; null means idle. For an entity chase, tick re-predicts it
     * every tick.
     */
    private BlockPos requestedTarget;
    private Entity chaseEntity;
    private PlannedRoute activeRoute;

    /**
     * The search in flight, filled by prepareFrom and consumed by pollWork: pendingTarget is the
     * block actually searched for (an intermediate segment goal in mode 7), and pendingFinalTarget
     * is the overall goal used for matching.
     */
    private BlockPos pendingTarget;
    private BlockPos pendingFinalTarget;
    /**
     * Final goal and tactics are copied from the pending search when its result becomes
     * readyRoute, and again into the active fields by install, so each stage can be compared
     * against the current request.
     */
    private BlockPos readyFinalTarget;
    private BlockPos activeFinalTarget;
    /**
     * True when the search starts at the end of the active route rather than at the NPC's feet;
     * such results stay usable for 200 ticks instead of 40.
     */
    private boolean pendingPrefetch;
    private boolean readyPrefetch;
    private GridPos pendingStart;
    private int pendingAccuracy;
    /**
     * Random seed handed to the planner when chasing an entity or while tactics are active, and 0
     * for all other moves.
     */
    private int pendingTieSeed;
    private RoutePlanner.Settings pendingSettings;
    private CombatTactics pendingTactics;
    private CombatTactics readyTactics;
    private CombatTactics activeTactics;
    private Set<PlannedRoute.Edge> pendingFailures;
    /**
     * Non-null while terrain is still being captured; it also represents one open AsyncPathService
     * snapshot, so every path that drops it calls endSnapshot.
     */
    private TerrainSampler.Builder snapshot;
    /**
     * Future of the background search once the snapshot is frozen; cancelWork cancels it through
     * AsyncPathService.
     */
    private Future<PlannedRoute> calculation;
    private PlannedRoute readyRoute;
    private long readyTick;
    /**
     * Tick at which the current search began; pollWork abandons the search after 800 ticks while a
     * snapshot is open and 200 ticks otherwise. In wall mode it is reset on submission, so the
     * computation gets its own 200 ticks.
     */
    private long workStartedTick;
    /**
     * Backoff counter, decremented once per tick; while it is positive, prepareFrom starts no
     * search, including prefetches.
     */
    private int retryTicks;
    /**
     * Consecutive unusable or failed searches; at 8, once the backoff has run out, tick gives up
     * the move.
     */
    private int failedSearches;
    /**
     * Ticks left of the sideways nudge that recoverJump starts; recoveryMotion is its horizontal
     * velocity per tick.
     */
    private int recoveryTicks;
    private Vec3 recoveryMotion = Vec3.ZERO;
    /**
     * Last body size seen; a change above 1e-5 on any axis discards all planning.
     */
    private double bodyWidth;
    private double bodyHeight;
    private double bodyDepth;

    public EnhancedPathNavigator(EntityNPCInterface npc, Level level) {
        super(npc, level);
        this.npc = npc;
        this.terrain = new TerrainSampler(npc, level);
        this.legacyMovement = new LegacyMovementController(this, npc);
        this.wallMovement = new WallMovementController(this, npc, terrain);
        this.groundMovement = new GroundMovementController(this, npc);
        refreshCapabilities();
    }

    /**
     * A mode change stops navigation before the new mode is stored, so no route planned under the
     * old mode survives. Swimming follows canSwim, and doors open for doorInteract 0 or 1.
     */
    public void refreshCapabilities() {
        int newMode = npc.ais instanceof IDataAIPathfinding data ? data.zenvania$getMode() : 1;
        if (mode != newMode) {
            stop();
            mode = newMode;
        }
        wallMode = mode == 2;
        setCanFloat(npc.ais != null && npc.ais.canSwim);
        setCanOpenDoors(npc.ais != null && (npc.ais.doorInteract == 0 || npc.ais.doorInteract == 1));
        refreshBodyDimensions();
    }

    // A changed body size invalidates all planned routes, but the current goal is kept.
    private void refreshBodyDimensions() {
        // Wall mode measures the attachment's local box instead of the world bounding box, so
        // attaching or detaching can register as a size change.
        AABB body = wallMode
            ? AttachmentState.of(npc).localBox()
            : npc.getBoundingBox();
        if (Math.abs(bodyWidth - body.getXsize()) < 1.0E-5
            && Math.abs(bodyHeight - body.getYsize()) < 1.0E-5
            && Math.abs(bodyDepth - body.getZsize()) < 1.0E-5) {
            return;
        }
        bodyWidth = body.getXsize();
        bodyHeight = body.getYsize();
        bodyDepth = body.getZsize();
        // stop() clears the goal and the chase entity, so both are saved and restored; the next
        // tick finds no path and plans from scratch for the new size.
        BlockPos target = requestedTarget;
        Entity chase = chaseEntity;
        stop();
        TrafficController.cancel(npc);
        requestedTarget = target;
        chaseEntity = chase;
    }

    public boolean wallMode() { return wallMode; }
    public boolean legacyMode() { return mode == 1; }
    public boolean combatMode() { return mode == 4; }
    public boolean controlledMode() { return legacyMode() || combatMode(); }

    /**
     * True while the navigator owns jumping: when waiting to land, in wall mode on any step other
     * than STEP, or while the legacy controller runs a move in legacy or combat mode.
     */
    public boolean controlsJump() {
        return waitingForLanding
            || wallMode && nextAction() != Action.STEP
            || controlledMode() && legacyMovement.busy();
    }

    /**
     * Broader than trafficLockedMotion: the wall and ground controllers' direct movement also
     * counts.
     */
    public boolean trafficDirectMotion() {
        return surfaceControlled()
            || legacyMovement.busy()
            || wallMovement.directMovement()
            || groundMovement.directMovement()
            || recoveryTicks > 0;
    }

    /**
     * Only surface attachment, a busy legacy controller or an active recovery nudge lock motion
     * against traffic.
     */
    public boolean trafficLockedMotion() {
        return surfaceControlled() || legacyMovement.busy() || recoveryTicks > 0;
    }

    public boolean surfaceControlled() {
        return wallMode && AttachmentState.of(npc).attached();
    }

    /**
     * Wall mode sprints only with the sprint setting; other modes sprint by default, except mode 3
     * and modes 5 and up, which need the setting. Sprinting is never allowed while idle, without
     * an unfinished path, or while waiting to land.
     */
    public boolean maySprint() {
        boolean sprintSetting = npc.ais instanceof IDataAIPathfinding data && data.zenvania$getAllowSprint();
        boolean allowed = wallMode ? sprintSetting : (mode != 3 && mode < 5) || sprintSetting;
        return allowed
            && requestedTarget != null
            && path != null
            && !path.isDone()
            && !waitingForLanding;
    }

    double moveSpeed() { return speedModifier; }
    Entity chaseEntity() { return chaseEntity; }
    BlockPos currentFeetPos() { return terrain.feetPosition(); }
    double standY(BlockPos pos) { return terrain.standY(pos); }
    boolean canStand(BlockPos pos) { return terrain.standable(pos, true); }
    boolean isClimbable(BlockPos pos) { return terrain.ladder(pos); }

    private boolean serverThread() {
        return !level.isClientSide && level.getServer() != null && level.getServer().isSameThread();
    }

    @Override
    public Path createPath(BlockPos target, int accuracy) {
        // Returns null off-thread and for a null or unloaded target.
        if (!serverThread() || target == null || !terrain.loaded(target)) return null;
        BlockPos goal = terrain.resolveTarget(target, wallMode);
        // While tactics redirect the NPC, callers get a one-node placeholder and no search starts.
        if (TacticsRuntime.redirects(npc)) return new DeferredPath(goal, currentFeetPos());
        // In mode 7, an unfinished segment already heading for the same final goal (squared
        // distance at most 4) is kept, so a repeated request does not discard it mid-walk.
        if (mode == 7 && !trafficFallback && activeRoute != null
            && path != null && !path.isDone()
            && sameGoal(activeFinalTarget, goal)) {
            return new DeferredPath(goal, currentFeetPos());
        }
        // During parkour recovery the search aims at the takeoff block, but the returned
        // placeholder still names the caller's goal.
        BlockPos planningGoal = parkourRecovery.returning()
            ? planningTarget() : goal;
        // A usable ready result for exactly this goal block is returned as a Path without being
        // installed.
        if (!parkourRecovery.returning() && readyRoute != null && readyRoute.target().equals(grid(goal)) && readyIsUsable()) {
            return toPath(readyRoute);
        }
        // Otherwise a search starts, and the caller receives an unreaching placeholder whose only
        // node is the NPC's feet.
        prepare(planningGoal, accuracy);
        return new DeferredPath(goal, currentFeetPos());
    }

    /**
     * Wraps the result so that moveTo(Path) can recover the entity and keep chasing it.
     */
    public Path createPath(Entity entity, int accuracy) {
        if (!serverThread() || entity == null || entity.isRemoved()) return null;
        Path result = createPath(predictTarget(entity), accuracy);
        return result == null ? null : new EntityQueryPath(result, entity);
    }

    public Path createPath(BlockPos pos, int accuracy, int range) { return createPath(pos, accuracy); }
    public Path createPath(Set<BlockPos> targets, int accuracy) { return createPath(targets.stream(), accuracy); }
    /**
     * Plans only for the loaded target nearest the feet; for example, targets at squared distances
     * 9 and 25 choose the first. Empty or fully unloaded input gives null.
     */
    public Path createPath(Stream<BlockPos> targets, int accuracy) {
        if (!serverThread()) return null;
        BlockPos feet = currentFeetPos();
        return targets.filter(terrain::loaded)
            .min(Comparator.comparingDouble(feet::distSqr))
            .map(target -> createPath(target, accuracy))
            .orElse(null);
    }
    /**
     * The range, offsetUp and distance arguments are ignored by both overloads.
     */
    protected Path createPath(Set<BlockPos> targets, int range, boolean offsetUp, int accuracy) {
        return createPath(targets, accuracy);
    }
    protected Path createPath(Set<BlockPos> targets, int range, boolean offsetUp, int accuracy, float distance) {
        return createPath(targets, accuracy);
    }

    @Override
    public boolean moveTo(double x, double y, double z, double speed) {
        // Non-finite coordinates are rejected before conversion to a block.
        if (!serverThread() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        // Reports success without moving while tactics redirect the NPC.
        if (TacticsRuntime.redirects(npc)) return true;
        chaseEntity = null;
        return requestMove(PathNavigationRules.waypointBlock(x, y, z), speed);
    }

    @Override
    public boolean moveTo(Entity entity, double speed) {
        if (!serverThread() || entity == null || entity.isRemoved()) return false;
        if (TacticsRuntime.redirects(npc)) return true;
        chaseEntity = entity;
        return requestMove(predictTarget(entity), speed);
    }

    public boolean moveTo(Path supplied, double speed) {
        if (!serverThread()) return false;
        if (TacticsRuntime.redirects(npc)) return true;
        if (supplied == null) { stop(); return false; }
        // Only an EntityQueryPath keeps a chase; any other path becomes a fixed goal at its target
        // block, and a null path stops navigation.
        chaseEntity = supplied instanceof EntityQueryPath query
            ? query.entity : null;
        return requestMove(supplied.getTarget(), speed);
    }

    @Override
    public void setSpeedModifier(double speed) {
        this.speedModifier = normalizeSpeed(speed);
    }

    /**
     * Clamps to 0.05..4.0 and maps NaN or infinity to 1.0; for example, 6.0 becomes 4.0. In
     * walking-only modes without the sprint setting, the result is capped at 1.0, so 1.5 becomes
     * 1.0.
     */
    private double normalizeSpeed(double speed) {
        double normalized = Double.isFinite(speed)
            ? Mth.clamp(speed, 0.05, 4.0) : 1.0;
        boolean walkingOnly = (mode == 3 || mode >= 5)
            && !(((IDataAIPathfinding) npc.ais).zenvania$getAllowSprint());
        return walkingOnly ? Math.min(1.0, normalized) : normalized;
    }

    /**
     * Shared by all moveTo overloads; returns true for every accepted request, even when the route
     * is only scheduled.
     */
    private boolean requestMove(BlockPos target, double speed) {
        if (!serverThread() || target == null || !terrain.loaded(target)) return false;
        BlockPos goal = terrain.resolveTarget(target, wallMode);
        // A goal moved by more than squared distance 4 counts as new and clears the failure
        // counters; a goal nudged by one block keeps the current backoff.
        boolean changed = requestedTarget == null || requestedTarget.distSqr(goal) > 4.0;
        requestedTarget = goal;
        speedModifier = normalizeSpeed(speed);
        // Combat and wall modes can stop here when already in attack position; the goal and speed
        // are still recorded, so the move continues later.
        if ((combatMode() || wallMode) && holdFiringPosition()) return true;
        if (changed) {
            failedSearches = 0;
            retryTicks = 0;
        }
        if (hasArrived()) { finishNavigation(); return true; }
        // A legacy move in progress is not interrupted; tick picks up the new goal once it ends.
        if (controlledMode() && legacyMovement.busy()) return true;
        goal = planningTarget();

        // An unfinished active path is kept when it leads to the same goal (the final goal in mode
        // 7, the route target otherwise) under compatible tactics; then only the next segment is
        // prefetched.
        if (activeRoute != null && path != null && !path.isDone()
            && (mode == 7
            ? sameGoal(activeFinalTarget, goal)
            : activeRoute.target().distanceSquared(grid(goal)) <= 4.0)
            && tacticsCompatible(activeTactics, combatTactics())) {
            prefetchSegment();
            return true;
        }

        // Mode 7 compares final goals, since a ready segment's own target is an intermediate
        // block.
        if (readyRoute != null
            && (mode == 7
            ? sameGoal(readyFinalTarget, goal)
            : readyRoute.target().equals(grid(goal))) && readyIsUsable()) {
            install(readyRoute);
            readyRoute = null;
        } else prepare(goal, 0);
        return true;
    }

    /**
     * Traffic fallback reports mode 3 for modes 5 and up; because pollWork compares settings,
     * toggling the fallback cancels a search started under the other value.
     */
    private RoutePlanner.Settings settings() {
        IDataAIPathfinding data = (IDataAIPathfinding) npc.ais;
        return new RoutePlanner.Settings(
            trafficFallback && mode >= 5 ? 3 : mode,
            data.zenvania$getWalkTendency(),
            data.zenvania$getJumpTendency(),
            data.zenvania$getParkourMaxDist(),
            NpcPathfindingConfig.maxDropHeight, NpcPathfindingConfig.maxSearchNodes,
            data.zenvania$getWallPreference());
    }

    private void prepare(BlockPos target, int accuracy) {
        prepareFrom(currentFeetPos(), target, accuracy, false);
    }

    /**
     * True within squared distance 4: offsets (1,1,0) give 2 and match, while (2,1,0) give 5 and
     * do not. A null previous goal never matches.
     */
    private static boolean sameGoal(BlockPos previous, BlockPos current) {
        return previous != null && previous.distSqr(current) <= 4.0;
    }

    // Segmented planning: start computing the next segment from the end of the active one.
    private void prefetchSegment() {
        // Prefetch only runs in mode 7 without fallback, with an active route, no ready result
        // yet, and an active final goal that still matches the request.
        if (mode != 7 || trafficFallback
            || activeRoute == null || requestedTarget == null
            || readyRoute != null
            || !sameGoal(activeFinalTarget, requestedTarget)) return;
        // The last step of the active segment becomes the start of the next search.
        GridPos end = activeRoute.steps().get(activeRoute.steps().size() - 1).position();
        // No prefetch is needed when the segment already ends on the goal block.
        if (!end.equals(grid(requestedTarget))) {
            prepareFrom(block(end), requestedTarget, 0, true);
        }
    }

    private void prepareFrom(BlockPos start, BlockPos target, int accuracy, boolean prefetch) {
        // Backoff and airborne waits suppress every new search, including prefetches.
        if (!serverThread() || retryTicks > 0 || waitingForLanding) return;
        // A size change stops navigation here and restores the goal before the new search captures
        // its settings.
        refreshBodyDimensions();
        RoutePlanner.Settings current = settings();
        CombatTactics currentTactics = combatTactics();
        // While tactics are active, a running non-prefetch search with equal settings and
        // compatible tactics is left alone even if its goal differs.
        if (pendingTarget != null && !pendingPrefetch && !prefetch
            && TacticsRuntime.active(npc)
            && current.equals(pendingSettings)
            && tacticsCompatible(pendingTactics, currentTactics)) return;
        // A running search for the same final goal is reused; a prefetch request reuses it only
        // from the same start block, and a normal request reuses a prefetch only if it starts at
        // the same block.
        if (pendingTarget != null && sameGoal(pendingFinalTarget, target)
            && current.equals(pendingSettings)
            && (pendingPrefetch == prefetch || pendingStart.equals(grid(start)))
            && (!prefetch || pendingStart.equals(grid(start)))
            && tacticsCompatible(pendingTactics, currentTactics)) return;
        // Only one search exists at a time, so the previous one and any unused ready result are
        // discarded.
        cancelWork();
        readyRoute = null;
        // Both the per-level budget and a snapshot slot are required; on refusal the request is
        // retried after two ticks.
        if (!PathComputationBudget.tryAcquire(level)) {
            retryTicks = 2;
            return;
        }
        if (!AsyncPathService.beginSnapshot()) {
            retryTicks = 2;
            return;
        }
        try {
            // Mode 7 without fallback searches only to an intermediate goal from
            // SegmentedPlanning, resolved without wall handling; otherwise the search uses the
            // goal itself.
            pendingTarget = mode == 7 && !trafficFallback
                ? terrain.resolveTarget(block(SegmentedPlanning
                .nextGoal(grid(start), grid(target))), false)
                : target.immutable();
            pendingFinalTarget = target.immutable();
            pendingPrefetch = prefetch;
            pendingStart = grid(start);
            // Accuracy is clamped to 0..4, so 7 becomes 4 and -1 becomes 0.
            pendingAccuracy = Math.max(0, Math.min(4, accuracy));
            pendingTieSeed = chaseEntity == null
                && !TacticsRuntime.active(npc)
                ? 0 : npc.getRandom().nextInt();
            pendingSettings = current;
            pendingTactics = currentTactics;
            // Expired failed edges are dropped first, and the rest are frozen into an immutable
            // set for the background search.
            failedEdges.entrySet().removeIf(entry -> entry.getValue() <= level.getGameTime());
            pendingFailures = Set.copyOf(failedEdges.keySet());
            // This only begins the capture; pollWork continues it across later ticks.
            snapshot = terrain.begin(start, pendingTarget);
            workStartedTick = level.getGameTime();
        } catch (RuntimeException error) {
            AsyncPathService.endSnapshot();
            pendingTarget = null;
            retryTicks = 20;
            ZenvaNia.LOG.warn("Cannot capture NPC terrain", error);
        }
    }

    /**
     * Advances the pending search by one stage per call: capture more terrain, submit the frozen
     * snapshot, or collect the result.
     */
    private void pollWork() {
        if (pendingTarget == null) return;
        // The search is abandoned when settings or tactics change, when the mode-7 goal moves away
        // (unless tactics are active and the search is not a prefetch), or when it times out.
        if (!settings().equals(pendingSettings)
            || !tacticsCompatible(pendingTactics, combatTactics())
            || mode == 7 && requestedTarget != null
            && !sameGoal(pendingFinalTarget, requestedTarget)
            && !(TacticsRuntime.active(npc) && !pendingPrefetch)
            || level.getGameTime() - workStartedTick > (snapshot != null ? 800 : 200)) {
            cancelWork();
            retryTicks = 2;
            return;
        }
        if (snapshot != null) {
            // The budget grants a number of blocks for this tick; 0 means waiting until the next
            // one.
            int count = PathComputationBudget.acquireSnapshotBlocks(level);
            if (count == 0) return;
            try {
                // capture returns false until the whole area is sampled, and the remaining work
                // continues on later ticks.
                if (!snapshot.capture(count)) return;
                TerrainSnapshot input = snapshot.freeze();
                snapshot = null;
                // The slot is released as soon as the snapshot is frozen, before the search is
                // submitted.
                AsyncPathService.endSnapshot();
                calculation = AsyncPathService.submit(input, pendingSettings, pendingStart,
                    grid(pendingTarget), pendingAccuracy, pendingFailures,
                    pendingTactics, pendingTieSeed);
                if (wallMode) workStartedTick = level.getGameTime();
                // A null future means the service refused the job; the request is retried after 4
                // ticks.
                if (calculation == null) {
                    cancelWork();
                    retryTicks = 4;
                }
            } catch (RuntimeException error) {
                cancelWork();
                retryTicks = 20;
                ZenvaNia.LOG.warn("Cannot sample NPC terrain", error);
            }
            return;
        }
        // Returns at once until the future is done, so the server thread never blocks on get().
        if (calculation == null || !calculation.isDone()) return;
        try {
            PlannedRoute result = calculation.get();
            // A usable result whose endpoint satisfies combat range becomes readyRoute; an
            // unusable one counts as a failure with growing backoff; a usable result out of range
            // just retries after 2 ticks.
            if (PathNavigationRules.usableSearchResult(result)
                && routeEndpointInRange(result)) {
                readyRoute = result;
                readyTactics = pendingTactics;
                readyTick = level.getGameTime();
                readyFinalTarget = pendingFinalTarget;
                readyPrefetch = pendingPrefetch;
            } else if (!PathNavigationRules.usableSearchResult(result)) {
                failedSearches++;
                // Backoff grows by 4 ticks per failure starting from 10 and caps at 60: one
                // failure gives 10, five give 26, and fourteen or more give 60.
                retryTicks = Math.min(60, 6 + failedSearches * 4);
                // A takeoff that cannot be reached again is given up: the next search aims at the goal.
                parkourRecovery.returned();
            } else retryTicks = 2;
        } catch (CancellationException ignored) {
            retryTicks = 2;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored on the server thread.
            Thread.currentThread().interrupt();
            retryTicks = 20;
        } catch (ExecutionException error) {
            failedSearches++;
            retryTicks = 20;
            ZenvaNia.LOG.warn("NPC route calculation failed", error.getCause());
        } finally {
            calculation = null;
            pendingTarget = null;
            pendingFinalTarget = null;
            pendingFailures = null;
        }
    }

    // A computed route is only taken if it is fresh, starts where the NPC stands and still fits the terrain.
    private boolean readyIsUsable() {
        // Fresh means at most 40 ticks old, or 200 for a prefetch, so a route ready at tick 1000
        // is stale at tick 1041. The first step's support must be none or equal the NPC's current
        // up direction.
        return readyRoute != null
            && level.getGameTime() - readyTick <= (readyPrefetch ? 200 : 40)
            && readyRoute.steps().get(0).position().equals(grid(currentFeetPos()))
            && (readyRoute.steps().get(0).support() == null
            || readyRoute.steps().get(0).support() == AttachmentState.of(npc).up())
            && tacticsCompatible(readyTactics, combatTactics())
            && routeEndpointInRange(readyRoute)
            && routeIsValid(readyRoute);
    }

    /**
     * Surface routes, whose first step has a support, check every surface step as an attachment
     * point and every change of support as a legal turn, while STEP, DROP and LADDER steps need
     * standable ground. Plain routes need a clear body with a wall or footing for WALL steps and
     * standable ground for the rest.
     */
    private boolean routeIsValid(PlannedRoute route) {
        if (route.steps().get(0).support() != null) {
            AttachmentState state = AttachmentState.of(npc);
            PlannedRoute.Step previous = null;
            for (PlannedRoute.Step step : route.steps()) {
                if (step.action() != Action.STEP && step.action() != Action.DROP
                    && step.action() != Action.LADDER) {
                    if (!state.valid(vector(step.foot()), step.support())) return false;
                } else if (!terrain.standable(block(step.position()), true)) return false;
                // Consecutive steps with different supports must be turnable from the earlier foot
                // point to the later one.
                if (previous != null && previous.support() != step.support()
                    && !state.canTurn(vector(previous.foot()), previous.support(),
                    vector(step.foot()), step.support())) return false;
                previous = step;
            }
            return true;
        }
        for (PlannedRoute.Step step : route.steps()) {
            BlockPos pos = block(step.position());
            boolean valid = step.action() == Action.WALL
                ? terrain.bodyClear(pos)
                && (terrain.wallDirection(pos) != null || terrain.standable(pos, false))
                : terrain.standable(pos, true);
            if (!valid) return false;
        }
        return true;
    }

    /**
     * Promotes the ready tactics and final goal to active; a successful install resets the failure
     * count and ends traffic fallback.
     */
    private void install(PlannedRoute route) {
        path = toPath(route);
        activeRoute = route;
        failedSearches = 0;
        trafficFallback = false;
        activeTactics = readyTactics;
        activeFinalTarget = readyFinalTarget;
    }

    /**
     * Requires requestedTarget to be non-null; returns the takeoff block while recovery is
     * returning, otherwise the requested goal.
     */
    private BlockPos planningTarget() {
        return block(parkourRecovery.target(grid(requestedTarget)));
    }

    /**
     * Runs once the NPC is back on the takeoff: recovery ends and everything planned toward the
     * takeoff is dropped, so the next tick plans for the real goal with fresh counters.
     */
    private void finishReturn() {
        parkourRecovery.returned();
        path = null;
        activeRoute = null;
        readyRoute = null;
        cancelWork();
        legacyMovement.reset();
        retryTicks = 0;
        failedSearches = 0;
        haltMovement();
    }

    /**
     * Each call checks preconditions, polls the search, updates the chase goal, installs a ready
     * route, then moves along the path; each early return skips everything after it.
     */
    public void tick() {
        if (!serverThread()) return;
        // Checked every tick so that a size change, such as attaching to a surface, replans at
        // once.
        refreshBodyDimensions();
        if (!npc.isAlive() || npc.isRemoved()) { stop(); return; }
        // Tactics that hold the NPC in place clear navigation on every tick they apply.
        if (TacticsRuntime.holdsPosition(npc)) {
            stop();
            holdWallPosition();
            return;
        }
        // Advances the inherited tick counter, which the base tick would otherwise maintain.
        tick++;
        if (retryTicks > 0) retryTicks--;
        // A knockback pending while attached drops all planning and holds; backoff is cleared so
        // planning resumes once it passes.
        if (wallMode && AttachmentState.of(npc).attached()
            && AttachmentState.of(npc).knockbackPending()) {
            cancelWork();
            readyRoute = null;
            path = null;
            activeRoute = null;
            retryTicks = 0;
            haltMovement();
            holdWallPosition();
            return;
        }
        // The search keeps progressing even on ticks that end early below.
        pollWork();

        if (requestedTarget == null) {
            holdWallPosition();
            return;
        }
        // A chase re-predicts its goal every tick, and a dead or removed target ends the move.
        if (chaseEntity != null) {
            if (chaseEntity.isRemoved() || !chaseEntity.isAlive()) { stop(); return; }
            requestedTarget = terrain.resolveTarget(predictTarget(chaseEntity), wallMode);
        }
        // An active route planned for other tactics, or whose end no longer satisfies combat
        // range, is discarded and replanned further down.
        if (activeRoute != null
            && (!tacticsCompatible(activeTactics, combatTactics())
            || !routeEndpointInRange(activeRoute))) {
            cancelWork();
            readyRoute = null;
            path = null;
            activeRoute = null;
            retryTicks = 0;
            haltMovement();
        }
        if ((combatMode() || wallMode) && holdFiringPosition()) return;
        if (hasArrived()) { finishNavigation(); return; }
        // Traffic can hold the NPC still while keeping the route.
        if (TrafficController.holdNavigation(npc)) { haltMovement(); return; }
        // While the legacy controller runs a move, it owns the whole tick.
        if (controlledMode() && legacyMovement.tick()) return;

        // While airborne after a failure, nothing moves until landing.
        if (waitingForLanding) {
            if (!npc.onGround()) { haltMovement(); return; }
            waitingForLanding = false;
        }

        // Reaching the takeoff within 0.1 blocks ends recovery before the route logic.
        if (parkourRecovery.returning() && arrivedAt(planningTarget(), 0.1)) finishReturn();
        // A running recovery nudge finishes before anything else happens.
        if (recoveryTicks > 0) { applyRecovery(); return; }

        // A ready route is installed only if it targets the current goal, is still usable and, for
        // a prefetch, the active path has finished; while tactics are active, a non-prefetch route
        // with a different goal is also accepted.
        if (readyRoute != null) {
            boolean targetMatches = mode == 7 && !trafficFallback
                ? sameGoal(readyFinalTarget, planningTarget())
                : readyRoute.target().distanceSquared(grid(planningTarget())) <= 4.0;
            if (!targetMatches && (!TacticsRuntime.active(npc) || readyPrefetch)
                || !readyIsUsable()
                || readyPrefetch && path != null && !path.isDone()) {
                // A fresh prefetch for the right goal is kept even when not yet usable, since it
                // starts where the active segment ends; mismatched, stale or non-prefetch results
                // are dropped.
                if (!targetMatches
                    || level.getGameTime() - readyTick
                    > (readyPrefetch ? 200 : 40) || !readyPrefetch) {
                    readyRoute = null;
                }
            } else {
                install(readyRoute);
                readyRoute = null;
            }
        }
        // Without a path, the move gives up after 8 failures once the backoff has run out;
        // otherwise a search starts and the NPC holds still.
        if (path == null || path.isDone()) {
            if (failedSearches >= 8 && retryTicks == 0) {
                finishNavigation();
                return;
            }
            activeRoute = null;
            prepare(planningTarget(), 0);
            haltMovement();
            holdWallPosition();
            return;
        }

        // If the next node no longer fits the terrain, the route is abandoned without recording a
        // failed edge.
        if (!nextStepValid()) { recoverJump(null, null); return; }
        prefetchSegment();
        followRoute();
        // followRoute may have finished navigation or dropped the path.
        if (path == null || path.isDone()) return;

        // Wall mode dispatches on the next step: supported surface steps are driven by the
        // attachment, WALL steps by the wall controller, and all other steps release the surface
        // and walk or climb.
        if (wallMode) {
            Step step = activeRoute.steps().get(path.getNextNodeIndex());
            if (step.support() != null
                && (step.action() == Action.WALK || step.action() == Action.WALL)) {
                // An NPC falling toward an upward support is neither attached nor grounded, so
                // ground control steers it until it lands.
                if (step.support() == SupportDirection.UP
                    && !AttachmentState.of(npc).attached() && !npc.onGround()) {
                    wallMovement.reset();
                    if (!groundMovement.followLadder()) groundMovement.follow();
                    return;
                }
                groundMovement.reset();
                wallMovement.reset();
                // A refused drive means the step cannot be reached, so the route is dropped.
                if (!AttachmentState.of(npc).drive(nextPosition(), step.support(), speedModifier)) {
                    recoverJump(null, null);
                }
                return;
            }
            if (nextAction() == Action.WALL) {
                groundMovement.reset();
                wallMovement.follow();
                return;
            }
            AttachmentState.of(npc).releaseGround();
            wallMovement.reset();
            if (!groundMovement.followLadder()) groundMovement.follow();
            return;
        }
        // Outside wall mode, the ground controller gets the first chance at ladder steps.
        if (groundMovement.followLadder()) return;

        // Except in mode 3 and modes 5 and up, steering uses move control plus the legacy
        // controller; combat mode uses the ground controller for every action except PARKOUR and
        // STEP.
        if (mode != 3 && mode < 5) {
            if (combatMode() && nextAction() != Action.PARKOUR
                && nextAction() != Action.STEP) groundMovement.follow();
            else {
                if (combatMode()) groundMovement.reset();
                Vec3 next = nextPosition();
                npc.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
                legacyMovement.applyEnhancedMovement();
            }
        } else groundMovement.follow();
    }

    /**
     * Checks the upcoming node against live terrain before the NPC moves toward it.
     */
    private boolean nextStepValid() {
        BlockPos pos = path.getNextNodePos();
        if (wallMode && activeRoute != null) {
            Step step = activeRoute.steps().get(path.getNextNodeIndex());
            if (step.support() != null) {
                if (step.action() == Action.STEP || step.action() == Action.DROP
                    || step.action() == Action.LADDER) {
                    return terrain.standable(pos, true);
                }
                AttachmentState state = AttachmentState.of(npc);
                if (step.support() == SupportDirection.UP
                    && !state.attached() && !npc.onGround()) {
                    return terrain.standable(pos, true);
                }
                // When a turn is due, only the target foot point must be valid; on the same
                // support, the straight line from the current position must stay valid.
                if (state.up() != step.support()) {
                    return state.valid(vector(step.foot()), step.support());
                }
                return state.line(npc.position(), vector(step.foot()), step.support());
            }
        }
        // When attached and heading for a WALL step, the wall is looked up at the node or the
        // block below, and its opposite side becomes the support normal.
        if (wallMode && activeRoute != null && nextAction() == Action.WALL
            && AttachmentState.of(npc).attached()) {
            Direction wall = terrain.wallDirection(pos);
            if (wall == null) wall = terrain.wallDirection(pos.below());
            if (wall == null) return false;
            SupportDirection normal = SupportDirection.from(wall.getOpposite());
            AttachmentState state = AttachmentState.of(npc);
            Vec3 target = nextPosition();
            return state.up() == normal
                ? state.line(npc.position(), target, normal)
                : state.valid(target, normal);
        }
        // Gaps between steps of the same action above squared distance 2 need a clear line:
        // offsets (1,1,0) give 2 and skip the check, while (2,0,0) give 4 and are checked, along
        // the ground for WALK and along the climb for WALL and LADDER.
        if (wallMode && activeRoute != null && path.getNextNodeIndex() > 0) {
            Step previous = activeRoute.steps().get(path.getNextNodeIndex() - 1);
            if (previous.action() == nextAction()
                && pos.distSqr(block(previous.position())) > 2.0) {
                if (nextAction() == Action.WALK && npc.onGround()
                    && !terrain.groundLineClear(npc.position(), nextPosition())) return false;
                if ((nextAction() == Action.WALL || nextAction() == Action.LADDER)
                    && !terrain.climbLineClear(block(previous.position()), pos,
                    nextAction() == Action.LADDER)) return false;
            }
        }
        // Mode 5 also checks the ground line for a WALK node more than squared distance 2 from the
        // feet.
        if (mode == 5 && npc.onGround() && nextAction() == Action.WALK
            && pos.distSqr(currentFeetPos()) > 2.0
            && !terrain.groundLineClear(npc.position(), nextPosition())) return false;
        return nextAction() == Action.WALL
            ? terrain.bodyClear(pos)
            && (terrain.wallDirection(pos) != null || terrain.standable(pos, false))
            : terrain.standable(pos, true);
    }

    /**
     * Advances past every node the NPC has already reached this tick, then handles arrival at the
     * end of the route.
     */
    private void followRoute() {
        while (path != null && !path.isDone()) {
            Vec3 next = nextPosition();
            Step step = activeRoute.steps().get(path.getNextNodeIndex());
            if (wallMode && step.support() != null
                && (step.action() == Action.WALK || step.action() == Action.WALL)) {
                AttachmentState state = AttachmentState.of(npc);
                // The support change happens as soon as the step becomes next: it must be a legal
                // turn and the attach must succeed, or the route is dropped.
                if (state.up() != step.support()) {
                    if (!state.canTurn(npc.position(), state.up(), next, step.support())
                        || !state.attach(step.support(), next)) {
                        recoverJump(null, null);
                        return;
                    }
                }
                // Surface steps count as reached within 0.025 blocks.
                if (npc.position().distanceTo(next) > 0.025) return;
                // In a custom combat chase, the last node of a reaching route is never advanced;
                // the NPC waits there and replans only if the endpoint falls out of range.
                if (path.getNextNodeIndex() == path.getNodeCount() - 1
                    && activeRoute.reached() && customCombatChase()) {
                    if (!routeEndpointInRange(activeRoute)) recomputePath();
                    return;
                }
                path.advance();
                continue;
            }
            // Leaving a surface for a non-WALL step detaches before the ground check.
            if (wallMode && AttachmentState.of(npc).attached() && nextAction() != Action.WALL) {
                AttachmentState.of(npc).releaseGround();
            }
            boolean returningToTakeoff = parkourRecovery.returning()
                && path.getNextNodePos().equals(planningTarget());
            boolean strictFinal = activeRoute != null && activeRoute.reached()
                && path.getNextNodeIndex() == path.getNodeCount() - 1
                && (mode == 1 || mode == 4);
            // The node counts as reached within 0.3 blocks horizontally (0.09 squared) and 0.35
            // vertically. The horizontal limit tightens to 0.1 when returning to the takeoff or at
            // the last node of a reaching route in modes 1 and 4, and the vertical limit tightens
            // to 0.1 only in the latter case.
            double radiusSquared = returningToTakeoff || strictFinal ? 0.01 : 0.09;
            double heightTolerance = strictFinal ? 0.1 : 0.35;
            if (!PathNavigationRules.nodeReached(npc.getX(), npc.getBoundingBox().minY, npc.getZ(),
                next.x, next.y, next.z, radiusSquared, heightTolerance)) return;
            // Outside wall mode, a PARKOUR node counts only once the NPC has landed.
            if (!wallMode && nextAction() == Action.PARKOUR && !npc.onGround()) return;
            path.advance();
        }
        wallMovement.reset();
        // Completion requires the route to reach the current planning target; a segment ending
        // short leaves the path done, and the next tick plans the following segment.
        if (activeRoute != null && activeRoute.reached()
            && activeRoute.target().equals(grid(planningTarget()))) {
            if (parkourRecovery.returning()) {
                finishReturn();
            } else if (combatChaseTarget()) {
                // A combat chase keeps its goal: the route is dropped, but the move stays active
                // and replans toward the moving target.
                cancelWork();
                readyRoute = null;
                activeRoute = null;
                path = null;
                retryTicks = 0;
                haltMovement();
            } else finishNavigation();
        }
    }

    /**
     * Wall routes carry exact foot points; other nodes use the standing point of the node block.
     */
    Vec3 nextPosition() {
        if (wallMode && activeRoute != null) {
            Step step = activeRoute.steps().get(path.getNextNodeIndex());
            if (step.foot() != null) return vector(step.foot());
        }
        return terrain.nodePosition(path.getNextNodePos());
    }

    BlockPos nextNodePos() { return path == null ? null : path.getNextNodePos(); }
    /**
     * Defaults to WALK when there is no route or the index lies outside it.
     */
    Action nextAction() {
        int index = path == null ? -1 : path.getNextNodeIndex();
        return activeRoute != null && index >= 0 && index < activeRoute.steps().size()
            ? activeRoute.steps().get(index).action() : Action.WALK;
    }

    @Override
    public BlockPos getTargetPos() {
        return requestedTarget != null ? planningTarget() : pendingTarget;
    }

    /**
     * Restarts the search at once with the backoff cleared; a legacy move in progress keeps its
     * path.
     */
    @Override
    public void recomputePath() {
        if (!serverThread() || requestedTarget == null) return;
        cancelWork();
        readyRoute = null;
        if (!legacyMovement.busy()) {
            path = null;
            activeRoute = null;
        }
        retryTicks = 0;
        prepare(planningTarget(), 0);
    }

    /**
     * The fallback makes settings() report mode 3 for modes 5 and up and stops mode 7 from
     * segmenting; install clears it again.
     */
    public void trafficReplan() {
        if (!serverThread() || requestedTarget == null) return;
        trafficFallback = true;
        recomputePath();
    }

    /**
     * Acts only while attached and moving: it drops the route and waits 2 ticks before replanning.
     */
    public void externalKnockback() {
        if (!serverThread() || !AttachmentState.of(npc).attached() || requestedTarget == null) return;
        cancelWork();
        readyRoute = null;
        path = null;
        activeRoute = null;
        retryTicks = 2;
        haltMovement();
    }

    /**
     * A detach caused by knockback may leave the NPC waiting to land, depending on the ground and
     * water checks in PathNavigationRules; all routes are dropped.
     */
    public void attachmentKnockbackDetached() {
        if (!serverThread()) return;
        wallMovement.reset();
        groundMovement.reset();
        waitingForLanding = PathNavigationRules.waitAfterKnockbackDetach(true, npc.onGround(), npc.isInWater());
        cancelWork();
        readyRoute = null;
        path = null;
        activeRoute = null;
        retryTicks = 0;
        haltMovement();
    }

    /**
     * Combines whether a goal exists with whether the current path is missing or finished.
     */
    @Override public boolean isDone() {
        return PathNavigationRules.done(requestedTarget != null, path == null || path.isDone());
    }

    /**
     * Uses a radius of 0.1 in legacy and combat modes, 0.3 in wall mode and 0.8 otherwise; never
     * arrived while airborne outside wall mode or during a custom combat chase.
     */
    private boolean hasArrived() {
        if (waitingForLanding || requestedTarget == null
            || controlledMode() && legacyMovement.busy()) return false;
        if (!npc.onGround() && !npc.isInWater() && !wallMode) return false;
        if ((combatMode() || wallMode) && customCombatChase()) return false;
        return arrivedAt(requestedTarget, controlledMode() ? 0.1 : wallMode ? 0.3 : 0.8);
    }

    /**
     * Attached NPCs compare distance to the surface foot point in 3D; others compare horizontally
     * with a 0.35 vertical tolerance. For example, offsets of 0.2 and 0.2 give 0.08, which is
     * within 0.09 for a radius of 0.3.
     */
    private boolean arrivedAt(BlockPos target, double radius) {
        if (wallMode && AttachmentState.of(npc).attached()) {
            AttachmentState state = AttachmentState.of(npc);
            Vec3 point = terrain.surfaceFoot(target, state.up());
            return state.valid(npc.position(), state.up())
                && npc.position().distanceTo(point) <= radius;
        }
        // Airborne NPCs count only in wall mode on a climbable spot: a clear body with a wall
        // beside it or a ladder.
        if (!npc.onGround() && !npc.isInWater()
            && (!wallMode || !terrain.bodyClear(currentFeetPos())
            || terrain.wallDirection(currentFeetPos()) == null
            && !terrain.ladder(currentFeetPos()))) return false;
        Vec3 point = terrain.nodePosition(target);
        double dx = npc.getX() - point.x;
        double dz = npc.getZ() - point.z;
        return dx * dx + dz * dz <= radius * radius
            && Math.abs(npc.getBoundingBox().minY - point.y) < 0.35;
    }

    /**
     * Ends the move and keeps a wall-mode NPC on its surface or ladder.
     */
    private void finishNavigation() { stop(); holdWallPosition(); }

    @Override
    public void stop() {
        trafficFallback = false;
        super.stop();
        requestedTarget = null;
        chaseEntity = null;
        activeRoute = null;
        readyRoute = null;
        pendingFinalTarget = null;
        readyFinalTarget = null;
        activeFinalTarget = null;
        activeTactics = null;
        readyTactics = null;
        cancelWork();
        retryTicks = 0;
        failedSearches = 0;
        recoveryTicks = 0;
        failedEdges.clear();
        waitingForLanding = false;
        parkourRecovery.reset();
        if (legacyMovement != null) legacyMovement.reset();
        if (wallMovement != null) wallMovement.reset();
        if (groundMovement != null) groundMovement.reset();
        if (npc != null && !level.isClientSide) haltMovement();
    }

    /**
     * Releases an open snapshot slot, cancels the future and clears the pending fields; ready and
     * active routes are untouched.
     */
    private void cancelWork() {
        if (snapshot != null) {
            snapshot = null;
            AsyncPathService.endSnapshot();
        }
        AsyncPathService.cancel(calculation);
        calculation = null;
        pendingTarget = null;
        pendingFinalTarget = null;
        pendingFailures = null;
    }

    /**
     * With both blocks given, the failure is a jump: the takeoff becomes the recovery target and
     * the edge is banned for 80 ticks. Without them, the call only abandons the route and backs
     * off 2 ticks.
     */
    void recoverJump(BlockPos takeoff, BlockPos landing) {
        if (takeoff != null && landing != null) {
            parkourRecovery.failed(grid(takeoff));
            if (failedEdges.size() >= 32) failedEdges.clear();
            failedEdges.put(new PlannedRoute.Edge(grid(takeoff), grid(landing)),
                level.getGameTime() + 80L);
        }
        cancelWork();
        readyRoute = null;
        path = null;
        activeRoute = null;
        legacyMovement.reset();
        wallMovement.reset();
        groundMovement.reset();
        retryTicks = 2;
        haltMovement();
        npc.setDeltaMovement(0.0, npc.getDeltaMovement().y, 0.0);
        // The NPC waits to land only if airborne and not held by a surface or a ladder.
        waitingForLanding = !npc.onGround()
            && (!wallMode || !AttachmentState.of(npc).attached()
            && !terrain.ladder(currentFeetPos()));
        // An airborne NPC held by a wall or ladder stays there instead of being nudged.
        if (wallMode && !waitingForLanding && !npc.onGround()) { holdWallPosition(); return; }
        if (waitingForLanding || parkourRecovery.returning()) return;
        // Nudge the NPC towards the first standable neighbour.
        for (int[] d : TerrainSnapshot.HORIZONTAL) {
            BlockPos side = currentFeetPos().offset(d[0], 0, d[1]);
            if (terrain.standable(side, false)) {
                // The first standable neighbour in TerrainSnapshot.HORIZONTAL order wins; an
                // offset of (1, 0) moves the NPC 0.12 blocks per tick along x for 5 ticks.
                recoveryMotion = new Vec3(d[0] * 0.12, 0.0, d[1] * 0.12);
                recoveryTicks = 5;
                return;
            }
        }
    }

    /**
     * When the nudge ends, the backoff is cleared so planning restarts on the next tick.
     */
    private void applyRecovery() {
        recoveryTicks--;
        haltMovement();
        npc.setDeltaMovement(recoveryMotion.x, npc.getDeltaMovement().y, recoveryMotion.z);
        npc.hasImpulse = true;
        if (recoveryTicks == 0) retryTicks = 0;
    }

    /**
     * Aims move control at the current position with speed 0 and clears forward, strafe, jump and
     * sprint input.
     */
    void haltMovement() {
        if (wallMode) AttachmentState.of(npc).setMotion(Vec3.ZERO);
        npc.getMoveControl().setWantedPosition(npc.getX(), npc.getY(), npc.getZ(), 0.0);
        npc.setZza(0.0F);
        npc.setXxa(0.0F);
        npc.setJumping(false);
        npc.setSprinting(false);
    }

    /**
     * Runs after the AI's own movement: a surface sprints only while it has motion, traffic
     * overrides take precedence, and then the wall, legacy or ground controller applies its lock.
     * Sprint is finally cleared unless allowed.
     */
    public void applyPostAiMovementLock() {
        if (!serverThread()) return;
        if (surfaceControlled()) {
            npc.setSprinting(maySprint()
                && AttachmentState.of(npc).motion().lengthSqr() > 1.0E-6);
            npc.setJumping(false);
            return;
        }
        if (TrafficController.overridesMovement(npc)) return;
        if (wallMode) {
            if (groundMovement.directMovement()) groundMovement.applyPostAiMovement();
            else wallMovement.applyPostAiMovement();
        } else if (!groundMovement.directMovement()
            && mode != 3 && mode < 5
            && (!combatMode() || legacyMovement.busy())) {
            if (recoveryTicks > 0) {
                haltMovement();
                npc.setDeltaMovement(recoveryMotion.x, npc.getDeltaMovement().y, recoveryMotion.z);
                npc.hasImpulse = true;
            } else legacyMovement.applyPostAiMovementLock();
        } else groundMovement.applyPostAiMovement();
        if (!maySprint()) npc.setSprinting(false);
    }

    // Leads the target by its current motion, falling back to its feet when the predicted spot is unusable.
    private BlockPos predictTarget(Entity entity) {
        // Motion is scaled by 4 ticks and capped at 4 blocks horizontally: (0.3, 0, 0.4) leads 2
        // blocks, while (1.5, 0, 2) would lead 10 and is scaled to 4. A grounded target falls back
        // to its feet when the predicted block is not standable or its stand height differs by
        // more than 0.35.
        BlockPos feet = terrain.feetPosition(entity);
        Vec3 lead = entity.getDeltaMovement().scale(4.0);
        double horizontal = Math.sqrt(lead.x * lead.x + lead.z * lead.z);
        double scale = horizontal > 4.0 ? 4.0 / horizontal : 1.0;
        BlockPos predicted = BlockPos.containing(entity.getX() + lead.x * scale,
            feet.getY(), entity.getZ() + lead.z * scale);
        return entity.onGround() && (!terrain.standable(predicted, !wallMode)
            || Math.abs(standY(predicted) - entity.getBoundingBox().minY) > 0.35)
            ? feet : predicted;
    }

    /**
     * Wall mode builds attack tactics for a chase of the current target with onAttack 0. Combat
     * mode returns a retreat with zero ranges for onAttack 1 or 2, and attack tactics only for
     * onAttack 0 with chaseEntity as the target.
     */
    private CombatTactics combatTactics() {
        if (wallMode && !parkourRecovery.returning() && chaseEntity != null
            && chaseEntity == npc.getTarget()
            && npc.ais.onAttack == 0) {
            boolean ranged = wallRangedAttack();
            return attackTactics(chaseEntity, ranged, 0.0, ranged
                ? npc.stats.ranged.getRange() * 0.95
                : Math.sqrt(MeleeAttackReach.maximumDistanceSquared(
                npc.stats.melee.getRange(), npc.getBbWidth(),
                chaseEntity.getBbWidth())));
        }
        if (!combatMode() || parkourRecovery.returning()
            || TacticsRuntime.active(npc) || TacticsRuntime.noTactic(npc)) return null;
        Entity threat = npc.getTarget();
        if (threat == null || !threat.isAlive() || threat.isRemoved()) return null;
        boolean retreat = npc.ais.onAttack == 1 || npc.ais.onAttack == 2;
        if (retreat) return new CombatTactics(grid(terrain.feetPosition(threat)), true, 0.0, 0.0);
        if (npc.ais.onAttack != 0 || chaseEntity != threat) return null;
        boolean ranged = npc.inventory.getProjectile() != null
            && (npc.stats.ranged.getMeleeRange() <= 0
            || !npc.isInRange(threat, npc.stats.ranged.getMeleeRange()));
        if (!ranged) return attackTactics(threat, false, 0.0,
            Math.sqrt(MeleeAttackReach.maximumDistanceSquared(
                npc.stats.melee.getRange(), npc.getBbWidth(), threat.getBbWidth())));
        // For example, ranged range 20 and melee range 3 give a maximum of 18 and a minimum of
        // min(10.8, 4) = 4; a maximum of 1 or less gives no tactics.
        double maxRange = Math.min(32, npc.stats.ranged.getRange()) * 0.9;
        double minRange = Math.min(maxRange * 0.6, Math.max(2, npc.stats.ranged.getMeleeRange() + 1));
        return maxRange <= 1.0 ? null : attackTactics(threat, true, minRange, maxRange);
    }

    /**
     * Sight is required except for ranged fire type 2; melee also gets a no-sight distance from
     * both body widths, while ranged gets 0.
     */
    private CombatTactics attackTactics(Entity target, boolean ranged,
                                        double minimum, double maximum) {
        return new CombatTactics(grid(terrain.feetPosition(target)), false, minimum, maximum,
            !ranged || npc.stats.ranged.getFireType() != 2,
            new TerrainSnapshot.Point(target.getX(), target.getBoundingBox().minY, target.getZ()),
            new TerrainSnapshot.Point(target.getEyePosition().x, target.getEyePosition().y,
                target.getEyePosition().z), npc.getEyeHeight(), target.getEyeHeight(),
            ranged ? 0.0 : Math.sqrt(MeleeAttackReach.noSightDistanceSquared(
                npc.getBbWidth(), target.getBbWidth())));
    }

    /**
     * Only reaching routes in a custom combat chase are tested: the distance from the last foot
     * point to the threat, plus line of sight from the projected eye point, must satisfy the
     * tactics.
     */
    private boolean routeEndpointInRange(PlannedRoute route) {
        if (!route.reached() || !customCombatChase()) return true;
        CombatTactics tactics = combatTactics();
        if (tactics == null || tactics.exactThreat() == null) return true;
        Vec3 point = routePosition(route);
        double distance = point.distanceTo(new Vec3(tactics.exactThreat().x(),
            tactics.exactThreat().y(), tactics.exactThreat().z()));
        boolean hasSight = !tactics.requiresSight()
            || distance < tactics.noSightRange()
            || terrain.lineOfSight(routeEyePosition(route, point), chaseEntity.getEyePosition());
        return tactics.acceptsDistance(distance, hasSight);
    }

    /**
     * On a surface other than UP, the eye lies at 85% of the local body height along the surface
     * normal; otherwise it is at eye height straight up.
     */
    private Vec3 routeEyePosition(PlannedRoute route, Vec3 point) {
        Step step = route.steps().get(route.steps().size() - 1);
        SupportDirection normal = step.support();
        if (wallMode && normal != null && normal != SupportDirection.UP) {
            double height = AttachmentApi
                .getLocalDimensions(npc, npc.getPose()).height();
            return point.add(normal.x * height * 0.85,
                normal.y * height * 0.85, normal.z * height * 0.85);
        }
        return point.add(0.0, npc.getEyeHeight(), 0.0);
    }

    private Vec3 routePosition(PlannedRoute route) {
        Step step = route.steps().get(route.steps().size() - 1);
        return step.foot() != null ? vector(step.foot())
            : terrain.nodePosition(block(step.position()));
    }

    /**
     * Two nulls match and a single null never does; otherwise every range, flag and eye height
     * must be equal, and the threat may have moved up to squared distance 4.
     */
    private static boolean tacticsCompatible(CombatTactics previous, CombatTactics current) {
        if (previous == null || current == null) return previous == current;
        return previous.retreat() == current.retreat()
            && previous.minimumRange() == current.minimumRange()
            && previous.requiresSight() == current.requiresSight()
            && previous.eyeHeight() == current.eyeHeight()
            && previous.targetEyeHeight() == current.targetEyeHeight()
            && previous.noSightRange() == current.noSightRange()
            && previous.maximumRange() == current.maximumRange()
            && previous.threat().distanceSquared(current.threat()) <= 4.0;
    }

    /**
     * Stops in place when a melee chase can already hit the target, or when a ranged target lies
     * between the minimum and maximum range with sight where sight is required.
     */
    private boolean holdFiringPosition() {
        if ((!npc.onGround() && !wallMode) || legacyMovement.busy() || parkourRecovery.returning()) return false;
        if (wallMode && !npc.onGround()
            && !AttachmentState.of(npc).attached()
            && !terrain.ladder(currentFeetPos())) return false;
        if (customCombatChase()
            && meleeGoalCanContinue(chaseEntity)
            && canMeleeAttack(chaseEntity)) {
            holdCombatPosition();
            return true;
        }
        CombatTactics tactics = combatTactics();
        if (tactics == null || !tactics.ranged()) return false;
        double distance = Math.sqrt(MeleeAttackReach.distanceSquared(
            npc.getX(), npc.getY(), npc.getZ(),
            chaseEntity.getX(), chaseEntity.getBoundingBox().minY, chaseEntity.getZ()));
        if (distance < tactics.minimumRange() || distance > tactics.maximumRange()
            || tactics.requiresSight() && !npc.getSensing().hasLineOfSight(chaseEntity)) {
            return false;
        }
        holdCombatPosition();
        return true;
    }

    /**
     * Drops all routes and horizontal velocity but keeps the goal, so movement resumes once the
     * position no longer suffices.
     */
    private void holdCombatPosition() {
        cancelWork();
        readyRoute = null;
        path = null;
        activeRoute = null;
        haltMovement();
        npc.setDeltaMovement(0.0, npc.getDeltaMovement().y, 0.0);
        holdWallPosition();
    }

    /**
     * The chased entity must be the NPC's current target, alive and present, with onAttack 0.
     */
    private boolean combatChaseTarget() {
        return chaseEntity != null && chaseEntity == npc.getTarget()
            && chaseEntity.isAlive() && !chaseEntity.isRemoved() && npc.ais.onAttack == 0;
    }

    private boolean customCombatChase() {
        return PathNavigationRules.customCombatChase(
            combatChaseTarget(), wallMode, combatMode(),
            TacticsRuntime.active(npc), TacticsRuntime.noTactic(npc));
    }

    /**
     * The target must be within reach, and either inside the no-sight distance or visible.
     */
    private boolean canMeleeAttack(Entity target) {
        double distance = MeleeAttackReach.distanceSquared(npc.getX(), npc.getY(), npc.getZ(),
            target.getX(), target.getBoundingBox().minY, target.getZ());
        return distance <= MeleeAttackReach.maximumDistanceSquared(
            npc.stats.melee.getRange(), npc.getBbWidth(), target.getBbWidth())
            && (distance < MeleeAttackReach.noSightDistanceSquared(
            npc.getBbWidth(), target.getBbWidth()) || npc.canNpcSee(target));
    }

    /**
     * A projectile with melee range 0 or less rules melee out; with a positive melee range, the
     * target must lie within both the aggro range and the melee range.
     */
    private boolean meleeGoalCanContinue(Entity target) {
        int range = npc.stats.ranged.getMeleeRange();
        if (npc.inventory.getProjectile() != null && range <= 0) return false;
        return range <= 0 || npc.isInRange(target, npc.stats.aggroRange)
            && npc.isInRange(target, range);
    }

    private boolean wallRangedAttack() {
        return npc.inventory.getProjectile() != null
            && (npc.stats.ranged.getMeleeRange() <= 0
            || !npc.isInRange(chaseEntity, npc.stats.ranged.getMeleeRange()));
    }

    /**
     * An attached NPC holds on its surface, and a detached airborne NPC in a clear ladder block
     * holds there too; otherwise both controllers are reset.
     */
    private void holdWallPosition() {
        if (!wallMode) return;
        if (AttachmentState.of(npc).attached()) { wallMovement.hold(); return; }
        wallMovement.reset();
        groundMovement.reset();
        if (waitingForLanding) return;
        if (!npc.onGround() && terrain.bodyClear(currentFeetPos())
            && terrain.ladder(currentFeetPos())) {
            wallMovement.hold();
        }
    }

    private static GridPos grid(BlockPos pos) { return new GridPos(pos.getX(), pos.getY(), pos.getZ()); }
    private static BlockPos block(GridPos pos) { return new BlockPos(pos.x(), pos.y(), pos.z()); }
    private static Vec3 vector(TerrainSnapshot.Point point) { return new Vec3(point.x(), point.y(), point.z()); }

    /**
     * Nodes follow the step order, and the route's reached flag becomes the path's canReach.
     */
    private static Path toPath(PlannedRoute route) {
        ArrayList<Node> nodes = new ArrayList<>();
        for (Step step : route.steps()) {
            GridPos pos = step.position();
            nodes.add(new Node(pos.x(), pos.y(), pos.z()));
        }
        return new Path(nodes, block(route.target()), route.reached());
    }

    // Placeholder path returned while the real route is still being computed.
    private static final class DeferredPath extends Path {
        DeferredPath(BlockPos target, BlockPos start) {
            super(List.of(new Node(start.getX(), start.getY(), start.getZ())), target, false);
        }
    }

    /**
     * Copies the query path's node list and keeps the entity, so moveTo(Path) can resume chasing
     * it.
     */
    private static final class EntityQueryPath extends Path {
        final Entity entity;

        EntityQueryPath(Path query, Entity entity) {
            super(copyNodes(query), query.getTarget(), query.canReach());
            this.entity = entity;
        }

        private static ArrayList<Node> copyNodes(Path query) {
            ArrayList<Node> nodes = new ArrayList<>(query.getNodeCount());
            for (int i = 0; i < query.getNodeCount(); i++) nodes.add(query.getNode(i));
            return nodes;
        }
    }
}
