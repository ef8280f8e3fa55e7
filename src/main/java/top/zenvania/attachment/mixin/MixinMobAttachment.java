package top.zenvania.attachment.mixin;

import net.minecraft.world.entity.Mob;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.attachment.AttachmentState;

/**
 * While the NPC is sideways, the body turn of {@code Mob.tickHeadTurn} is
 * replaced by the one computed by the attachment state.
 */
@Mixin(Mob.class)
public abstract class MixinMobAttachment {

    @Inject(method = "tickHeadTurn", at = @At("HEAD"), cancellable = true)
    private void zenvania$localBody(float yaw, float distance, CallbackInfoReturnable<Float> cir) {
        Mob self = (Mob) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            // Returning at the head skips the usual body turn entirely. The value from turnBody
            // goes back to the caller of tickHeadTurn.
            cir.setReturnValue(AttachmentState.of(npc).turnBody());
        }
    }
}
