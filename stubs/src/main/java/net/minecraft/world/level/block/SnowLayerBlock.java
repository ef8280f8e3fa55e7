// Stand-in for Minecraft 1.21's SnowLayerBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Snow layers 1..8; the collision box is layers/8 high. */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock() {
        super(Shapes.empty());
        registerDefaultState(Map.of(LAYERS, 1));
    }

    @Override public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.box(0, 0, 0, 1, state.getValue(LAYERS) / 8.0, 1);
    }
}
