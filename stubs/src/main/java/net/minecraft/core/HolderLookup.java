// Stand-in for Minecraft 1.21's HolderLookup (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
