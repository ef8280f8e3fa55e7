// Stand-in for Minecraft 1.21's DefaultRandomPos (net.minecraft.world.entity.ai.util), written from the mod's callers.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /**
     * A random standable position up to radius blocks from the mob, within 45 degrees of the
     * direction away from avoidPos and verticalRange blocks up or down; null after ten misses.
     */
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int verticalRange, Vec3 avoidPos) {
        RandomSource random = mob.getRandom();
        Vec3 away = mob.position().subtract(avoidPos);
        double heading = away.horizontalDistance() < 1.0E-4 ? random.nextDouble() * Math.PI * 2 : Math.atan2(away.z, away.x);
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = heading + (random.nextDouble() - 0.5) * Math.PI / 2;
            double distance = 1 + random.nextDouble() * Math.max(0, radius - 1);
            BlockPos column = BlockPos.containing(mob.getX() + Math.cos(angle) * distance, mob.getY() + verticalRange, mob.getZ() + Math.sin(angle) * distance);
            for (int dy = 0; dy <= 2 * verticalRange; dy++) {
                BlockPos pos = column.offset(0, -dy, 0);
                if (mob.getNavigation().isStableDestination(pos)) return Vec3.atBottomCenterOf(pos);
            }
        }
        return null;
    }
}
