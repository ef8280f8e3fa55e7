// Stand-in for CustomNPCs' EntityNPCInterface (noppes.npcs.entity), written from the mod's callers.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.ai.EntityAIAvoidTarget;
import noppes.npcs.ai.EntityAIInteractNpc;
import noppes.npcs.ai.EntityAIPanic;
import noppes.npcs.ai.EntityAIPounceTarget;
import noppes.npcs.ai.EntityAIRangedAttack;
import noppes.npcs.ai.EntityAISprintToTarget;
import noppes.npcs.ai.target.EntityAIClosestTarget;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataInventory;
import noppes.npcs.entity.data.DataStats;
import top.cnpcplus.api.hitbox.NpcHitboxApi;

/** A CustomNPCs NPC: its data, and goals rebuilt from its AI data whenever updateAI is set. */
public abstract class EntityNPCInterface extends PathfinderMob {
    public DataAI ais;
    public DataStats stats;
    public DataDisplay display;
    public DataInventory inventory;
    /** Set to rebuild the goals at the next server AI step. */
    public boolean updateAI = true;
    private int taskCount = 1;
    private final Faction faction = new Faction(0);
    private int interactUntil = -1;

    public EntityNPCInterface(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        ais = new DataAI(this);
        stats = new DataStats();
        display = new DataDisplay(this);
        inventory = new DataInventory();
        refreshDimensions();
    }

    /**
     * This stub rebuilds only the targeting, enemy-response, movement and interaction goals;
     * CustomNPCs' own rebuild also adds goals such as wandering, following a moving path and
     * looking at players.
     */
    private void updateTasks() {
        if (level() == null || level().isClientSide) return;
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        taskCount = 1;
        if (ais.onAttack != 3) targetSelector.addGoal(1, new EntityAIClosestTarget(this));
        setResponse();
        setMoveType(ais.movementType);
        goalSelector.addGoal(taskCount++, new EntityAIInteractNpc(this));
    }

    /** Adds the goals that answer an enemy, chosen by ais.onAttack. */
    public void setResponse() {
        if (ais.onAttack == 1) {
            goalSelector.addGoal(taskCount++, new EntityAIPanic(this, 1.2F));
        } else if (ais.onAttack == 2) {
            goalSelector.addGoal(taskCount++, new EntityAIAvoidTarget(this));
        } else if (ais.onAttack == 0) {
            if (ais.canSprint) goalSelector.addGoal(taskCount++, new EntityAISprintToTarget(this));
            if (ais.canLeap) goalSelector.addGoal(taskCount++, new EntityAIPounceTarget(this));
            boolean ranged = inventory.getProjectile() != null;
            if (!ranged || stats.ranged.getMeleeRange() > 0) goalSelector.addGoal(taskCount++, new EntityAIAttackTarget(this));
            if (ranged) goalSelector.addGoal(taskCount++, new EntityAIRangedAttack(this));
        }
    }

    /** 0 ground, 1 flying, 2 swimming. */
    public void setMoveType(int type) {
        ais.movementType = type;
        getNavigation().setCanFloat(ais.canSwim || type == 2);
    }

    @Override
    public void aiStep() {
        if (updateAI && !level().isClientSide) {
            updateTasks();
            updateAI = false;
        }
        super.aiStep();
    }

    /** Back to a fresh state: full health, no target, no path, goals rebuilt. */
    public void reset() {
        setHealth(getMaxHealth());
        setTarget(null);
        getNavigation().stop();
        setSprinting(false);
        updateAI = true;
    }

    public boolean doHurtTarget(Entity target) {
        return target instanceof LivingEntity living && living.isAlive() && living.hurt(this, stats.melee.getStrength());
    }

    public void performRangedAttack(LivingEntity target, float power) {
        ItemStack projectile = inventory.getProjectile();
        if (projectile == null) return;
        shoot(target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                stats.ranged.getAccuracy(), projectile, stats.ranged.getFireType() == 2);
    }

    /** Fires a copy of proj at the point (x, y, z); indirect takes the high arc. */
    public EntityProjectile shoot(double x, double y, double z, int accuracy, ItemStack proj, boolean indirect) {
        EntityProjectile shot = new EntityProjectile(level(), this, proj.copy(), true);
        double dx = x - shot.getX();
        double dy = y - shot.getY();
        double dz = z - shot.getZ();
        float horizontal = shot.hasGravity() ? (float) Math.hypot(dx, dz) : 0.0F;
        float pitch = shot.getAngleForXYZ(dx, dy, dz, horizontal, indirect);
        shot.shoot(dx, dy, dz, pitch, 20.0F - (float) Math.floor(accuracy / 5.0F));
        level().addFreshEntity(shot);
        return shot;
    }

    public boolean isInRange(Entity target, double range) {
        return target != null && distanceToSqr(target) <= range * range;
    }

    public boolean canNpcSee(Entity entity) {
        return getSensing().hasLineOfSight(entity);
    }

    /** Starts an interaction (talking to a player or NPC) lasting two seconds. */
    public void addInteract(Entity entity) {
        interactUntil = tickCount + 40;
        getLookControl().setLookAt(entity, 30.0F, 30.0F);
    }

    public boolean isInteracting() {
        return tickCount < interactUntil;
    }

    public Faction getFaction() {
        return faction;
    }

    /**
     * Only the parent's synced values are registered in this stub; CustomNPCs' NPC also defines
     * synced entries of its own for state the client shows.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("AI", ais.save(new CompoundTag()));
        tag.put("Display", display.save(new CompoundTag()));
        tag.put("Stats", stats.save(new CompoundTag()));
        tag.put("Inventory", inventory.save(new CompoundTag()));
        tag.putInt("FactionID", faction.id);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ais.readToNBT(tag.getCompound("AI"));
        display.readToNBT(tag.getCompound("Display"));
        stats.readToNBT(tag.getCompound("Stats"));
        inventory.readToNBT(tag.getCompound("Inventory"));
        faction.id = tag.getInt("FactionID");
        updateAI = true;
        refreshDimensions();
    }

    @Override
    public void travel(Vec3 input) {
        super.travel(input);
    }

    @Override
    public void knockback(double strength, double x, double z) {
        super.knockback(strength, x, z);
    }

    private EntityDimensions baseDimensions() {
        return getType().getDimensions().scale(display.getSize() / 5.0F);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return display == null ? super.getDimensions(pose) : NpcHitboxApi.resolve(this, pose, baseDimensions()).dimensions();
    }

    @Override
    protected AABB makeBoundingBox() {
        return display == null ? super.makeBoundingBox() : NpcHitboxApi.resolve(this, getPose(), baseDimensions()).box();
    }
}
