// Stand-in for Minecraft 1.21's Property (net.minecraft.world.level.block.state.properties), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public Class<T> getValueClass() { return clazz; }
    public abstract List<T> getPossibleValues();

    @Override public String toString() { return name; }
}
