// Stand-in for CustomNPCs' leap goal EntityAIPounceTarget (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import noppes.npcs.entity.EntityNPCInterface;

/** Leaps at a target 2 to 4 blocks away, now and then. */
public class EntityAIPounceTarget extends Goal {
    private EntityNPCInterface npc;
    private LivingEntity leapTarget;
    private final float leapSpeed = 0.4F;

    public EntityAIPounceTarget(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        leapTarget = npc.getTarget();
        if (leapTarget == null || !leapTarget.isAlive() || !npc.onGround()) return false;
        double distance = npc.distanceToSqr(leapTarget);
        return distance >= 4.0D && distance <= 16.0D && npc.getRandom().nextInt(5) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return !npc.onGround();
    }

    @Override
    public void start() {
        Vec3 motion = npc.getDeltaMovement();
        Vec3 to = new Vec3(leapTarget.getX() - npc.getX(), 0.0D, leapTarget.getZ() - npc.getZ());
        if (to.lengthSqr() > 1.0E-7D) to = to.normalize().scale(0.4D).add(motion.scale(0.2D));
        npc.setDeltaMovement(to.x, leapSpeed, to.z);
    }
}
