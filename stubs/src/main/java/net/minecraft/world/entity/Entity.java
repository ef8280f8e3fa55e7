// Stand-in for Minecraft 1.21's Entity (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final double EPS = 1.0E-7;

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo;
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow;
    public boolean hasImpulse;
    public float fallDistance;
    public int tickCount;
    private int remainingFireTicks;
    private boolean wasTouchingWater;
    private boolean sprinting;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        // SyncedDataHolder's methods are public, Entity's defineSynchedData is protected: a small adapter joins them.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(new SyncedDataHolder() {
            @Override public void defineSynchedData(SynchedEntityData.Builder b) { Entity.this.defineSynchedData(b); }
            @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) { Entity.this.onSyncedDataUpdated(accessor); }
        });
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }

    // ---- position ----
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    /** Places the entity and its previous position at once (spawning, teleporting). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
    }

    private void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- size and eyes ----
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { this.bb = box; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }

    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        this.dimensions = next;
        this.eyeHeight = next.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + eyeHeight, p.z);
    }

    public double getEyeY() { return getY() + eyeHeight; }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    protected float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    protected float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    /**
     * The yaw is cut by modulo 360 here, while the game's setYRot stores any finite yaw as given.
     */
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot % 360.0F; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}

    // ---- state ----
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    /**
     * Always false in this stub; the game returns true while the entity rides another one.
     */
    public boolean isPassenger() { return false; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * Always STANDING here, so refreshDimensions never picks a crouching or swimming size; the
     * game reads the pose from synched data.
     */
    public Pose getPose() { return Pose.STANDING; }
    public float maxUpStep() { return 0.0F; }

    /**
     * Only the first reason is recorded; the game also drops passengers and tells the level's
     * callback, so the entity leaves the world.
     */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }

    /** Damage from an attacker (null: no attacker); plain entities take none. */
    public boolean hurt(Entity attacker, float amount) { return false; }

    // ---- ticking ----
    public void tick() { baseTick(); }

    /**
     * The game's baseTick also burns the entity every 20 fire ticks and handles lava, portals and
     * freezing; none of that runs here.
     */
    public void baseTick() {
        xo = getX(); yo = getY(); zo = getZ();
        xRotO = xRot; yRotO = yRot;
        updateInWater();
        if (wasTouchingWater) remainingFireTicks = 0;
        else if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
    }

    /**
     * Any water in an overlapped block counts, whatever its height, and no current push is
     * applied; the game compares the box against the fluid surface and pushes along the flow.
     */
    private void updateInWater() {
        AABB box = bb.deflate(0.001);
        wasTouchingWater = false;
        for (int x = floor(box.minX); x <= floor(box.maxX) && !wasTouchingWater; x++)
            for (int y = floor(box.minY); y <= floor(box.maxY) && !wasTouchingWater; y++)
                for (int z = floor(box.minZ); z <= floor(box.maxZ) && !wasTouchingWater; z++)
                    wasTouchingWater = level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER);
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 add) { this.deltaMovement = deltaMovement.add(add); }

    /** Adds input turned by the yaw and scaled by speed to the delta movement. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < EPS) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        addDeltaMovement(new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    /** Moves by the given motion against the level's block boxes: Y, then X, then Z; steps up to maxUpStep. */
    public void move(MoverType type, Vec3 motion) {
        Vec3 moved = collide(motion);
        if (moved.lengthSqr() > 0) {
            setPosRaw(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
            bb = bb.move(moved);
        }
        boolean xBlocked = Math.abs(motion.x - moved.x) > 1.0E-5, zBlocked = Math.abs(motion.z - moved.z) > 1.0E-5;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = motion.y != moved.y;
        verticalCollisionBelow = verticalCollision && motion.y < 0;
        setOnGround(verticalCollisionBelow);
        if (onGround) fallDistance = 0;
        else if (moved.y < 0) fallDistance -= (float) moved.y;
        Vec3 dm = deltaMovement;
        if (horizontalCollision || verticalCollision)
            deltaMovement = new Vec3(xBlocked ? 0 : dm.x, verticalCollision ? 0 : dm.y, zBlocked ? 0 : dm.z);
    }

    private Vec3 collide(Vec3 motion) {
        AABB box = bb;
        float step = maxUpStep();
        List<AABB> obstacles = obstacles(box.expandTowards(motion).expandTowards(0, step, 0));
        Vec3 plain = collideBoxes(motion, box, obstacles);
        boolean blockedXZ = motion.x != plain.x || motion.z != plain.z;
        boolean grounded = onGround || motion.y < 0 && plain.y != motion.y;
        if (step <= 0 || !blockedXZ || !grounded) return plain;
        double up = clip(1, box, obstacles, step);
        AABB raised = box.move(0, up, 0);
        double dx = clip(0, raised, obstacles, motion.x);
        raised = raised.move(dx, 0, 0);
        double dz = clip(2, raised, obstacles, motion.z);
        raised = raised.move(0, 0, dz);
        double down = clip(1, raised, obstacles, -up + Math.min(motion.y, 0));
        if (dx * dx + dz * dz > plain.x * plain.x + plain.z * plain.z + EPS) return new Vec3(dx, up + down, dz);
        return plain;
    }

    private List<AABB> obstacles(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(this, area)) boxes.addAll(shape.toAabbs());
        return boxes;
    }

    private static Vec3 collideBoxes(Vec3 motion, AABB box, List<AABB> obstacles) {
        double dy = clip(1, box, obstacles, motion.y);
        box = box.move(0, dy, 0);
        double dx = clip(0, box, obstacles, motion.x);
        box = box.move(dx, 0, 0);
        double dz = clip(2, box, obstacles, motion.z);
        return new Vec3(dx, dy, dz);
    }

    /** Shortens a move of d along the axis (0 x, 1 y, 2 z) so the box stops at the first obstacle. */
    private static double clip(int axis, AABB box, List<AABB> obstacles, double d) {
        for (AABB o : obstacles) {
            boolean overlaps = true;
            for (int a = 0; a < 3 && overlaps; a++)
                if (a != axis) overlaps = max(o, a) > min(box, a) + EPS && min(o, a) < max(box, a) - EPS;
            if (!overlaps) continue;
            if (d > 0 && min(o, axis) >= max(box, axis) - EPS) d = Math.min(d, min(o, axis) - max(box, axis));
            else if (d < 0 && max(o, axis) <= min(box, axis) + EPS) d = Math.max(d, max(o, axis) - min(box, axis));
        }
        return d;
    }

    private static double min(AABB b, int axis) { return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ; }
    private static double max(AABB b, int axis) { return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ; }

    // ---- saving ----
    /** Writes "id", position, motion, UUID, rotation, then the subclass data. */
    public CompoundTag saveWithId(CompoundTag tag) {
        tag.putString("id", type.id());
        tag.put("Pos", vec(position));
        tag.put("Motion", vec(deltaMovement));
        tag.putUUID("UUID", uuid);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        Vec3 pos = vec(tag.getCompound("Pos"));
        if (tag.contains("UUID")) uuid = tag.getUUID("UUID");
        deltaMovement = vec(tag.getCompound("Motion"));
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        moveTo(pos.x, pos.y, pos.z, tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        readAdditionalSaveData(tag);
    }

    private static CompoundTag vec(Vec3 v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x);
        tag.putDouble("y", v.y);
        tag.putDouble("z", v.z);
        return tag;
    }

    private static Vec3 vec(CompoundTag tag) { return new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")); }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + position + "]"; }
}
