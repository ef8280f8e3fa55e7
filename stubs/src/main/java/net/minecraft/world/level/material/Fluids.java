// Stand-in for Minecraft 1.21's Fluids (net.minecraft.world.level.material), written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(ResourceLocation.withDefaultNamespace("empty"));
    public static final Fluid WATER = new Fluid(ResourceLocation.withDefaultNamespace("water"));
    public static final Fluid LAVA = new Fluid(ResourceLocation.withDefaultNamespace("lava"));

    static {
        // Fluid tags are filled in code here; Minecraft loads them from data packs.
        FluidTags.WATER.add(WATER.id());
        FluidTags.LAVA.add(LAVA.id());
    }

    private Fluids() {}
}
