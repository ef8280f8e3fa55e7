// Stand-in for Minecraft 1.21's Screen (net.minecraft.client.gui.screens), written from the mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public Minecraft minecraft;
    protected Font font;
    public int width, height;

    /**
     * The title is dropped, unlike the game's Screen, which keeps it for getTitle.
     */
    protected Screen(Component title) {}

    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        init();
    }

    protected void init() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /** Escape (256) closes the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 256) return false;
        onClose();
        return true;
    }

    public boolean charTyped(char c, int modifiers) { return false; }

    /**
     * The game's onClose sets the screen to null with no check.
     */
    public void onClose() { if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null); }

    public void removed() {}
}
