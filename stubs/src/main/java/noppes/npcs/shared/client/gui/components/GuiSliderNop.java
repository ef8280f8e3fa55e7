// Stand-in for CustomNPCs' GuiSliderNop (noppes.npcs.shared.client.gui.components), written from the mod's callers.
package noppes.npcs.shared.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import noppes.npcs.shared.client.gui.listeners.ISliderListener;

public class GuiSliderNop extends AbstractWidget {
    public int id;
    public float sliderValue;
    private final ISliderListener listener;

    public GuiSliderNop(GuiBasic parent, int id, int x, int y, int width, int height, float value) {
        super(x, y, width, height, Component.literal(""));
        this.id = id;
        this.sliderValue = value;
        this.listener = parent instanceof ISliderListener l ? l : null;
    }

    private void moveTo(double mouseX) { sliderValue = (float) Math.max(0, Math.min(1, (mouseX - (x + 4)) / (width - 8))); }

    /** A press sets the value under the pointer. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a press and the arrow keys change the value, and mouseReleased is never called;
        // vanilla AbstractSliderButton also follows the pointer while it is dragged.
        if (!active || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        moveTo(mouseX);
        setFocused(true);
        if (listener != null) { listener.mousePressed(this); listener.mouseDragged(this); }
        return true;
    }

    /** Left and right arrows move the value by a step of 0.1. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 262 && keyCode != 263) return false;
        sliderValue = Math.max(0, Math.min(1, sliderValue + (keyCode == 262 ? 0.1F : -0.1F)));
        if (listener != null) listener.mouseDragged(this);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF555555);
        int knob = x + (int) (sliderValue * (width - 8));
        graphics.fill(knob, y, knob + 8, y + height, isHovered() ? 0xFFFFFFFF : 0xFFC0C0C0);
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }
}
