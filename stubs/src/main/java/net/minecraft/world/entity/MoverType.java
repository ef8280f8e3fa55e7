// Stand-in for Minecraft 1.21's MoverType (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

public enum MoverType { SELF }
