/*
 * Takes over AI menu saves that carry NPC_SetDefaultPathfinding and uses them to set the world's
 * default pathfinding mode instead of running the normal save. The request must hold an int,
 * arrive on the server thread and come from a player with NPC_CREATE permission. Permitted
 * in-range requests store the mode, send the stored mode back as GUI data and confirm with a chat
 * message.
 */
package top.zenvania.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import noppes.npcs.CustomNpcsPermissions;
import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.packets.PacketServerBasic;
import noppes.npcs.packets.Packets;
import noppes.npcs.packets.client.PacketGuiData;
import noppes.npcs.packets.server.SPacketMenuSave;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.pathfinding.DefaultPathfinding;

@Mixin(value = SPacketMenuSave.class, remap = false)
public abstract class MixinDefaultPathfindingSave extends PacketServerBasic {

    @Shadow private EnumMenuType type;

    @Shadow private CompoundTag data;

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$saveDefault(CallbackInfo ci) {
        if (type != EnumMenuType.AI
                || data == null
                || !data.contains("NPC_SetDefaultPathfinding")) { return; }
        // The cancel comes before any validation, so a save carrying this key never reaches the
        // regular menu save, even when the request is then dropped or refused.
        ci.cancel();
        // A value of any type but int is dropped with no reply.
        if (!data.contains("NPC_SetDefaultPathfinding", Tag.TAG_INT)) { return; }
        // Requests handled off the server thread, or lacking a player, NPC or server level, are
        // dropped with no reply.
        if (player == null || npc == null || !(npc.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) { return; }
        DefaultPathfinding defaults = DefaultPathfinding.get(level);
        // A player without permission receives the current default, so their GUI returns to the
        // stored value.
        if (!CustomNpcsPermissions.hasPermission(player, CustomNpcsPermissions.NPC_CREATE)) {
            zenvania$replyDefault(defaults.mode());
            return;
        }
        int requested = data.getInt("NPC_SetDefaultPathfinding");
        // Out-of-range values such as 8 or -1 are dropped silently, with no reply and no change.
        if (requested < 0 || requested > 7) { return; }
        defaults.setMode(requested);
        zenvania$replyDefault(defaults.mode());
        player.sendSystemMessage(
                Component.translatable("zenvania.gui.default_saved"));
    }

    /**
     * The reply carries only the default-mode key in a fresh tag.
     */
    private void zenvania$replyDefault(int mode) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("NPC_DefaultPathfindingMode", mode);
        Packets.send(player, new PacketGuiData(tag));
    }
}
