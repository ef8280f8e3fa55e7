// Stand-in for CustomNPCs' retreat goal EntityAIAvoidTarget (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import noppes.npcs.entity.EntityNPCInterface;

/** Keeps away from the target: walks to a point farther from it, faster while it is close. */
public class EntityAIAvoidTarget extends Goal {
    private EntityNPCInterface npc;
    private PathNavigation entityPathNavigate;
    private LivingEntity closestLivingEntity;
    private final float distanceFromEntity = 16.0F;
    private final double farSpeed = 1.0D;
    private final double nearSpeed = 1.2D;
    private Vec3 fleeTo;

    public EntityAIAvoidTarget(EntityNPCInterface npc) {
        this.npc = npc;
        this.entityPathNavigate = npc.getNavigation();
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        if (target == null || !target.isAlive() || !npc.isInRange(target, distanceFromEntity)) return false;
        Vec3 away = DefaultRandomPos.getPosAway(npc, 16, 7, target.position());
        if (away == null || target.distanceToSqr(away.x, away.y, away.z) < target.distanceToSqr(npc)) return false;
        closestLivingEntity = target;
        fleeTo = away;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return closestLivingEntity != null && closestLivingEntity.isAlive() && !entityPathNavigate.isDone();
    }

    @Override
    public void start() {
        entityPathNavigate.moveTo(fleeTo.x, fleeTo.y, fleeTo.z, farSpeed);
    }

    @Override
    public void stop() {
        closestLivingEntity = null;
    }

    @Override
    public void tick() {
        if (closestLivingEntity == null) return;
        entityPathNavigate.setSpeedModifier(npc.distanceToSqr(closestLivingEntity) < 49.0D ? nearSpeed : farSpeed);
    }
}
