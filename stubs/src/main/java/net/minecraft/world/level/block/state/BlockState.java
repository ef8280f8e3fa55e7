// Stand-in for Minecraft 1.21's BlockState (net.minecraft.world.level.block.state), written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties; immutable, equal by value. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }
    public FluidState getFluidState() { return block.getFluidState(this); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos); }

    /** A face is sturdy when one collision box covers the whole face of the block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // A face counts as sturdy only if one box covers it alone; Minecraft checks the block's
        // support shape, where several boxes together can cover a face.
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean spansX = b.minX <= 0 && b.maxX >= 1, spansY = b.minY <= 0 && b.maxY >= 1, spansZ = b.minZ <= 0 && b.maxZ >= 1;
            boolean covers = switch (face) {
                case DOWN -> b.minY <= 0 && spansX && spansZ;
                case UP -> b.maxY >= 1 && spansX && spansZ;
                case NORTH -> b.minZ <= 0 && spansX && spansY;
                case SOUTH -> b.maxZ >= 1 && spansX && spansY;
                case WEST -> b.minX <= 0 && spansY && spansZ;
                case EAST -> b.maxX >= 1 && spansY && spansZ;
            };
            if (covers) return true;
        }
        return false;
    }

    /** NeoForge's extension: ladders, vines and everything else in the climbable tag. */
    public boolean isLadder(LevelReader level, BlockPos pos, LivingEntity entity) { return is(BlockTags.CLIMBABLE); }

    /**
     * States compare by block and values, and setValue builds a new state; Minecraft builds each
     * state once and shares it, so its states are compared by identity.
     */
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }

    @Override public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        return values.isEmpty() ? id : id + values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().toString().toLowerCase(Locale.ROOT))
                .sorted().collect(Collectors.joining(",", "[", "]"));
    }
}
