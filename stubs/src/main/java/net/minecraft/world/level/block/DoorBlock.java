// Stand-in for Minecraft 1.21's DoorBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block of a door: a thin plate when closed, nothing when open. */
public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final DirectionProperty FACING = DirectionProperty.horizontal("facing");

    public DoorBlock() {
        super(Shapes.empty());
        registerDefaultState(Map.of(OPEN, false, FACING, Direction.NORTH));
    }

    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(OPEN) ? Shapes.empty() : LadderBlock.plate(state.getValue(FACING).getOpposite());
    }
}
