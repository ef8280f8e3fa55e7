/*
 * Stops interaction selection from choosing NPCs that belong to a formation, so formation members
 * neither start nor receive these interactions.
 */
package top.zenvania.mixin;

import noppes.npcs.ai.selector.NPCInteractSelector;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.tactics.TacticsRuntime;

@Mixin(value = NPCInteractSelector.class, remap = false)
public abstract class MixinFormationInteraction {
    @Shadow private EntityNPCInterface npc;

    @Inject(method = "isEntityApplicable", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$keepFormation(EntityNPCInterface other,
                                                     CallbackInfoReturnable<Boolean> cir) {
        // Returns false if the selecting NPC or the candidate is a formation member; otherwise the
        // original check decides. A null candidate is judged only by the selecting NPC.
        if (TacticsRuntime.formationMember(this.npc)
                || other != null && TacticsRuntime.formationMember(other)) {
            cir.setReturnValue(false);
        }
    }
}
