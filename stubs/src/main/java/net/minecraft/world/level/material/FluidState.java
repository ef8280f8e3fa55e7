// Stand-in for Minecraft 1.21's FluidState (net.minecraft.world.level.material), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(type.id()); }

    @Override public String toString() { return "FluidState{" + type + "}"; }
}
