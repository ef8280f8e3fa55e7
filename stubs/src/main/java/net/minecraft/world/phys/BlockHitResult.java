// Stand-in for Minecraft 1.21's BlockHitResult (net.minecraft.world.phys), written from the mod's callers.
package net.minecraft.world.phys;

/** Whether a clip hit a block; the mod reads only the type. */
public class BlockHitResult extends HitResult {
    private final boolean miss;

    public BlockHitResult(boolean miss) { this.miss = miss; }

    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
