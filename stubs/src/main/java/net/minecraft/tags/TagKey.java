// Stand-in for Minecraft 1.21's TagKey (net.minecraft.tags), written from the mod's callers.
package net.minecraft.tags;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag of one registry; it holds the ids of its members (filled by the code that registers them). */
public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<ResourceLocation> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public ResourceLocation location() { return location; }

    public void add(ResourceLocation id) { members.add(id); }
    public boolean contains(ResourceLocation id) { return members.contains(id); }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
