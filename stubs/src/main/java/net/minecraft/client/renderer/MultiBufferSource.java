// Stand-in for Minecraft 1.21's MultiBufferSource (net.minecraft.client.renderer), written from the mod's callers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
