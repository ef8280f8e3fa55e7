// Stand-in for Minecraft 1.21's LevelReader (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);
}
