// Stand-in for Minecraft 1.21's LivingEntity (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    /**
     * These are fixed here; the game reads gravity from an attribute, and 0.546 is its ground
     * friction only on ordinary blocks (0.6 * 0.91).
     */
    private static final double GRAVITY = 0.08, GROUND_FRICTION = 0.546, AIR_FRICTION = 0.91;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public boolean swinging;
    public int swingTime;
    public float yBodyRot;
    public float yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    private int noJumpDelay;
    private float speed;
    private boolean sprintSpeed;
    public float walkAnimationSpeed, walkAnimationPos;
    private Entity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }

    // ---- attributes and health ----
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }
    /** While sprinting, the movement speed is 30% higher. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue() * (sprintSpeed && attribute == Attributes.MOVEMENT_SPEED ? 1.3 : 1.0);
    }
    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && !isDeadOrDying(); }
    public void setSpeed(float speed) { this.speed = speed; }

    /** Sets the entity's flag, then adds or takes off the sprint speed. */
    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        sprintSpeed = sprinting;
    }

    /**
     * No invulnerability window or armor applies, so each call on a living entity takes the full
     * amount; the game limits repeated hits during its invulnerable time.
     */
    @Override
    public boolean hurt(Entity attacker, float amount) {
        if (level().isClientSide || isRemoved() || isDeadOrDying() || amount <= 0) return false;
        setHealth(health - amount);
        hurtTime = 10;
        if (attacker instanceof LivingEntity living) {
            living.setLastHurtMob(this);
        }
        if (attacker != null) knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
        if (isDeadOrDying()) die();
        return true;
    }

    /** Marks the entity dead and posts LivingDeathEvent; it is removed 20 ticks later. */
    public void die() {
        if (dead || isRemoved()) return;
        dead = true;
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
    }

    @Override
    public void kill() {
        setHealth(0.0F);
        die();
    }

    /** Pushes away from the point (x, z) relative to this entity by strength. */
    public void knockback(double strength, double x, double z) {
        if (strength <= 0 || x * x + z * z < 1.0E-5) return;
        hasImpulse = true;
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x / 2 - push.x, onGround() ? Math.min(0.4, dm.y / 2 + strength) : dm.y, dm.z / 2 - push.z);
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob instanceof LivingEntity living ? living : null; }
    public void setLastHurtMob(Entity entity) { this.lastHurtMob = entity; }

    // ---- rotation ----
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override protected float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yHeadRot : yHeadRotO + (yHeadRot - yHeadRotO) * partialTick;
    }

    /** Turns the body toward the given yaw; returns the walked distance used for animation. */
    protected float tickHeadTurn(float yRot, float walked) {
        yBodyRot += wrap(yRot - yBodyRot) * 0.3F;
        return walked;
    }

    protected static float wrap(float degrees) {
        float d = degrees % 360.0F;
        return d >= 180.0F ? d - 360.0F : d < -180.0F ? d + 360.0F : d;
    }

    // ---- movement input ----
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setZza(float zza) { this.zza = zza; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setYya(float yya) { this.yya = yya; }
    /**
     * A fixed 0.6; the game reads the step height attribute, whose default is 0.6.
     */
    @Override public float maxUpStep() { return 0.6F; }

    public boolean onClimbable() {
        BlockPos pos = blockPosition();
        return level().getBlockState(pos).isLadder(level(), pos, this);
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.distanceToSqr(to) > 128.0 * 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- ticking ----
    @Override
    public void tick() {
        yHeadRotO = yHeadRot;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        if (isDeadOrDying()) {
            die();
            if (++deathTime >= 20) { remove(RemovalReason.KILLED); return; }
        }
        aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        tickHeadTurn(getYRot(), (float) (dx * dx + dz * dz));
    }

    /** The server runs the AI, then jumping is handled and travel applies the movement input. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(Math.abs(dm.x) < 0.003 ? 0 : dm.x, Math.abs(dm.y) < 0.003 ? 0 : dm.y, Math.abs(dm.z) < 0.003 ? 0 : dm.z);
        if (isDeadOrDying()) {
            jumping = false; xxa = 0; zza = 0;
        } else if (!level().isClientSide) {
            serverAiStep();
        }
        if (jumping) {
            if (isInWater()) setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
            else if (onGround() && noJumpDelay == 0) { jumpFromGround(); noJumpDelay = 10; }
        } else {
            noJumpDelay = 0;
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {}

    /**
     * A fixed 0.42 with no sprint boost; the game reads the jump strength attribute and adds a
     * forward push of 0.2 while sprinting.
     */
    public void jumpFromGround() {
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x, 0.42, dm.z);
        hasImpulse = true;
    }

    /**
     * Applies the movement input with this entity's speed. On ground the friction is 0.546 and the
     * acceleration speed * (1 - 0.546), so a steady walk covers about speed blocks per tick.
     */
    public void travel(Vec3 input) {
        if (isInWater()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 dm = getDeltaMovement().scale(0.8);
            setDeltaMovement(dm.x, horizontalCollision && onClimbable() ? 0.2 : dm.y - GRAVITY / 4, dm.z);
        } else {
            double friction = onGround() ? GROUND_FRICTION : AIR_FRICTION;
            moveRelative((float) (speed * (1.0 - friction)), input);
            if (onClimbable()) {
                Vec3 dm = getDeltaMovement();
                fallDistance = 0;
                setDeltaMovement(clamp(dm.x, 0.15), Math.max(dm.y, -0.15), clamp(dm.z, 0.15));
            }
            move(MoverType.SELF, getDeltaMovement());
            Vec3 dm = getDeltaMovement();
            double dy = (horizontalCollision || jumping) && onClimbable() ? 0.2 : dm.y;
            setDeltaMovement(dm.x * friction, (dy - GRAVITY) * 0.98, dm.z * friction);
        }
        calculateEntityAnimation(false);
    }

    private static double clamp(double v, double limit) { return Math.max(-limit, Math.min(limit, v)); }

    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0, dz = getZ() - zo;
        float target = (float) Math.min(1.0, Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0);
        walkAnimationSpeed += (target - walkAnimationSpeed) * 0.4F;
        walkAnimationPos += walkAnimationSpeed;
    }
}
