/*
 * Hooks the mob AI step for NPCs. While an NPC is attached sideways, its body turn comes from the
 * attachment state instead of vanilla head-turn logic. On each server AI step, traffic rewrites
 * the wanted position before the move control runs, and it adjusts the inputs after the controls
 * have written them.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.Mob;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.attachment.AttachmentState;
import top.zenvania.traffic.TrafficController;

@Mixin(Mob.class)
public abstract class MixinMobAttachment {
    @Inject(method = "tickHeadTurn", at = @At("HEAD"), cancellable = true)
    private void zenvania$localBody(float yaw, float distance, CallbackInfoReturnable<Float> cir) {
        // While sideways, the vanilla body-turn logic is skipped and the attachment state's turn
        // value is returned instead.
        if ((Object) this instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            cir.setReturnValue(AttachmentState.of(npc).turnBody());
        }
    }

    /** Traffic reads and rewrites the wanted position the navigation set, before the move control acts. */
    @Inject(method = "serverAiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/control/MoveControl;tick()V"))
    private void zenvania$traffic(CallbackInfo ci) {
        if ((Object) this instanceof EntityNPCInterface npc) TrafficController.tick(npc);
    }

    /** After the controls wrote this tick's inputs, before travel applies them. */
    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void zenvania$trafficInputs(CallbackInfo ci) {
        if ((Object) this instanceof EntityNPCInterface npc) TrafficController.afterControls(npc);
    }
}
