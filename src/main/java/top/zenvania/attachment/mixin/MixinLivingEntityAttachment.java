/*
 * Records an attached NPC's motion and ground state on the server before knockback, then hands
 * AttachmentState the part of the new motion that the knockback added. The two fields carry the
 * values from the HEAD hook to the RETURN hook of one call. An EnhancedPathNavigator is also told
 * whenever the motion changed.
 */
package top.zenvania.attachment.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.attachment.AttachmentState;
import top.zenvania.pathfinding.EnhancedPathNavigator;

/**
 * Catches knockback applied to an attached NPC on the server: the change in
 * motion caused by {@code knockback} is handed to the attachment state, and an
 * enhanced navigator is told about it.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityAttachment {

    @Unique
    private Vec3 zenvania$beforeKnockback;

    @Unique
    private boolean zenvania$wasGrounded;

    @Inject(method = "knockback(DDD)V", at = @At("HEAD"))
    private void zenvania$rememberKnockback(double h, double dx, double dz, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof EntityNPCInterface npc
                && (AttachmentState.of(npc).attached()
                && !npc.m_9236_().f_46443_)) {
            zenvania$beforeKnockback = npc.m_20184_();
            zenvania$wasGrounded = npc.m_20096_();
        }
    }

    @Inject(method = "knockback(DDD)V", at = @At("RETURN"))
    private void zenvania$applyKnockback(double h, double dx, double dz, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof EntityNPCInterface npc && zenvania$beforeKnockback != null) {
            Vec3 after = npc.m_20184_();
            Vec3 before = zenvania$beforeKnockback;
            if (!after.equals(before)) {
                // Subtracting half the old motion leaves the added push when the old motion was
                // halved: before x 0.2 and after x 0.5 give 0.5 - 0.1 = 0.4. The vertical push
                // counts only if the NPC was grounded beforehand, and is 0 otherwise.
                double dampedHorizontal = 0.5D;
                AttachmentState.of(npc).addKnockback(new Vec3(
                        after.f_82479_ - before.f_82479_ * dampedHorizontal,
                        zenvania$wasGrounded ? after.f_82480_ - before.f_82480_ * dampedHorizontal : 0.0D,
                        after.f_82481_ - before.f_82481_ * dampedHorizontal));
                if (npc.m_21573_() instanceof EnhancedPathNavigator enhanced) {
                    enhanced.onExternalKnockback();
                }
            }
            // Cleared whether or not the motion changed, so each knockback is measured against its
            // own HEAD snapshot.
            zenvania$beforeKnockback = null;
        }
    }
}
