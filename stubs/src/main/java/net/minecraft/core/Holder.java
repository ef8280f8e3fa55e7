// Stand-in for Minecraft 1.21's Holder (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
