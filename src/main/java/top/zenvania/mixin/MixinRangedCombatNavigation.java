/*
 * Changes the ranged attack goal's tick and stop so that tactics and pathfinding modes keep
 * control of an NPC's movement. At the head of tick, passive ranged NPCs either halt or walk at
 * the target, and enhanced navigators in combat or wall mode get a fresh path each tick. Redirects
 * inside tick then hide the line-of-sight flag and drop the navigation stop for those same cases,
 * so the original tick does not undo the path. In stop, the target clear and the navigation halt
 * are skipped for hybrid melee NPCs.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import noppes.npcs.ai.EntityAIRangedAttack;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataAI;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.tactics.TacticsRuntime;

@Mixin(value = EntityAIRangedAttack.class, remap = false)
public abstract class MixinRangedCombatNavigation {
    @Shadow @Final private EntityNPCInterface npc;
    @Shadow private LivingEntity attackTarget;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void zenvania$positionRangedNpc(CallbackInfo ci) {
        // The return only ends this injection, which is not cancellable, so the original tick
        // still runs afterwards with the redirects below.
        if (TacticsRuntime.passiveRanged(npc)) {
            if (TacticsRuntime.holdsPosition(npc)) npc.getNavigation().stop();
            else npc.getNavigation().moveTo(attackTarget, 1.0D);
            return;
        }
        // Further positioning is left to the original goal when tactics are active, onAttack is
        // non-zero, or there is no living target.
        if (TacticsRuntime.active(npc) || npc.ais.onAttack != 0 || attackTarget == null || !attackTarget.isAlive()) {
            return;
        }
        if (npc.getNavigation() instanceof EnhancedPathNavigator pathfinding && (pathfinding.combatMode() || pathfinding.wallMode())) {
            pathfinding.moveTo(attackTarget, 1.0D);
        }
    }

    /**
     * Stands in for the directLOS read in tick and gives the stored flag only when the NPC is not
     * passive ranged and its navigator is not in wall mode. For example, a wall-mode navigator
     * with directLOS true reads as false.
     */
    @Redirect(method = "tick", at = @At(value = "FIELD", target = "Lnoppes/npcs/entity/data/DataAI;directLOS:Z"), remap = false)
    private boolean zenvania$skipNativeApproach(DataAI ai) {
        return !TacticsRuntime.passiveRanged(npc)
            && (!(npc.getNavigation() instanceof EnhancedPathNavigator pathfinding) || !pathfinding.wallMode())
            && ai.directLOS;
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;stop()V"), remap = false)
    private void zenvania$preserveRangedPositioning(PathNavigation navigation) {
        // Dropping this stop keeps the path set at the head of tick, which would otherwise be
        // cleared in the same tick.
        if (TacticsRuntime.active(npc)) return;
        if (navigation instanceof EnhancedPathNavigator pathfinding && (pathfinding.combatMode() || pathfinding.wallMode())) return;
        navigation.stop();
    }

    @Redirect(method = "stop", at = @At(value = "INVOKE", target = "Lnoppes/npcs/entity/EntityNPCInterface;setTarget(Lnet/minecraft/world/entity/LivingEntity;)V"), remap = false)
    private void zenvania$preserveHybridTarget(EntityNPCInterface entity, LivingEntity target) {
        // A null target, meaning a clear, is ignored while tactics are active or no tactic is set,
        // if the current target is alive and isInRange finds it within a positive melee range.
        LivingEntity current = entity.getTarget();
        boolean preserve = target == null
            && (TacticsRuntime.active(entity) || TacticsRuntime.noTactic(entity))
            && current != null
            && current.isAlive()
            && entity.stats.ranged.getMeleeRange() > 0
            && entity.isInRange(current, entity.stats.ranged.getMeleeRange());
        if (!preserve) entity.setTarget(target);
    }

    @Redirect(method = "stop", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;stop()V"), remap = false)
    private void zenvania$preserveHybridMovement(PathNavigation navigation) {
        // Movement is halted only when tactics are not active.
        if (!TacticsRuntime.active(npc)) navigation.stop();
    }
}
