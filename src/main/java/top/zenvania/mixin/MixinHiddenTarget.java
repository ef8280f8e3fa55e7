/*
 * Changes how EntityAIClosestTarget's canContinueToUse judges sight: its hasLineOfSight call is
 * replaced by one that also passes when TacticsRuntime.retainHiddenTarget says the NPC may keep
 * the target, so a concealing NPC keeps its target while out of view.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.sensing.Sensing;

import noppes.npcs.ai.target.EntityAIClosestTarget;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.zenvania.tactics.TacticsRuntime;

@Mixin(value = EntityAIClosestTarget.class, remap = false)
public abstract class MixinHiddenTarget {
    /**
     * The goal's own NPC, read so the tactics runtime is asked about the right NPC.
     */
    @Shadow @Final private EntityNPCInterface npc;

    /** A target hidden from by a concealing tactic counts as seen, so the target goal keeps it. */
    @Redirect(method = "canContinueToUse", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/sensing/Sensing;hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z"), remap = false)
    private boolean zenvania$retainHiddenTarget(Sensing sensing, Entity target) {
        // Real sight is checked first, so the tactics runtime is asked only when the line of sight
        // is blocked.
        return sensing.hasLineOfSight(target) || TacticsRuntime.retainHiddenTarget(npc, target);
    }
}
