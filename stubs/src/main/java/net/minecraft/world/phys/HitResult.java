// Stand-in for Minecraft 1.21's HitResult (net.minecraft.world.phys), written from the mod's callers.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type getType();

    public enum Type { MISS, BLOCK }
}
