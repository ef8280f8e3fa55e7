// Stand-in for Minecraft 1.21's HitResult (net.minecraft.world.phys), written from the mod's callers.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
