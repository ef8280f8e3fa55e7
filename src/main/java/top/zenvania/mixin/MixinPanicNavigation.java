/*
 * Changes the NPC panic goal when the enhanced navigator is in use. When the NPC has a target and
 * the navigator is in combat mode, panic starts by fleeing to a random spot away from that target,
 * written into the goal's stored destination. With the enhanced navigator, the goal keeps running
 * while there is a target or the NPC is on fire, and stops once the path is done. In all other
 * cases the original checks decide.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.ai.EntityAIPanic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.pathfinding.EnhancedPathNavigator;

@Mixin(value = EntityAIPanic.class, remap = false)
public abstract class MixinPanicNavigation {
    @Shadow private PathfinderMob entityCreature;
    @Shadow private double randPosX;
    @Shadow private double randPosY;
    @Shadow private double randPosZ;

    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$fleeThreat(CallbackInfoReturnable<Boolean> cir) {
        // No target, a different navigator, or combat mode off all leave canUse to the original
        // logic.
        if (this.entityCreature.getTarget() == null
                || !(this.entityCreature.getNavigation() instanceof EnhancedPathNavigator navigation)
                || !navigation.combatMode()) {
            return;
        }
        // Looks for a spot up to 10 blocks away horizontally and 5 vertically, pointing away from
        // the target.
        Vec3 away = DefaultRandomPos.getPosAway(this.entityCreature, 10, 5, this.entityCreature.getTarget().position());
        // If no spot is found, nothing is set and the original canUse still runs.
        if (away != null) {
            this.randPosX = away.x;
            this.randPosY = away.y;
            this.randPosZ = away.z;
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$continueBurningEscape(CallbackInfoReturnable<Boolean> cir) {
        if (this.entityCreature.getNavigation() instanceof EnhancedPathNavigator navigation) {
            // Replaces the original check whenever the enhanced navigator is installed: for
            // example, a burning NPC with no target keeps fleeing until its path is done.
            cir.setReturnValue((this.entityCreature.getTarget() != null || this.entityCreature.isOnFire())
                    && !navigation.isDone());
        }
    }
}
