package top.zenvania.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Exact standing height on snow layers without replacing their collision shape. */
public final class GroundSurface {
    private GroundSurface() {}

    /** Top of the snow layer collision inside the block, or -1 when there is no snow or the chunk is not loaded. */
    public static double snowHeight(Level level, BlockPos pos) {
        // Checked first so no block state is read from an unloaded chunk.
        if (!level.hasChunkAt(pos)) {
            return -1.0D;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.is(Blocks.SNOW)) {
            return -1.0D;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        // An empty collision shape counts as height 0.
        return shape.isEmpty() ? 0.0D : shape.max(Direction.Axis.Y);
    }

    /** Logical body anchor. Ground cover never decreases the current cube's standing height. */
    public static double bodyY(Level level, BlockPos pos) {
        // The -1 result clamps to 0, so without snow the anchor is the block's own Y. A shape top
        // of 0.25 at y 64 gives 64.25.
        return pos.getY() + Math.max(0.0D, snowHeight(level, pos));
    }

    /**
     * Horizontal block centre at body height.
     */
    public static Vec3 center(Level level, BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, bodyY(level, pos), pos.getZ() + 0.5D);
    }
}
