// Stand-in for CustomNPCs' IGuiData (noppes.npcs.shared.client.gui.listeners), written from the mod's callers.
package noppes.npcs.shared.client.gui.listeners;

import net.minecraft.nbt.CompoundTag;

public interface IGuiData {
    void setGuiData(CompoundTag compound);
}
