// Stand-in for Minecraft 1.21's DeltaTracker (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

public class DeltaTracker {
    /** The partial tick of the current frame, set by whoever drives the frame. */
    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
