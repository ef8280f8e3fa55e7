// Stand-in for CustomNPCs' GuiButtonNop (noppes.npcs.shared.client.gui.components), written from the mod's callers.
package noppes.npcs.shared.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class GuiButtonNop extends AbstractWidget {
    public int id;
    private final GuiBasic gui;

    public GuiButtonNop(GuiBasic gui, int id, int x, int y, int width, int height, String label) {
        super(x, y, width, height, Component.translatable(label));
        this.gui = gui;
        this.id = id;
    }

    public void setEnabled(boolean enabled) { active = enabled; }

    /** A left click on an active button hands it to its screen's buttonEvent. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Nothing plays a click sound here, unlike vanilla AbstractWidget.mouseClicked, which
        // plays the UI button click when the widget is hit.
        if (!active || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        gui.buttonEvent(this);
        return true;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, active && isHovered() ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF2C2C2C : isHovered() ? 0xFF7A86B8 : 0xFF6F6F6F);
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
