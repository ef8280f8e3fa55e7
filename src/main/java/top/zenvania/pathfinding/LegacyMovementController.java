/*
 * Drives an NPC along the navigator's current path tick by tick, swapping ordinary walking for
 * scripted motion on ladders, step-up jumps, parkour gaps and flat chase hops.
 * applyEnhancedMovement reads the next path node and picks at most one manoeuvre. A controlled
 * jump stores a takeoff block, a landing block and a locked horizontal velocity. tick re-aims that
 * velocity on each airborne tick, and applyPostAiMovementLock applies it again. On touchdown the
 * controller either moves the path index past the landing and starts a short settle toward the
 * block centre, or hands takeoff and landing back through recoverJump.
 */
package top.zenvania.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

final class LegacyMovementController {
    /**
     * The four cardinal neighbours, used to count how many blocks around the takeoff the NPC could
     * stand on.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private final EnhancedPathNavigator navigation;
    private final EntityNPCInterface npc;

    /**
     * Feet block at launch; on failure it is passed to recoverJump together with jumpTarget.
     */
    private BlockPos jumpTakeoff;
    /**
     * Non-null exactly while a controlled jump is in progress; busy and tick key off it.
     */
    private BlockPos jumpTarget;
    /**
     * Block whose centre the NPC walks toward, either after a landing or before jumping from a
     * narrow takeoff.
     */
    private BlockPos landingSettleTarget;
    /**
     * Ticks left for the current jump, set to 32 at launch; the jump fails when it reaches zero.
     */
    private int movementLockTicks;
    /**
     * Airborne ticks since launch; zero means the NPC has not yet left the ground.
     */
    private int jumpAirTicks;
    /**
     * Ticks spent still grounded after launch; more than 3 fails the jump.
     */
    private int jumpLaunchGroundTicks;
    private int landingSettleTicks;
    private boolean parkourJump;
    private double jumpMaxHorizontalSpeed;
    /**
     * Horizontal velocity that the jump and settle phases apply again each tick, here and in
     * applyPostAiMovementLock.
     */
    private double lockedMotionX;
    private double lockedMotionZ;
    /**
     * Blocks starting any new jump; set to 6 after a launch, 4 after a chase hop and 1 after a
     * landing.
     */
    private int jumpCooldown;
    private int flatJumpCooldown;
    /**
     * True only when this controller switched sprint on, so releaseSprint never clears a sprint it
     * did not set.
     */
    private boolean ownsSprint;

    LegacyMovementController(EnhancedPathNavigator navigation, EntityNPCInterface npc) {
        this.navigation = navigation;
        this.npc = npc;
    }

    boolean busy() { return jumpTarget != null || landingSettleTarget != null; }

    /**
     * Counts both cooldowns down, then runs the active jump or settle phase. The result is true
     * while a jump runs; otherwise it is whatever settleLanding reports.
     */
    boolean tick() {
        if (jumpCooldown > 0) jumpCooldown--;
        if (flatJumpCooldown > 0) flatJumpCooldown--;
        if (jumpTarget != null) { updateControlledJump(); return true; }
        return landingSettleTarget != null && settleLanding();
    }

    void reset() {
        clearJumpState();
        clearLandingSettle();
        jumpCooldown = 0;
        flatJumpCooldown = 0;
        releaseSprint();
    }

