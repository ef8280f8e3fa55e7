// Stand-in for Minecraft 1.21's EntityDataAccessor (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
