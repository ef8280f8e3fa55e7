// Stand-in for Minecraft 1.21's PathfinderMob (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