    /**
     * Checks run in a fixed order: ladder, then parkour, then a one-block climb jump, then plain
     * chase walking, and each special case returns early. Example: the NPC is on the ground with
     * no cooldown, the next node is 1 block up and 1.2 blocks away, and the action is not PARKOUR,
     * so startClimbJump runs.
     */
    void applyEnhancedMovement() {
        if (navigation.getPath() == null || navigation.getPath().isDone()) return;
        int index = navigation.getPath().getNextNodeIndex();
        if (index >= navigation.getPath().getNodeCount()) return;
        Node point = navigation.getPath().getNode(index);
        Vec3 target = navigation.nextPosition();
        int feetY = navigation.currentFeetPos().getY();
        double dx = target.x - npc.getX();
        double dz = target.z - npc.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Height of the next node relative to the block at the NPC's feet; positive means up.
        int dy = point.y - feetY;
        if (handleLadder(point, target, dy)) return;
        if (jumpCooldown <= 0 && npc.onGround() && isParkourTransition(point, horizontal, dy)) {
            if (centerOnNarrowTakeoff(point)) return;
            startParkourJump(point, horizontal, dy);
            return;
        }
        if (jumpCooldown <= 0 && npc.onGround() && dy == 1 && horizontal <= 1.8) {
            startClimbJump(point, horizontal, dy);
            return;
        }
        // A non-positive configured speed falls back to 1.0.
        double moveSpeed = navigation.moveSpeed() <= 0.0 ? 1.0 : navigation.moveSpeed();
        // The wanted position is set only while chasing an entity that is more than 0.2 blocks
        // away, and sprint is withheld while colliding horizontally; otherwise a sprint this
        // controller started is dropped once on the ground.
        if (navigation.chaseEntity() != null && horizontal > 0.2) {
            moveSpeed = moveSpeed * walkSpeedMultiplier();
            npc.setSprinting(navigation.maySprint() && !npc.horizontalCollision);
            ownsSprint = true;
            npc.getMoveControl().setWantedPosition(target.x, target.y, target.z, moveSpeed);
        } else if (ownsSprint && npc.onGround()) releaseSprint();
        faceToward(target.x, target.z);
        handleFlatChaseJump(target, feetY);
    }

    /**
     * Takes over whenever the NPC, its feet block or the node block is climbable, and sets motion
     * directly. Vertical speed is 0.22 up, -0.12 down or 0.05 level, and horizontal speed is
     * capped at 0.12. Example: with the target 0.3 away the scale is 0.12 / 0.3 = 0.4, giving 0.12
     * per tick; with the target 0.05 away the scale is 1.
     */
    private boolean handleLadder(Node point, Vec3 target, int dy) {
        // Feet are sampled 0.05 above the box bottom so that standing exactly on a block boundary
        // counts the block the NPC is in.
        BlockPos feet = BlockPos.containing(Mth.floor(npc.getX()), Mth.floor(npc.getBoundingBox().minY + 0.05), Mth.floor(npc.getZ()));
        BlockPos node = new BlockPos(point.x, point.y, point.z);
        if (!npc.onClimbable() && !navigation.isClimbable(feet) && !navigation.isClimbable(node)) return false;
        double moveY = dy > 0 ? 0.22 : dy < 0 ? -0.12 : 0.05;
        double dx = target.x - npc.getX(), dz = target.z - npc.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        double scale = length > 0.0001 ? Math.min(0.12, length) / length : 0.0;
        haltMoveHelper();
        setMotionX(dx * scale);
        setMotionY(moveY);
        setMotionZ(dz * scale);
        npc.hasImpulse = true;
        faceToward(target.x, target.z);
        return true;
    }

    /**
     * Needs a PARKOUR action, a positive max gap, at least 0.1 blocks of horizontal distance, a
     * drop of no more than 4 or a rise of at most 1, and a standable landing.
     */
    private boolean isParkourTransition(Node point, double horizontal, int dy) {
        if (navigation.nextAction() != PlannedRoute.Action.PARKOUR) return false;
        if (parkourMaxGap() <= 0 || horizontal < 0.1 || dy < -4 || dy > 1) return false;
        BlockPos landing = new BlockPos(point.x, point.y, point.z);
        return navigation.canStand(landing);
    }

    private void startParkourJump(Node point, double horizontal, int dy) {
        if (horizontal < 0.0001) return;
        double verticalSpeed = JumpTrajectoryPlanner.parkourVelocity(jumpTendency(), dy);
        beginControlledJump(new BlockPos(point.x, point.y, point.z), verticalSpeed, JumpTrajectoryPlanner.MAX_PARKOUR_SPEED, true);
    }

