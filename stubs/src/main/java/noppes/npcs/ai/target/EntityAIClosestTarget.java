// Stand-in for CustomNPCs' target goal (noppes.npcs.ai.target), written from the mod's callers.
package noppes.npcs.ai.target;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * Picks the nearest attackable entity in aggro range that the NPC sees; forgets it when it dies, gets
 * twice the aggro range away, or stays out of sight for UNSEEN_MEMORY ticks.
 */
public class EntityAIClosestTarget extends Goal {
    public static final int UNSEEN_MEMORY = 60;
    private final EntityNPCInterface npc;
    private LivingEntity target;
    private int unseenTicks;

    public EntityAIClosestTarget(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (npc.getTarget() != null && npc.getTarget().isAlive()) return false;
        target = npc.level().getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(npc.stats.aggroRange),
                        this::attackable).stream()
                .filter(e -> npc.isInRange(e, npc.stats.aggroRange) && npc.getSensing().hasLineOfSight(e))
                .min(Comparator.comparingDouble(e -> npc.distanceToSqr(e))).orElse(null);
        return target != null;
    }

    /**
     * In this stub any player, any mob and any NPC whose faction id differs from the NPC's own
     * counts as a target; CustomNPCs chooses targets by its factions' hostility settings instead.
     */
    private boolean attackable(LivingEntity entity) {
        if (entity == npc || !entity.isAlive()) return false;
        if (entity instanceof EntityNPCInterface other) return other.getFaction().id != npc.getFaction().id;
        return entity instanceof Player || entity instanceof Mob;
    }

    @Override
    public void start() {
        unseenTicks = 0;
        npc.setTarget(target);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = npc.getTarget();
        if (current == null || !current.isAlive() || !npc.isInRange(current, npc.stats.aggroRange * 2.0D)) return false;
        target = current;
        if (npc.getSensing().hasLineOfSight(current)) unseenTicks = 0;
        else if (++unseenTicks > UNSEEN_MEMORY) return false;
        return true;
    }

    @Override
    public void stop() {
        if (npc.getTarget() == target) npc.setTarget(null);
        target = null;
    }
}
