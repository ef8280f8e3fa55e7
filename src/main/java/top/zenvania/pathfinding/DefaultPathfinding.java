/*
 * Keeps one pathfinding mode in the range 0..7 as saved data in the overworld's storage, so every
 * level reads the same value. get loads or creates it under "zenvania_defaults", and load and both
 * save methods use the "PathfindingMode" tag.
 */
package top.zenvania.pathfinding;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide default pathfinding mode, stored with the overworld. */
public final class DefaultPathfinding extends SavedData {
    public static final String REQUEST_KEY = "NPC_SetDefaultPathfinding";
    public static final String SYNC_KEY = "NPC_DefaultPathfindingMode";

    private int mode;

    public int mode() {
        return mode;
    }

    public void setMode(int value) {
        // Out-of-range values throw instead of being clamped.
        if (value < 0 || value > 7) {
            throw new IllegalArgumentException("Default pathfinding mode must be 0..7");
        }
        // The data is marked dirty only on a real change, so writing the same mode does not force
        // a save.
        if (mode != value) {
            mode = value;
            setDirty();
        }
    }

    public static DefaultPathfinding get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(DefaultPathfinding::new, (tag, registries) -> load(tag)),
            "zenvania_defaults");
    }

    public static DefaultPathfinding load(CompoundTag tag) {
        DefaultPathfinding data = new DefaultPathfinding();
        int stored = tag.getInt("PathfindingMode");
        // A stored value outside 0..7 falls back to 0, and so does a missing tag, because getInt
        // reads it as 0.
        data.mode = stored >= 0 && stored <= 7 ? stored : 0;
        return data;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("PathfindingMode", mode);
        return tag;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("PathfindingMode", mode);
        return tag;
    }
}
