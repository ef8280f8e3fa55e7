// Stand-in for Minecraft 1.21's DimensionDataStorage (net.minecraft.world.level.storage), written from the mod's callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name, read from and written to {@code <folder>/<name>.dat} as {"data": ...}. */
public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        @SuppressWarnings("unchecked") T data = (T) cache.get(name);
        if (data != null) return data;
        Path file = folder.resolve(name + ".dat");
        try {
            // Only the "data" compound is read; unlike Minecraft, no data version is checked or
            // upgraded first.
            data = Files.exists(file) ? factory.deserializer().apply(NbtIo.read(file).getCompound("data"), REGISTRIES) : factory.constructor().get();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // Only the "data" compound is written, without the DataVersion entry Minecraft adds.
            root.put("data", data.save(new CompoundTag(), REGISTRIES));
            try {
                Files.createDirectories(folder);
                NbtIo.write(root, folder.resolve(name + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save " + name, e);
            }
            data.setDirty(false);
        });
    }
}
