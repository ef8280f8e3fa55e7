/*
 * Keeps one NPC's surface-attachment frame: which support direction is its local up, whether it is
 * attached, and the motion it wants along that surface this tick. Navigation attaches through
 * attach or attachFromWallAnchor and then calls drive each tick; beforeTick clears the wanted
 * motion and drops an attachment that is no longer valid, and travel moves the body within the
 * frame, pressing it into the surface and detaching once contact is lost. The contact, valid, line
 * and canTurn checks test candidate foot positions against loaded blocks. The frame is mirrored in
 * a synced entity byte and in saved NBT, and each frame change records the previous direction and
 * tick for render blending.
 */
package top.zenvania.attachment;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Quaternionf;

import top.zenvania.NpcPathfindingConfig;
import top.zenvania.api.AttachmentApi;
import top.zenvania.api.LocalDimensions;
import top.zenvania.pathfinding.CombatTactics;
import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.IDataAIPathfinding;

public final class AttachmentState {
    private final EntityNPCInterface npc;
    /**
     * Synced byte encoding: 0 means detached, and 1 to 6 mean attached with SupportDirection
     * ordinal value plus one.
     */
    private final EntityDataAccessor<Byte> frame;
    private SupportDirection up = SupportDirection.UP;
    /**
     * previous and changedAt are used only by renderRotation to blend from the old frame to the
     * new one.
     */
    private SupportDirection previous = SupportDirection.UP;
    private boolean attached;
    private Vec3 wanted = Vec3.ZERO;
    /**
     * Knockback accumulated while attached; travel adds it to the next move and decays it.
     */
    private Vec3 externalImpulse = Vec3.ZERO;
    private boolean knockbackPending;
    private int changedAt;

    public interface Host {
        AttachmentState zenvania$attachment();
    }

    public AttachmentState(EntityNPCInterface npc, EntityDataAccessor<Byte> frame) {
        this.npc = npc;
        this.frame = frame;
    }

    public static AttachmentState of(EntityNPCInterface npc) {
        // The cast throws ClassCastException for an NPC that does not implement Host.
        return ((Host) npc).zenvania$attachment();
    }

    public static boolean enabled(EntityNPCInterface npc) {
        // Checks every condition for attachment on each call: the global switch, mode value 2,
        // movementType 0, and the NPC being alive, not a passenger and not in water.
        return npc != null && NpcPathfindingConfig.enabled && npc.ais instanceof IDataAIPathfinding data && data.zenvania$getMode() == 2 && npc.ais.movementType == 0 && npc.isAlive() && !npc.isPassenger() && !npc.isInWater();
    }

    public SupportDirection up() {
        return up;
    }

    public boolean attached() {
        return attached;
    }

    public boolean knockbackPending() {
        return knockbackPending;
    }

    public boolean sideways() {
        return attached && up != SupportDirection.UP;
    }

    public Vec3 motion() {
        return wanted;
    }

    public void setMotion(Vec3 motion) {
        wanted = motion;
    }

    /**
     * Returns false, and records nothing, when detached or when the velocity change has a squared
     * length of 1e-8 or less. Otherwise the change is added to any pending impulse.
     */
    public boolean captureKnockback(Vec3 before, Vec3 after) {
        if (!attached) {
            return false;
        }

        Vec3 impulse = after.subtract(before);
        if (impulse.lengthSqr() <= 1.0e-8D) {
            return false;
        }

        externalImpulse = externalImpulse.add(impulse);
        knockbackPending = true;
        return true;
    }

    public AABB localBox() {
        LocalDimensions size = AttachmentApi.getLocalDimensions(npc, npc.getPose());
        return AABB.ofSize(Vec3.ZERO, size.width(), size.height(), size.depth());
    }

