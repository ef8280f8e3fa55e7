package top.zenvania.mixin;

import net.minecraft.world.entity.ai.navigation.PathNavigation;

import noppes.npcs.ai.EntityAIAvoidTarget;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Re-reads the NPC's current navigation into the task's stored navigator whenever the task is
 * queried or started, so a changed navigation mode is picked up.
 */
@Mixin(value = EntityAIAvoidTarget.class, remap = false)
public abstract class MixinAvoidTargetNavigation {

    @Shadow private EntityNPCInterface npc;
    @Shadow private PathNavigation entityPathNavigate;

    /**
     * Runs before both queries so canUse and canContinueToUse see the navigation the NPC holds
     * now, not the navigator stored when the task was built.
     */
    @Inject(method = { "canUse", "canContinueToUse" }, at = @At("HEAD"), remap = false)
    private void zenvania$refreshQueryNavigation(CallbackInfoReturnable<Boolean> cir) {
        this.entityPathNavigate = this.npc.getNavigation();
    }

    /**
     * start re-reads it too, so movement begins on the current navigation even if the mode changed
     * after the last query.
     */
    @Inject(method = "start", at = @At("HEAD"), remap = false)
    private void zenvania$refreshStartNavigation(CallbackInfo ci) {
        this.entityPathNavigate = this.npc.getNavigation();
    }
}
