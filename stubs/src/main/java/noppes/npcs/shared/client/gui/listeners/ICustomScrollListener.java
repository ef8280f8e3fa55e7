// Stand-in for CustomNPCs' ICustomScrollListener (noppes.npcs.shared.client.gui.listeners), written from the mod's callers.
package noppes.npcs.shared.client.gui.listeners;

import noppes.npcs.shared.client.gui.components.GuiCustomScrollNop;

public interface ICustomScrollListener {
    void scrollClicked(double mouseX, double mouseY, int mouseButton, GuiCustomScrollNop scroll);

    void scrollDoubleClicked(String selection, GuiCustomScrollNop scroll);
}