    private void startClimbJump(Node point, double horizontal, int dy) {
        // Targets closer than 0.35 get the normal jump control instead of a controlled jump.
        if (horizontal < 0.35) { npc.getJumpControl().jump(); return; }
        // Example: jump tendency 50 gives 0.37 + 0.065 = 0.435, plus 0.045 = 0.48, which may then
        // be raised so that dy is reachable; horizontal speed is capped at 0.34.
        double verticalSpeed = jumpVelocity() + 0.045;
        verticalSpeed = JumpTrajectoryPlanner.ensureReachableVerticalSpeed(verticalSpeed, dy);
        beginControlledJump(new BlockPos(point.x, point.y, point.z), verticalSpeed, 0.34, false);
    }

    /**
     * A chase hop needs all of these: not in combat mode, chasing an entity, a positive interval,
     * no cooldowns, on the ground, no wall contact, an active path, the entity at least 4 blocks
     * away (16 squared), and the next nodes level with the feet.
     */
    private void handleFlatChaseJump(Vec3 target, int feetY) {
        if (navigation.combatMode()) return;
        int interval = chaseJumpInterval();
        if (navigation.chaseEntity() == null || interval <= 0 || flatJumpCooldown > 0 || jumpCooldown > 0
                || !npc.onGround() || npc.horizontalCollision || navigation.getPath() == null
                || navigation.getPath().isDone() || npc.distanceToSqr(navigation.chaseEntity()) < 16.0
                || !nextNodesAreFlat(feetY)) return;
        double dx = target.x - npc.getX(), dz = target.z - npc.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001) return;
        // Keeps the current horizontal speed but at least 0.3, redirected toward the target.
        double takeoff = Math.max(0.3, Math.sqrt(motionX() * motionX() + motionZ() * motionZ()));
        setMotionX(dx / length * takeoff);
        setMotionY(jumpVelocity() * 0.85);
        setMotionZ(dz / length * takeoff);
        npc.hasImpulse = true;
        // Example: interval 8 gives a 12-tick cooldown, and interval 20 gives 20.
        flatJumpCooldown = Math.max(12, interval);
        jumpCooldown = 4;
        npc.setSprinting(true);
        ownsSprint = true;
    }

    /**
     * Checks up to six nodes from the next index; an empty range counts as flat.
     */
    private boolean nextNodesAreFlat(int feetY) {
        int end = Math.min(navigation.getPath().getNodeCount(), navigation.getPath().getNextNodeIndex() + 6);
        for (int i = navigation.getPath().getNextNodeIndex(); i < end; i++) if (navigation.getPath().getNode(i).y != feetY) return false;
        return true;
    }

    /**
     * With at most one standable neighbour and the NPC more than 0.2 blocks (0.04 squared) from
     * the block centre, it starts a 12-tick settle toward that centre. If that settle returns
     * false, for example when the NPC is not at standing height, the parkour jump starts at once.
     */
    private boolean centerOnNarrowTakeoff(Node landing) {
        BlockPos feet = navigation.currentFeetPos();
        int adjacentSupports = 0;
        for (Direction facing : HORIZONTAL) {
            if (navigation.canStand(feet.relative(facing))) adjacentSupports++;
        }
        if (adjacentSupports > 1) return false;
        double dx = feet.getX() + 0.5 - npc.getX(), dz = feet.getZ() + 0.5 - npc.getZ();
        if (dx * dx + dz * dz <= 0.04) return false;
        // Walk to the centre of a narrow takeoff block before jumping.
        landingSettleTarget = feet;
        landingSettleTicks = 12;
        faceToward(landing.x + 0.5, landing.z + 0.5);
        return settleLanding();
    }

    /**
     * Estimates flight ticks from the current foot height, the vertical speed and the landing's
     * stand height, then spreads the horizontal distance over them under the given cap. Any settle
     * in progress is dropped, and the launch vertical speed is clamped to MAX_JUMP_VELOCITY.
     */
    private void beginControlledJump(BlockPos landing, double verticalSpeed, double maxHorizontalSpeed, boolean parkour) {
        double dx = landing.getX() + 0.5 - npc.getX(), dz = landing.getZ() + 0.5 - npc.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.0001) return;
        int flightTicks = JumpTrajectoryPlanner.estimateFlightTicks(npc.getBoundingBox().minY, verticalSpeed, navigation.standY(landing));
        double horizontalSpeed = JumpTrajectoryPlanner.horizontalSpeed(distance, flightTicks, maxHorizontalSpeed);
        clearLandingSettle();
        jumpTarget = landing;
        jumpTakeoff = navigation.currentFeetPos();
        jumpAirTicks = 0;
        jumpLaunchGroundTicks = 0;
        parkourJump = parkour;
        jumpMaxHorizontalSpeed = maxHorizontalSpeed;
        movementLockTicks = 32;
        jumpCooldown = 6;
        lockedMotionX = dx / distance * horizontalSpeed;
        lockedMotionZ = dz / distance * horizontalSpeed;
        haltMoveHelper();
        setMotionX(lockedMotionX);
        setMotionY(Math.min(JumpTrajectoryPlanner.MAX_JUMP_VELOCITY, verticalSpeed));
        setMotionZ(lockedMotionZ);
        npc.hasImpulse = true;
        npc.setSprinting(true);
        ownsSprint = true;
        faceToward(landing.getX() + 0.5, landing.getZ() + 0.5);
    }

    /**
     * Grounded before any air tick: the locked velocity is pushed for up to 3 ticks, then the jump
     * fails. Grounded after flight: the landing is checked. Airborne: the jump fails on timeout,
     * on a wall hit after 5 air ticks while more than 0.85 away and not above landing height +
     * 0.2, or on falling more than 0.55 below landing height; otherwise it re-aims.
     */
    private void updateControlledJump() {
        BlockPos landing = jumpTarget;
        if (landing == null) return;
        // The lock ticks down before any check, so grounded launch ticks also use up the 32-tick
        // budget.
        movementLockTicks--;
        haltMoveHelper();
        faceToward(landing.getX() + 0.5, landing.getZ() + 0.5);
        if (npc.onGround()) {
            // Still on the ground before ever leaving it: keep pushing for a few ticks, then give up.
            if (jumpAirTicks <= 0) {
                jumpLaunchGroundTicks++;
                if (jumpLaunchGroundTicks <= 3 && movementLockTicks > 0) {
                    setMotionX(lockedMotionX);
                    setMotionZ(lockedMotionZ);
                    npc.hasImpulse = true;
                } else failControlledJump();
            } else finishControlledLanding(landing);
            return;
        }
        jumpAirTicks++;
        double currentY = npc.getBoundingBox().minY, targetY = navigation.standY(landing);
        double dx = landing.getX() + 0.5 - npc.getX(), dz = landing.getZ() + 0.5 - npc.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        boolean unrecoverableWallHit = npc.horizontalCollision && jumpAirTicks >= 5
                && distance > 0.85 && currentY < targetY + 0.2;
        boolean fellBelowLanding = motionY() < -0.05 && currentY < targetY - 0.55;
        if (movementLockTicks <= 0 || unrecoverableWallHit || fellBelowLanding) {
            failControlledJump();
            return;
        }
        // Re-aim the horizontal velocity so the remaining flight ends on the landing block.
        int remainingTicks = JumpTrajectoryPlanner.estimateFlightTicks(currentY, motionY(), targetY);
        double desiredSpeed = JumpTrajectoryPlanner.horizontalSpeed(distance, remainingTicks, jumpMaxHorizontalSpeed);
        // Within 0.02 of the centre the horizontal speed is zeroed.
        if (distance < 0.02) desiredSpeed = 0.0;
        if (distance > 0.0001) {
            lockedMotionX = dx / distance * desiredSpeed;
            lockedMotionZ = dz / distance * desiredSpeed;
        } else { lockedMotionX = 0.0; lockedMotionZ = 0.0; }
        setMotionX(lockedMotionX);
        setMotionZ(lockedMotionZ);
        npc.hasImpulse = true;
        npc.setSprinting(true);
        ownsSprint = true;
    }

    /**
     * parkourJump is read before clearJumpState resets it, which decides between a 12-tick settle
     * after parkour and an 8-tick settle otherwise.
     */
    private void finishControlledLanding(BlockPos landing) {
        boolean landed = isStandingNearLanding(landing), wasParkour = parkourJump;
        if (!landed) { failControlledJump(); return; }
        advancePastLanding(landing);
        clearJumpState();
        landingSettleTarget = landing;
        landingSettleTicks = wasParkour ? 12 : 8;
        jumpCooldown = 1;
        settleLanding();
    }

    /**
     * Every condition must hold: on the ground, feet block equal to the landing, within 0.72 of
     * its centre on both x and z, foot height within 0.35 of the stand height, and the landing
     * still standable.
     */
    private boolean isStandingNearLanding(BlockPos landing) {
        double dx = npc.getX() - (landing.getX() + 0.5), dz = npc.getZ() - (landing.getZ() + 0.5);
        return npc.onGround() && navigation.currentFeetPos().equals(landing)
                && Math.abs(dx) <= 0.72 && Math.abs(dz) <= 0.72
                && Math.abs(npc.getBoundingBox().minY - navigation.standY(landing)) <= 0.35
                && navigation.canStand(landing);
    }

    /**
     * Returns false and clears the settle when the NPC is off the ground or more than 0.35 from
     * stand height. If time has run out while still more than 0.2 away, it clears the settle,
     * releases sprint, calls recoverJump(null, null) and returns true.
     */
    private boolean settleLanding() {
        BlockPos landing = landingSettleTarget;
        if (landing == null) return false;
        if (!npc.onGround() || Math.abs(npc.getBoundingBox().minY - navigation.standY(landing)) > 0.35) {
            clearLandingSettle();
            return false;
        }
        double dx = landing.getX() + 0.5 - npc.getX(), dz = landing.getZ() + 0.5 - npc.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The test reads the count before decrementing; a count of 1 becomes 0 here, and the next
        // check then stops the settle.
        if (landingSettleTicks-- <= 0 && distance > 0.2) {
            clearLandingSettle();
            releaseSprint();
            navigation.recoverJump(null, null);
            return true;
        }
        if (distance <= 0.1 || landingSettleTicks <= 0) {
            haltMoveHelper();
            lockedMotionX = 0.0;
            lockedMotionZ = 0.0;
            setMotionX(0.0);
            setMotionZ(0.0);
            npc.hasImpulse = true;
            clearLandingSettle();
            return false;
        }
        // Slows near the centre: 0.15 away gives 0.09, and 0.5 away is capped at 0.16.
        double speed = Math.min(0.16, distance * 0.6);
        lockedMotionX = dx / distance * speed;
        lockedMotionZ = dz / distance * speed;
        haltMoveHelper();
        setMotionX(lockedMotionX);
        setMotionZ(lockedMotionZ);
        npc.hasImpulse = true;
        return true;
    }

    /**
     * Takeoff and landing are copied first because clearJumpState nulls them before recoverJump
     * receives them.
     */
    private void failControlledJump() {
        BlockPos takeoff = jumpTakeoff, landing = jumpTarget;
        clearJumpState();
        clearLandingSettle();
        releaseSprint();
        navigation.recoverJump(takeoff, landing);
    }

    private void clearJumpState() {
        jumpTakeoff = null;
        jumpTarget = null;
        jumpAirTicks = 0;
        jumpLaunchGroundTicks = 0;
        parkourJump = false;
        jumpMaxHorizontalSpeed = 0.0;
        movementLockTicks = 0;
        lockedMotionX = 0.0;
        lockedMotionZ = 0.0;
    }

    private void clearLandingSettle() { landingSettleTarget = null; landingSettleTicks = 0; }

    /**
     * Searches from one node before the next index up to five nodes ahead for a node at the
     * landing's x and z within 1 in y. The next index moves past it only if the match is at or
     * after the current index.
     */
    private void advancePastLanding(BlockPos landing) {
        if (navigation.getPath() == null) return;
        int index = navigation.getPath().getNextNodeIndex();
        int end = Math.min(navigation.getPath().getNodeCount(), index + 5);
        for (int i = Math.max(0, index - 1); i < end; i++) {
            Node point = navigation.getPath().getNode(i);
            if (point.x == landing.getX() && point.z == landing.getZ() && Math.abs(point.y - landing.getY()) <= 1) {
                if (i >= index) navigation.getPath().setNextNodeIndex(i + 1);
                return;
            }
        }
    }

    private void haltMoveHelper() { navigation.haltMovement(); }
    /**
     * atan2 minus 90 degrees converts the direction into the entity's yaw convention; targets
     * closer than 0.01 blocks leave the rotation unchanged.
     */
    private void faceToward(double x, double z) {
        double dx = x - npc.getX(), dz = z - npc.getZ();
        if (dx * dx + dz * dz < 0.0001) return;
        float desired = (float) (Mth.atan2(dz, dx) * (180.0F / Math.PI)) - 90.0F;
        float delta = Mth.wrapDegrees(desired - npc.getYRot());
        // Turn at most 40 degrees per call.
        float yaw = npc.getYRot() + Mth.clamp(delta, -40.0F, 40.0F);
        npc.setYRot(yaw);
        npc.setYHeadRot(yaw);
        npc.yBodyRot = yaw;
    }
    private void releaseSprint() { if (ownsSprint) { npc.setSprinting(false); ownsSprint = false; } }
    /**
     * Ranges from 0.37 at tendency 0 to 0.50 at tendency 100; walkSpeedMultiplier likewise ranges
     * from 1.05 to 1.33.
     */
    private double jumpVelocity() { return 0.37 + 0.13 * (jumpTendency() / 100.0); }
    private double walkSpeedMultiplier() { return 1.05 + 0.28 * (walkTendency() / 100.0); }
    private int walkTendency() { return pathfindingData().zenvania$getWalkTendency(); }
    private int jumpTendency() { return pathfindingData().zenvania$getJumpTendency(); }
    private int parkourMaxGap() { return pathfindingData().zenvania$getParkourMaxDist(); }
    private int chaseJumpInterval() { return pathfindingData().zenvania$getChaseJumpInterval(); }
    private IDataAIPathfinding pathfindingData() { return (IDataAIPathfinding)npc.ais; }
    private double motionX() { return npc.getDeltaMovement().x; }
    private double motionY() { return npc.getDeltaMovement().y; }
    private double motionZ() { return npc.getDeltaMovement().z; }
    /**
     * Each setter replaces one velocity component and keeps the other two.
     */
    private void setMotionX(double x) { Vec3 m = npc.getDeltaMovement(); npc.setDeltaMovement(x, m.y, m.z); }
    private void setMotionY(double y) { Vec3 m = npc.getDeltaMovement(); npc.setDeltaMovement(m.x, y, m.z); }
    private void setMotionZ(double z) { Vec3 m = npc.getDeltaMovement(); npc.setDeltaMovement(m.x, m.y, z); }

    /**
     * While airborne in a jump, or grounded during a settle with ticks left, it halts the move
     * helper and applies the locked horizontal velocity again, overriding any horizontal motion
     * set earlier in the same tick.
     */
    public void applyPostAiMovementLock() {
        boolean jumping = jumpTarget != null && movementLockTicks > 0 && !npc.onGround();
        boolean settling = landingSettleTarget != null && landingSettleTicks > 0 && npc.onGround();
        if (!jumping && !settling) return;
        haltMoveHelper();
        setMotionX(lockedMotionX);
        setMotionZ(lockedMotionZ);
        npc.hasImpulse = true;
        if (jumping) { npc.setSprinting(true); ownsSprint = true; }
    }
}
