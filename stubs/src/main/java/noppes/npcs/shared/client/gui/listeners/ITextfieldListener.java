// Stand-in for CustomNPCs' ITextfieldListener (noppes.npcs.shared.client.gui.listeners), written from the mod's callers.
package noppes.npcs.shared.client.gui.listeners;

import noppes.npcs.shared.client.gui.components.GuiTextFieldNop;

public interface ITextfieldListener {
    void unFocused(GuiTextFieldNop field);
}
