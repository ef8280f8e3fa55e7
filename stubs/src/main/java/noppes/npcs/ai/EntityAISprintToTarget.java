// Stand-in for CustomNPCs' EntityAISprintToTarget (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

/** Sprints while the target is far; has no flags, so it runs beside the attack goal. */
public class EntityAISprintToTarget extends Goal {
    private EntityNPCInterface npc;

    public EntityAISprintToTarget(EntityNPCInterface npc) {
        this.npc = npc;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        return target != null && target.isAlive() && npc.onGround() && npc.distanceToSqr(target) > 64.0D;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = npc.getTarget();
        return target != null && target.isAlive() && npc.distanceToSqr(target) > 16.0D;
    }

    @Override
    public void start() {
        npc.setSprinting(true);
    }

    @Override
    public void stop() {
        npc.setSprinting(false);
    }
}