    /**
     * Builds a thin pad, 0.07 thick and 85% of the body's width and depth, centred 0.065 behind
     * the foot against the normal. Contact needs a block whose face toward the normal is sturdy
     * and whose collision boxes overlap the pad. Unloaded blocks are skipped rather than failing
     * the check.
     */
    public boolean contact(Vec3 foot, SupportDirection normal) {
        AABB local = localBox();
        Vec3 behind = foot.subtract(normal.x * 0.065D, normal.y * 0.065D, normal.z * 0.065D);
        AABB pad = SupportGeometry.box(behind, normal, local.getXsize() * 0.85D, 0.07D, local.getZsize() * 0.85D);
        for (BlockPos block : BlockPos.betweenClosed(BlockPos.containing(pad.minX, pad.minY, pad.minZ), BlockPos.containing(pad.maxX, pad.maxY, pad.maxZ))) {
            if (!npc.level().hasChunkAt(block)) {
                continue;
            }

            BlockState state = npc.level().getBlockState(block);
            if (state.isFaceSturdy(npc.level(), block, normal.direction()) && state.getCollisionShape(npc.level(), block).toAabbs().stream().anyMatch(shape -> shape.move(block).intersects(pad))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any unloaded block inside the body box makes the position invalid. The deflate lets a body
     * that only touches its support face pass the collision test.
     */
    public boolean valid(Vec3 foot, SupportDirection normal) {
        LocalDimensions size = AttachmentApi.getLocalDimensions(npc, npc.getPose());
        AABB body = SupportGeometry.box(foot, normal, size.width(), size.height(), size.depth());
        for (BlockPos block : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ), BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            if (!npc.level().hasChunkAt(block)) {
                return false;
            }
        }
        return contact(foot, normal) && npc.level().noCollision(npc, body.deflate(0.00001D));
    }

    public boolean line(Vec3 from, Vec3 to, SupportDirection normal) {
        // Takes about ten samples per block of distance, with both endpoints included: a 0.35
        // block move gives ceil(3.5) = 4 intervals, so valid is checked 5 times.
        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 10.0D));
        for (int i = 0; i <= samples; i++) {
            if (!valid(from.lerp(to, i / (double) samples), normal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a turn between perpendicular frames (dot product 0) can succeed, and both endpoints
     * must be valid. The turn is accepted when the two body centres, or the two feet, nearly
     * coincide. Otherwise each foot is shifted back by its turn clearance, and the shifted points
     * must land within 0.03 of each other.
     */
    public boolean canTurn(Vec3 from, SupportDirection old, Vec3 to, SupportDirection next) {
        if (old.dot(next) != 0 || !valid(from, old) || !valid(to, next)) {
            return false;
        }

        AABB local = localBox();
        double h = local.getYsize() / 2.0D;
        Vec3 oldCenter = from.add(old.x * h, old.y * h, old.z * h);
        Vec3 newCenter = to.add(next.x * h, next.y * h, next.z * h);
        if (oldCenter.distanceTo(newCenter) <= 0.03D || from.distanceTo(to) <= 0.03D) {
            return true;
        }

        double fromSpan = SupportGeometry.turnClearance(old, next, local.getXsize(), local.getYsize(), local.getZsize());
        double toSpan = SupportGeometry.turnClearance(next, old, local.getXsize(), local.getYsize(), local.getZsize());
        return from.add(-next.x * fromSpan, -next.y * fromSpan, -next.z * fromSpan).distanceTo(to.add(-old.x * toSpan, -old.y * toSpan, -old.z * toSpan)) <= 0.03D;
    }

    public boolean attach(SupportDirection normal, Vec3 foot) {
        if (!enabled(npc) || !valid(foot, normal)) {
            return false;
        }

        set(normal, true);
        npc.setPos(foot.x, foot.y, foot.z);
        npc.fallDistance = 0.0F;
        return true;
    }

    /**
     * Lifts the anchor by half the body height and puts the foot 0.001 outside the support block's
     * collision bounds on the normal side. For example, a normal with x = -1 gives x = minX -
     * 0.001. Up and down normals leave x and z at the anchor.
     */
    public Vec3 footFromWallAnchor(Vec3 anchor, SupportDirection normal, BlockPos supportBlock) {
        LocalDimensions size = AttachmentApi.getLocalDimensions(npc, npc.getPose());
        BlockState state = npc.level().getBlockState(supportBlock);
        AABB shape = state.getCollisionShape(npc.level(), supportBlock).bounds().move(supportBlock);
        double x = anchor.x;
        double y = anchor.y + size.height() / 2.0D;
        double z = anchor.z;
        if (normal.x != 0) {
            x = (normal.x < 0 ? shape.minX : shape.maxX) + normal.x * 0.001D;
        } else if (normal.z != 0) {
            z = (normal.z < 0 ? shape.minZ : shape.maxZ) + normal.z * 0.001D;
        }
        return new Vec3(x, y, z);
    }

    public boolean attachFromWallAnchor(SupportDirection normal, Vec3 anchor, BlockPos supportBlock) {
        return attach(normal, footFromWallAnchor(anchor, normal, supportBlock));
    }

    public void releaseGround() {
        // Also detaches when the frame is still rotated while unattached, so the NPC always ends
        // upright.
        if (attached || up != SupportDirection.UP) {
            detach();
        }

        wanted = Vec3.ZERO;
    }

    public boolean drive(Vec3 target, SupportDirection normal, double speed) {
        // Drive only moves within the current frame; changing to another normal has to go through
        // attach or a turn first.
        if (up != normal || !valid(npc.position(), normal)) {
            return false;
        }

        if (!attached && !attach(normal, npc.position())) {
            return false;
        }

        Vec3 delta = target.subtract(npc.position());
        double length = delta.length();
        boolean sprint = npc.ais instanceof IDataAIPathfinding data && data.zenvania$getAllowSprint() && npc.getNavigation() instanceof EnhancedPathNavigator navigation && navigation.maySprint();
        double maxStep = sprint ? 0.2D : 0.16D;
        // Step length is min(0.5, min(maxStep, speed * 0.14 * sprint factor)), and the delta is
        // scaled to exactly that length. For example, speed 1 gives 0.14 per tick walking, and
        // 0.175 when sprinting, since 0.14 * 1.25 stays under the 0.2 cap.
        wanted = length < 1.0e-6D ? Vec3.ZERO : delta.scale(Math.min(0.5D, Math.min(maxStep, speed * 0.14D * (sprint ? 1.25D : 1.0D)) / length));
        npc.setDeltaMovement(wanted);
        npc.hasImpulse = true;
        // Pointing the move control at the NPC's own position with speed 0, and zeroing the
        // movement inputs, keeps normal movement from adding its own push on top of the wanted
        // motion.
        npc.getMoveControl().setWantedPosition(npc.getX(), npc.getY(), npc.getZ(), 0.0D);
        npc.setZza(0.0F);
        npc.setXxa(0.0F);
        npc.setJumping(false);
        npc.setSprinting(sprinting());
        return true;
    }

    public void beforeTick() {
        // Only the server validates; clients follow the synced byte through readTracked.
        if (npc.level().isClientSide) {
            return;
        }

        if (attached && (!enabled(npc) || !valid(npc.position(), up))) {
            detach();
        }
        // Cleared every tick, so wanted motion persists only if drive sets it again before travel
        // runs.
        wanted = Vec3.ZERO;
    }

    public void detach() {
        if (!attached && up == SupportDirection.UP) {
            return;
        }

        boolean knockedBack = knockbackPending;
        // The box is captured before set refreshes the dimensions, so the upright body can be
        // re-centred on where the attached body was.
        AABB box = npc.getBoundingBox();
        set(SupportDirection.UP, false);
        AABB local = localBox();
        Vec3 center = box.getCenter();
        // Places the foot half the new height below the old centre, so the upright box stays
        // centred on the same point.
        npc.setPos(center.x, center.y - local.getYsize() / 2.0D, center.z);
        wanted = Vec3.ZERO;
        externalImpulse = Vec3.ZERO;
        knockbackPending = false;
        // The navigator is told only when pending knockback caused the detach.
        if (knockedBack && npc.getNavigation() instanceof EnhancedPathNavigator navigation) {
            navigation.attachmentKnockbackDetached();
        }
    }

    /**
     * Applies a synced frame without writing it back; values outside 1 to 6 give UP, and any
     * nonzero value counts as attached.
     */
    public void readTracked() {
        int value = npc.getEntityData().get(frame);
        SupportDirection next = value > 0 && value <= 6 ? SupportDirection.values()[value - 1] : SupportDirection.UP;
        if (up == next && attached == (value != 0)) {
            return;
        }

        previous = up;
        changedAt = npc.tickCount;
        up = next;
        attached = value != 0;
        refresh();
    }

    public void save(CompoundTag tag) {
        tag.putByte("NPC_SurfaceFrame", (byte) (attached ? up.ordinal() + 1 : 0));
    }

    public void load(CompoundTag tag) {
        // Uses set, so a loaded frame is also written to the synced byte.
        int value = tag.getByte("NPC_SurfaceFrame");
        if (value >= 1 && value <= 6) {
            set(SupportDirection.values()[value - 1], true);
        } else {
            set(SupportDirection.UP, false);
        }
    }

    public Quaternionf renderRotation(float partial) {
        // Blends over five ticks: 2 ticks after a change with partial 0.5 gives t = 0.5, and t
        // stays at 1 from tick 5 onward.
        float t = Math.min(1.0F, (npc.tickCount - changedAt + partial) / 5.0F);
        return SupportGeometry.rotation(previous).slerp(SupportGeometry.rotation(up), t);
    }

    public Vec3 eyePosition() {
        LocalDimensions size = AttachmentApi.getLocalDimensions(npc, npc.getPose());
        double height = size.height() * 0.85D;
        return npc.position().add(up.x * height, up.y * height, up.z * height);
    }

    /** Box to box, as the sideways melee check measures; a missing or removed target is out of range. */
    public boolean inRange(Entity target, double range) {
        return target != null && !target.isRemoved() && CombatTactics.distance(npc.getBoundingBox(), target.getBoundingBox()) <= range;
    }

    public float turnBody() {
        // Uses last tick's displacement converted into the frame, so yaw is measured in the
        // surface plane. The return value is three times the planar distance moved.
        Vec3 delta = npc.position().subtract(npc.xo, npc.yo, npc.zo);
        SupportDirection.Point local = up.toLocal(delta.x, delta.y, delta.z);
        double distance = Math.hypot(local.x(), local.z());
        if (distance > 0.01D) {
            npc.yBodyRot = (float) (Math.atan2(-local.x(), local.z()) * 180.0D / Math.PI);
        }
        return (float) (distance * 3.0D);
    }

    /**
     * Returns false only when the NPC is detached, or when this call detaches it before moving. On
     * the client it only updates the animation.
     */
    public boolean travel(Vec3 input) {
        if (!attached) {
            return false;
        }

        if (npc.level().isClientSide) {
            npc.calculateEntityAnimation(true);
            return true;
        }

        if (!enabled(npc) || !contact(npc.position(), up)) {
            detach();
            return false;
        }

        npc.setSprinting(sprinting());
        npc.setJumping(false);
        npc.fallDistance = 0.0F;
        SupportDirection.Point local = up.toLocal(wanted.x, wanted.y, wanted.z);
        Vec3 impulse = externalImpulse;
        externalImpulse = Vec3.ZERO;
        // Local upward motion is dropped and 0.08 is pushed toward the surface every tick: local
        // (0.1, 0.05, 0) becomes (0.1, -0.08, 0) before conversion back to world axes.
        SupportDirection.Point world = up.toWorld(local.x(), Math.min(0.0D, local.y()) - 0.08D, local.z());
        Vec3 before = npc.position();
        npc.setOnGround(false);
        npc.move(MoverType.SELF, new Vec3(world.x(), world.y(), world.z()).add(impulse));
        Vec3 moved = npc.position().subtract(before);
        npc.setDeltaMovement(moved.scale(0.91D));
        // Only an upright frame can count as on the ground, using the downward collision from this
        // move.
        npc.setOnGround(up == SupportDirection.UP && npc.verticalCollisionBelow);
        npc.calculateEntityAnimation(true);
        if (wanted.lengthSqr() > 1.0e-6D) {
            float yaw = (float) (Math.atan2(-local.x(), local.z()) * 180.0D / Math.PI);
            npc.setYRot(yaw);
            npc.yBodyRot = yaw;
        }
        if (!contact(npc.position(), up)) {
            detach();
        } else {
            // Knockback that survives contact decays by 0.91 each tick; pending is cleared once
            // its squared length drops below 1e-4, that is, a length of 0.01.
            externalImpulse = impulse.scale(0.91D);
            if (externalImpulse.lengthSqr() < 1.0e-4D) {
                knockbackPending = false;
            }
        }
        return true;
    }

    private boolean sprinting() {
        // Sprint needs both non-trivial wanted motion and the enhanced navigator's permission.
        return wanted.lengthSqr() > 1.0e-6D && npc.getNavigation() instanceof EnhancedPathNavigator navigation && navigation.maySprint();
    }

    private void set(SupportDirection normal, boolean attached) {
        // The early return keeps changedAt from resetting, so repeated sets of the same frame do
        // not restart the render blend.
        if (up == normal && this.attached == attached) {
            return;
        }

        previous = up;
        changedAt = npc.tickCount;
        up = normal;
        this.attached = attached;
        npc.getEntityData().set(frame, (byte) (attached ? normal.ordinal() + 1 : 0));
        refresh();
    }

    private void refresh() {
        Vec3 foot = npc.position();
        // Restores the foot after refreshDimensions, because resizing can move the entity.
        npc.refreshDimensions();
        npc.setPos(foot.x, foot.y, foot.z);
    }
}
