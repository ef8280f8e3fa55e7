// Stand-in for CustomNPCs' ISliderListener (noppes.npcs.shared.client.gui.listeners), written from the mod's callers.
package noppes.npcs.shared.client.gui.listeners;

import noppes.npcs.shared.client.gui.components.GuiSliderNop;

public interface ISliderListener {
    void mouseDragged(GuiSliderNop slider);

    void mousePressed(GuiSliderNop slider);

    void mouseReleased(GuiSliderNop slider);
}
