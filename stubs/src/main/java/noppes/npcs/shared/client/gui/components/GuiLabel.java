// Stand-in for CustomNPCs' GuiLabel (noppes.npcs.shared.client.gui.components), written from the mod's callers.
package noppes.npcs.shared.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class GuiLabel {
    public final int id;
    public final String label;
    public int x, y, color = 0x404040;

    public GuiLabel(int id, String label, int x, int y) { this.id = id; this.label = label; this.x = x; this.y = y; }

    public void render(GuiGraphics graphics, Font font) { graphics.drawString(font, Component.translatable(label), x, y, color, false); }
}
