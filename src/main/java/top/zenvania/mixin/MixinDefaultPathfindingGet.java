/*
 * Adds the world's default pathfinding mode to the GUI data the server sends for a menu request.
 * The redirect replaces the PacketGuiData construction inside handle, so the tag is extended just
 * before it is wrapped and sent.
 */
package top.zenvania.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.packets.PacketServerBasic;
import noppes.npcs.packets.client.PacketGuiData;
import noppes.npcs.packets.server.SPacketMenuGet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.zenvania.pathfinding.DefaultPathfinding;

@Mixin(value = SPacketMenuGet.class, remap = false)
public abstract class MixinDefaultPathfindingGet extends PacketServerBasic {

    @Shadow private EnumMenuType type;

    @Redirect(method = "handle", remap = false,
            at = @At(value = "NEW", target = "noppes/npcs/packets/client/PacketGuiData"))
    private PacketGuiData zenvania$syncDefault(CompoundTag compound) {
        // Only AI menu requests for an NPC on a server level get the extra key; for any other
        // request the tag passes through unchanged.
        if (type == EnumMenuType.AI && npc != null && npc.level() instanceof ServerLevel level) {
            compound.putInt("NPC_DefaultPathfindingMode",
                    DefaultPathfinding.get(level).mode());
        }
        return new PacketGuiData(compound);
    }
}
