// Stand-in for Minecraft 1.21's ServerLevel (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** A server level: ticks its entities, keeps its saved data and entities in its folder of the world. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        folder = dimension.equals(OVERWORLD) ? server.getWorldPath()
                : server.getWorldPath().resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** Posts LevelTickEvent.Pre, advances the game time, ticks each entity and forgets the removed ones. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        for (Entity e : getAllEntities()) if (!e.isRemoved()) e.tick();
        dropRemoved();
    }

    /** Writes the entities (players aside) to entities.dat and the dirty saved data. */
    public void save() {
        ListTag list = new ListTag();
        for (Entity e : getAllEntities()) if (!(e instanceof Player)) list.add(e.saveWithId(new CompoundTag()));
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        try {
            Files.createDirectories(folder);
            NbtIo.write(root, folder.resolve("entities.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save the entities of " + dimension().location(), e);
        }
        dataStorage.save();
    }

    /** Adds back the entities a previous run saved. */
    public void load() {
        Path file = folder.resolve("entities.dat");
        if (!Files.exists(file)) return;
        try {
            ListTag list = NbtIo.read(file).getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Entity e = EntityType.loadEntity(list.getCompound(i), this);
                if (e != null) addFreshEntity(e);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load " + file, e);
        }
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
