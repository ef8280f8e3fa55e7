// Stand-in for Minecraft 1.21's RenderSystem (com.mojang.blaze3d.systems), written from the mod's callers.
package com.mojang.blaze3d.systems;

/** Only the blend switch; the stand-in GuiGraphics always blends. */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
}
