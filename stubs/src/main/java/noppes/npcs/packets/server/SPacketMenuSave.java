// Stand-in for CustomNPCs' SPacketMenuSave (noppes.npcs.packets.server), written from the mod's callers.
package noppes.npcs.packets.server;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.packets.PacketServerBasic;

/** Applies one menu's data to the edited NPC. */
public class SPacketMenuSave extends PacketServerBasic {
    private EnumMenuType type;
    private CompoundTag data;

    public SPacketMenuSave(EnumMenuType type, CompoundTag data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public void handle() {
        if (npc == null || data == null) return;
        if (type == EnumMenuType.AI) {
            npc.ais.readToNBT(data);
            npc.updateAI = true;
        } else if (type == EnumMenuType.DISPLAY) {
            npc.display.readToNBT(data);
            npc.refreshDimensions();
        } else if (type == EnumMenuType.STATS) {
            npc.stats.readToNBT(data);
        }
    }
}
