/*
 * Injects into living entities so that knockback and the look vector pass through AttachmentHooks.
 * Knockback is bracketed at the method's head and return, with the state captured at the head
 * carried to the return in two per-entity fields.
 */
package top.zenvania.attachment.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.math.Vec3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.attachment.AttachmentHooks;

/** Routes knockback and the look vector of living entities through the attachment hooks. */
@Mixin(value = EntityLivingBase.class, remap = false)
public abstract class MixinLivingAttachment {
    /**
     * Motion snapshot taken at the head of knockback; null when the hooks chose not to track this
     * call.
     */
    @Unique private Vec3d zenvania$beforeKnockback;
    /**
     * Ground flag read before knockback runs, since the knockback itself may change it.
     */
    @Unique private boolean zenvania$wasGrounded;

    @Inject(method = "func_70653_a", at = @At("HEAD"), remap = false)
    private void zenvania$rememberKnockback(Entity attacker, float strength,
                                                        double x, double z, CallbackInfo ci) {
        zenvania$beforeKnockback = AttachmentHooks.beforeKnockback(this);
        zenvania$wasGrounded = ((EntityLivingBase) (Object) this).field_70122_E;
    }

    @Inject(method = "func_70653_a", at = @At("RETURN"), remap = false)
    private void zenvania$applyKnockback(Entity attacker, float strength,
                                                     double x, double z, CallbackInfo ci) {
        AttachmentHooks.afterKnockback(this, zenvania$beforeKnockback, zenvania$wasGrounded);
        // Cleared so a later knockback cannot reuse a stale snapshot.
        zenvania$beforeKnockback = null;
    }

    @Inject(method = "func_70676_i", at = @At("RETURN"), cancellable = true, remap = false)
    private void zenvania$surfaceLook(float partial, CallbackInfoReturnable<Vec3d> cir) {
        // Replaces the computed look vector; for unaffected entities the hook hands back the same
        // vector, so the result is unchanged.
        cir.setReturnValue(AttachmentHooks.look(this, cir.getReturnValue()));
    }
}
