// Stand-in for CustomNPCs' panic goal EntityAIPanic (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Runs off to a random point away from the target (or anywhere while burning). */
public class EntityAIPanic extends Goal {
    private PathfinderMob entityCreature;
    private float speed;
    private double randPosX;
    private double randPosY;
    private double randPosZ;

    public EntityAIPanic(PathfinderMob creature, float speed) {
        this.entityCreature = creature;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = entityCreature.getTarget();
        if (target == null && !entityCreature.isOnFire()) return false;
        Vec3 threat = target != null ? target.position() : entityCreature.position().add(
                entityCreature.getRandom().nextDouble() - 0.5D, 0.0D, entityCreature.getRandom().nextDouble() - 0.5D);
        Vec3 away = DefaultRandomPos.getPosAway(entityCreature, 5, 4, threat);
        if (away == null) return false;
        randPosX = away.x;
        randPosY = away.y;
        randPosZ = away.z;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !entityCreature.getNavigation().isDone();
    }

    @Override
    public void start() {
        entityCreature.getNavigation().moveTo(randPosX, randPosY, randPosZ, speed);
    }
}
