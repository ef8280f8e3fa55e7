// Stand-in for CustomNPCs' SPacketMenuGet (noppes.npcs.packets.server), written from the mod's callers.
package noppes.npcs.packets.server;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.packets.PacketServerBasic;
import noppes.npcs.packets.Packets;
import noppes.npcs.packets.client.PacketGuiData;

/** Asks for the data of one menu of the edited NPC; the answer is a PacketGuiData. */
public class SPacketMenuGet extends PacketServerBasic {
    private EnumMenuType type;

    public SPacketMenuGet(EnumMenuType type) {
        this.type = type;
    }

    @Override
    public void handle() {
        if (npc == null) return;
        CompoundTag tag = new CompoundTag();
        if (type == EnumMenuType.AI) npc.ais.save(tag);
        else if (type == EnumMenuType.DISPLAY) npc.display.save(tag);
        else if (type == EnumMenuType.STATS) npc.stats.save(tag);
        Packets.send(player, new PacketGuiData(tag));
    }
}
