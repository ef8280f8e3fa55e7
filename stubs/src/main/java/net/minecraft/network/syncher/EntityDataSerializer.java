// Stand-in for Minecraft 1.21's EntityDataSerializer (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** The value to keep when it is set (a copy for mutable values). */
    default T copy(T value) { return value; }
}
