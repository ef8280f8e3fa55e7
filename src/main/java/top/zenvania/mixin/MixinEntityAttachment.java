/*
 * Answers Entity position queries from the NPC's AttachmentState, but only for NPCs whose state
 * reports sideways; every other entity runs the normal code. refreshDimensions is bracketed: its
 * head records the position, and its return puts the NPC back there. Eye position, eye Y and the
 * interpolated eye are cancelled at the head and taken from the state's eye position. The view
 * vector is post-processed at return: it is rotated from the local frame into world space through
 * up().toWorld.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.attachment.AttachmentState;
import top.zenvania.attachment.SupportDirection;

// Keeps eye position, view vector and foot position of sideways-attached NPCs in the attached frame.
@Mixin(value = Entity.class, priority = 800)
public abstract class MixinEntityAttachment {

    /**
     * Holds the position only between the head and the return of a single refreshDimensions call;
     * it is null otherwise.
     */
    @Unique private Vec3 zenvania$refreshFoot;

    @Inject(method = "refreshDimensions", at = @At("HEAD"))
    private void zenvania$rememberFoot(CallbackInfo ci) {
        if ((Object) this instanceof EntityNPCInterface npc
                && AttachmentState.of(npc).sideways()) {
            this.zenvania$refreshFoot = npc.position();
        }
    }

    @Inject(method = "refreshDimensions", at = @At("RETURN"))
    private void zenvania$restoreFoot(CallbackInfo ci) {
        if ((Object) this instanceof EntityNPCInterface npc
                && AttachmentState.of(npc).sideways()
                && this.zenvania$refreshFoot != null) {
            Vec3 foot = this.zenvania$refreshFoot;
            npc.setPos(foot.x, foot.y, foot.z);
        }
        // The field is cleared on every return so that a recorded position cannot be applied by a
        // later call.
        this.zenvania$refreshFoot = null;
    }

    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void zenvania$attachedEye(CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof EntityNPCInterface npc
                && AttachmentState.of(npc).sideways()) {
            // The normal eye calculation is skipped entirely while the NPC is attached sideways.
            cir.setReturnValue(AttachmentState.of(npc).eyePosition());
        }
    }

    // Applies the attached eye offset to the interpolated position.
    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void zenvania$attachedInterpolatedEye(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof EntityNPCInterface npc
                && AttachmentState.of(npc).sideways()) {
            AttachmentState state = AttachmentState.of(npc);
            // Example: with an eye at (10, 65, 5) and a position of (10, 64, 5), the offset is (0,
            // 1, 0), which is added to the position interpolated for partialTick.
            Vec3 offset = state.eyePosition().subtract(npc.position());
            cir.setReturnValue(npc.getPosition(partialTick).add(offset));
        }
    }

    // Keep the scalar eye Y in the attached frame.
    @Inject(method = "getEyeY", at = @At("HEAD"), cancellable = true)
    private void zenvania$attachedEyeY(CallbackInfoReturnable<Double> cir) {
        if ((Object) this instanceof EntityNPCInterface npc
                && AttachmentState.of(npc).sideways()) {
            // This matches the y of the value getEyePosition() returns for the same NPC.
            cir.setReturnValue(AttachmentState.of(npc).eyePosition().y);
        }
    }

    @Inject(method = "getViewVector", at = @At("RETURN"), cancellable = true)
    private void zenvania$attachedLook(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof EntityNPCInterface npc
                && AttachmentState.of(npc).sideways()) {
            // This runs at return, so the normal code first builds the look vector from the NPC's
            // rotation; that vector is then treated as local coordinates and mapped to world axes.
            Vec3 local = cir.getReturnValue();
            SupportDirection.Point world = AttachmentState.of(npc).up().toWorld(local.x, local.y, local.z);
            cir.setReturnValue(new Vec3(world.x(), world.y(), world.z()));
        }
    }
}
