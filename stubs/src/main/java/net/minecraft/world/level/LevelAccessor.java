// Stand-in for Minecraft 1.21's LevelAccessor (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

/** What NeoForge's level events carry. */
public interface LevelAccessor extends LevelReader {
}
