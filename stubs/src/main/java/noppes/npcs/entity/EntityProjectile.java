// Stand-in for CustomNPCs' EntityProjectile (noppes.npcs.entity), written from the mod's callers.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A thrown item: flies with drag and gravity, hurts the first living entity it meets, stops at blocks. */
public class EntityProjectile extends Entity {
    public static final EntityType<EntityProjectile> TYPE =
            EntityType.register("customnpcs:projectile", EntityProjectile::new, 0.25F, 0.25F);
    private static final double GRAVITY = 0.05D;
    private static final float SPEED = 1.5F;
    private LivingEntity shooter;
    private boolean npcShot;
    private float damage = 2.0F;

    public EntityProjectile(EntityType<? extends EntityProjectile> type, Level level) {
        super(type, level);
    }

    public EntityProjectile(Level level, LivingEntity shooter, ItemStack item, boolean npcShot) {
        this(TYPE, level);
        this.shooter = shooter;
        this.npcShot = npcShot;
        if (shooter instanceof EntityNPCInterface npc) damage = npc.stats.ranged.getStrength();
        setPos(shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ());
    }

    /**
     * Always true in this stub; CustomNPCs' projectile can fly without gravity, in which case
     * shoot passes a horizontal of 0 and getAngleForXYZ adds no elevation.
     */
    public boolean hasGravity() { return true; }

    /**
     * The elevation in degrees to add to the direct aim at (dx, dy, dz) so that the shot comes down there;
     * 0 for a shot without gravity (horizontal 0). lead takes the high arc.
     */
    public float getAngleForXYZ(double dx, double dy, double dz, float horizontal, boolean lead) {
        if (horizontal <= 0.0F) return 0.0F;
        double v2 = SPEED * SPEED;
        double root = v2 * v2 - GRAVITY * (GRAVITY * horizontal * horizontal + 2.0D * dy * v2);
        double angle = root < 0.0D ? Math.PI / 4.0D
                : Math.atan((v2 + (lead ? 1 : -1) * Math.sqrt(root)) / (GRAVITY * horizontal));
        return (float) Math.toDegrees(angle - Math.atan2(dy, horizontal));
    }

    /** Launches toward (dx, dy, dz) raised by pitch degrees, with a random spread of inaccuracy. */
    public void shoot(double dx, double dy, double dz, float pitch, float inaccuracy) {
        double horizontal = Math.hypot(dx, dz);
        double elevation = Math.atan2(dy, horizontal) + Math.toRadians(pitch);
        double yaw = Math.atan2(dz, dx);
        Vec3 dir = new Vec3(Math.cos(elevation) * Math.cos(yaw), Math.sin(elevation), Math.cos(elevation) * Math.sin(yaw));
        double spread = 0.0075D * Math.max(0.0F, inaccuracy);
        dir = dir.add(getRandom().nextGaussian() * spread, getRandom().nextGaussian() * spread, getRandom().nextGaussian() * spread);
        setDeltaMovement(dir.normalize().scale(SPEED));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        Vec3 from = position().add(0.0D, getBbHeight() / 2.0D, 0.0D);
        Vec3 to = from.add(motion);
        AABB sweep = new AABB(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)).inflate(1.0D);
        for (Entity entity : level().getEntities(this, sweep)) {
            if (entity instanceof LivingEntity living && canHit(living) && crosses(living.getBoundingBox().inflate(0.3D), from, motion)) {
                living.hurt(shooter != null ? shooter : this, damage);
                discard();
                return;
            }
        }
        move(MoverType.SELF, motion);
        if (horizontalCollision || onGround() || tickCount > 200) {
            discard();
            return;
        }
        setDeltaMovement(motion.scale(0.99D).subtract(0.0D, GRAVITY, 0.0D));
    }

    private boolean canHit(LivingEntity living) {
        if (living == shooter || !living.isAlive()) return false;
        // An NPC's shot passes through NPCs of its own faction.
        return !(npcShot && shooter instanceof EntityNPCInterface npc && living instanceof EntityNPCInterface other
                && other.getFaction().id == npc.getFaction().id);
    }

    private static boolean crosses(AABB box, Vec3 from, Vec3 motion) {
        for (int i = 0; i <= 8; i++) {
            Vec3 p = from.add(motion.scale(i / 8.0D));
            if (p.x >= box.minX && p.x <= box.maxX && p.y >= box.minY && p.y <= box.maxY && p.z >= box.minZ && p.z <= box.maxZ) return true;
        }
        return false;
    }

    /**
     * These three overrides are empty in this stub, so no synced data is defined and nothing is
     * saved, and a reloaded shot has no shooter and deals the default 2 damage; CustomNPCs'
     * projectile syncs its item and saves its flight state.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
