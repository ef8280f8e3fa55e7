/*
 * Makes the sprint-to-target and pounce goals refuse to start or continue while tactics are active
 * or the NPC is passive ranged, so only tactics or ranged positioning move it.
 */
package top.zenvania.mixin;

import noppes.npcs.ai.EntityAIPounceTarget;
import noppes.npcs.ai.EntityAISprintToTarget;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.tactics.TacticsRuntime;

@Mixin(value = { EntityAISprintToTarget.class, EntityAIPounceTarget.class }, remap = false)
public abstract class MixinTacticalMovementGoals {
    @Shadow(remap = false) private EntityNPCInterface npc;

    // One injection covers both canUse and canContinueToUse, and in every other case the original
    // method computes the result.
    @Inject(method = { "canUse", "canContinueToUse" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$releaseMovementGoal(CallbackInfoReturnable<Boolean> cir) {
        if (TacticsRuntime.active(npc) || TacticsRuntime.passiveRanged(npc)) cir.setReturnValue(false);
    }
}
