// Stand-in for Minecraft 1.21's Player (net.minecraft.world.entity.player), written from the mod's callers.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A living entity; players are not written with the level's entities. */
public abstract class Player extends LivingEntity {
    protected Player(EntityType<? extends Player> type, Level level, String name) {
        super(type, level);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
