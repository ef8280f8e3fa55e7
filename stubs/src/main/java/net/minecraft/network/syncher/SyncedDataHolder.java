// Stand-in for Minecraft 1.21's SyncedDataHolder (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void defineSynchedData(SynchedEntityData.Builder builder);

    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
