// Stand-in for CustomNPCs' Packets (noppes.npcs.packets), written from the mod's callers.
package noppes.npcs.packets;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.packets.client.PacketGuiData;

/** In-process delivery between the one client and the server. */
public final class Packets {
    /** The player sitting at the client; set by the test or the example. */
    public static volatile ServerPlayer clientPlayer;
    private static final Map<ServerPlayer, EntityNPCInterface> EDITING = Collections.synchronizedMap(new WeakHashMap<>());

    private Packets() {}

    /** Records which NPC the player edits (what opening an NPC's menu does). */
    public static void editing(ServerPlayer player, EntityNPCInterface npc) {
        EDITING.put(player, npc);
    }

    public static EntityNPCInterface editing(ServerPlayer player) {
        return EDITING.get(player);
    }

    /** Client to server: handled on the server thread in its next tick. */
    public static void sendServer(PacketServerBasic packet) {
        ServerPlayer player = clientPlayer;
        if (player == null) throw new IllegalStateException("Packets.clientPlayer is not set");
        packet.player = player;
        packet.npc = editing(player);
        ((ServerLevel) player.level()).getServer().execute(packet::handle);
    }

    /** Server to client: handled on the client with its queued tasks. */
    public static void send(ServerPlayer player, PacketGuiData packet) {
        Minecraft.getInstance().execute(packet::handle);
    }
}
