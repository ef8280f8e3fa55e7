// Stand-in for CustomNPCs' ranged goal EntityAIRangedAttack (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

/** Keeps the target in range, faces it and fires on an interval when in range (and, with directLOS, in sight). */
public class EntityAIRangedAttack extends Goal {
    private final EntityNPCInterface npc;
    private LivingEntity attackTarget;
    private int rangedAttackTime;
    private int moveDelay;

    public EntityAIRangedAttack(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        if (target == null || !target.isAlive() || npc.inventory.getProjectile() == null) return false;
        // Inside the melee range a hybrid NPC leaves the target to its melee goal.
        int melee = npc.stats.ranged.getMeleeRange();
        if (melee > 0 && npc.isInRange(target, melee)) return false;
        attackTarget = target;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        rangedAttackTime = npc.stats.ranged.getDelay() / 2;
        moveDelay = 0;
    }

    @Override
    public void stop() {
        attackTarget = null;
        npc.setTarget(null);
        npc.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (attackTarget == null) return;
        npc.getLookControl().setLookAt(attackTarget, 30.0F, 30.0F);
        boolean needsSight = npc.ais.directLOS;
        boolean canSee = npc.getSensing().hasLineOfSight(attackTarget);
        boolean inRange = npc.isInRange(attackTarget, npc.stats.ranged.getRange());
        if (needsSight && !canSee || !inRange) {
            // Approach until the target is in range (and in sight when that is needed).
            if (--moveDelay <= 0) {
                moveDelay = 10;
                npc.getNavigation().moveTo(attackTarget, 1.0D);
            }
        } else {
            npc.getNavigation().stop();
        }
        if (--rangedAttackTime <= 0 && inRange && (canSee || !needsSight)) {
            rangedAttackTime = npc.stats.ranged.getDelay();
            npc.performRangedAttack(attackTarget, 1.0F);
        }
    }
}
