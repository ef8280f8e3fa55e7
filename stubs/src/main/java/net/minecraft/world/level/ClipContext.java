// Stand-in for Minecraft 1.21's ClipContext (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A segment to clip against the blocks' shapes. */
public class ClipContext {
    private final Vec3 from, to;
    private final Block block;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) { case COLLIDER -> state.getCollisionShape(level, pos); };
    }

    /** Which block shape stops the ray: only the collision shape here. */
    public enum Block { COLLIDER }

    /** Whether fluids stop the ray: never here. */
    public enum Fluid { NONE }
}
