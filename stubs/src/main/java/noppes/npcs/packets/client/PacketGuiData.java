// Stand-in for CustomNPCs' PacketGuiData (noppes.npcs.packets.client), written from the mod's callers.
package noppes.npcs.packets.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import noppes.npcs.shared.client.gui.components.GuiBasic;
import noppes.npcs.shared.client.gui.listeners.IGuiData;

/** Data for the open menu: goes to its sub-gui when that takes data, else to the screen. */
public class PacketGuiData {
    private final CompoundTag data;

    public PacketGuiData(CompoundTag data) {
        this.data = data;
    }

    /** Runs on the client. */
    public void handle() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen instanceof GuiBasic gui && gui.getSubGui() instanceof IGuiData sub) sub.setGuiData(data);
        else if (screen instanceof IGuiData gui) gui.setGuiData(data);
    }
}
