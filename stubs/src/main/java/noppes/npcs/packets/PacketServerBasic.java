// Stand-in for CustomNPCs' PacketServerBasic (noppes.npcs.packets), written from the mod's callers.
package noppes.npcs.packets;

import net.minecraft.server.level.ServerPlayer;
import noppes.npcs.entity.EntityNPCInterface;

/** A packet handled on the server thread for the sending player and the NPC that player edits. */
public abstract class PacketServerBasic {
    protected EntityNPCInterface npc;
    protected ServerPlayer player;

    public abstract void handle();
}
