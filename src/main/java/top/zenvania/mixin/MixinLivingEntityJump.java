/*
 * Limits server-side NPC jumps while the enhanced navigator drives them. A jump the navigator
 * controls itself is cancelled before vanilla code runs. In controlled mode, any other jump has
 * its upward speed capped afterwards.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.pathfinding.EnhancedPathNavigator;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityJump {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void zenvania$protectControlledJump(CallbackInfo ci) {
        // Cancelling at HEAD skips the rest of this method, including the TAIL hook below, so only
        // one of the two rules applies to a jump.
        if ((Object) this instanceof EntityNPCInterface npc && !npc.level().isClientSide
                && npc.getNavigation() instanceof EnhancedPathNavigator navigation
                && navigation.controlsJump()) {
            ci.cancel();
        }
    }

    @Inject(method = "jumpFromGround", at = @At("TAIL"))
    private void zenvania$capLegacyJump(CallbackInfo ci) {
        if ((Object) this instanceof EntityNPCInterface npc && !npc.level().isClientSide
                && npc.getNavigation() instanceof EnhancedPathNavigator navigation
                && navigation.controlledMode()) {
            Vec3 motion = npc.getDeltaMovement();
            // Only upward speed is capped: 0.6 becomes 0.5, while 0.42 or a falling speed is kept.
            npc.setDeltaMovement(motion.x, Math.min(motion.y, 0.5D), motion.z);
        }
    }
}
