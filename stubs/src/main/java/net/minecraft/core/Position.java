// Stand-in for Minecraft 1.21's Position (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
