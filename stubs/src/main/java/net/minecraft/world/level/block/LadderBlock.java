// Stand-in for Minecraft 1.21's LadderBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A 3/16 thick plate against the wall behind it (a ladder facing north hangs on the south side of its block). */
public class LadderBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.horizontal("facing");
    private static final double T = 3.0 / 16.0;

    public LadderBlock() {
        super(Shapes.empty());
        registerDefaultState(Map.of(FACING, Direction.NORTH));
    }

    static VoxelShape plate(Direction side) {
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 0, 1, 1, T);
            case SOUTH -> Shapes.box(0, 0, 1 - T, 1, 1, 1);
            case WEST -> Shapes.box(0, 0, 0, T, 1, 1);
            case EAST -> Shapes.box(1 - T, 0, 0, 1, 1, 1);
            default -> Shapes.block();
        };
    }

    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return plate(state.getValue(FACING).getOpposite());
    }
}
