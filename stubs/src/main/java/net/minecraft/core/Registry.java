// Stand-in for Minecraft 1.21's Registry (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new LinkedHashMap<>();

    public synchronized T register(ResourceLocation id, T value) {
        if (byKey.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byKey.put(id, value);
        keys.put(value, id);
        return value;
    }

    /**
     * Null when unregistered, whereas the game's block registry returns its default key.
     */
    public synchronized ResourceLocation getKey(T value) { return keys.get(value); }
}
