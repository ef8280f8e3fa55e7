// Stand-in for CustomNPCs' melee goal EntityAIAttackTarget (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

/** Closes in on the target with the navigation and hits it when in reach. */
public class EntityAIAttackTarget extends Goal {
    private final EntityNPCInterface npc;
    private LivingEntity entityTarget;
    private int attackTick;
    private int delayCounter;

    public EntityAIAttackTarget(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        if (target == null || !target.isAlive()) return false;
        // A ranged NPC fights in melee only inside its melee range.
        if (npc.inventory.getProjectile() != null && (npc.stats.ranged.getMeleeRange() <= 0
                || !npc.isInRange(target, npc.stats.ranged.getMeleeRange()))) return false;
        entityTarget = target;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        delayCounter = 0;
    }

    @Override
    public void stop() {
        entityTarget = null;
        npc.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (entityTarget == null) return;
        npc.getLookControl().setLookAt(entityTarget, 30.0F, 30.0F);
        if (--delayCounter <= 0) {
            delayCounter = 4 + npc.getRandom().nextInt(7);
            npc.getNavigation().moveTo(entityTarget, 1.0D);
        }
        attackTick = Math.max(attackTick - 1, 0);
        double distance = npc.distanceToSqr(entityTarget.getX(), entityTarget.getBoundingBox().minY, entityTarget.getZ());
        double reach = npc.stats.melee.getRange() * npc.stats.melee.getRange() + entityTarget.getBbWidth();
        float width = npc.getBbWidth() * 2.0F;
        double minReach = width * width + entityTarget.getBbWidth();
        if (minReach > reach) reach = minReach;
        if (distance <= reach && attackTick <= 0 && (distance < minReach || npc.canNpcSee(entityTarget))) {
            attackTick = npc.stats.melee.getDelay();
            npc.doHurtTarget(entityTarget);
        }
    }
}
