// Stand-in for Minecraft 1.21's Block (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final VoxelShape collision;
    private final Fluid fluid;
    private BlockState defaultState;

    public Block(VoxelShape collision) { this(collision, Fluids.EMPTY); }

    public Block(VoxelShape collision, Fluid fluid) {
        this.collision = collision;
        this.fluid = fluid;
        defaultState = new BlockState(this, Map.of());
    }

    /** Declares the block's properties with their default values. */
    protected final void registerDefaultState(Map<Property<?>, Comparable<?>> values) { defaultState = new BlockState(this, values); }

    public final BlockState defaultBlockState() { return defaultState; }

    /**
     * The shape given to the constructor is returned for every state, level and position;
     * Minecraft's version also takes a CollisionContext and is overridden per block.
     */
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return collision; }

    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }

    @Override public String toString() { return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
