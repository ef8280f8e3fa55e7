// Stand-in for Minecraft 1.21's Fluid (net.minecraft.world.level.material), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final ResourceLocation id;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }
    public FluidState defaultFluidState() { return defaultState; }

    @Override public String toString() { return id.toString(); }
}
