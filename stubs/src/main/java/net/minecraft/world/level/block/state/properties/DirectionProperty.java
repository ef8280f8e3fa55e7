// Stand-in for Minecraft 1.21's DirectionProperty (net.minecraft.world.level.block.state.properties), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

/** The horizontal facing of ladders and doors. */
public final class DirectionProperty extends Property<Direction> {
    private static final List<Direction> HORIZONTAL = List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private DirectionProperty(String name) { super(name, Direction.class); }

    public static DirectionProperty horizontal(String name) { return new DirectionProperty(name); }

    @Override public List<Direction> getPossibleValues() { return HORIZONTAL; }
}
