// Stand-in for Minecraft 1.21's RenderSystem (com.mojang.blaze3d.systems), written from the mod's callers.
package com.mojang.blaze3d.systems;

/** Only the blend switch, which the stand-in GuiGraphics may read. */
public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static boolean isBlendEnabled() { return blend; }
}
