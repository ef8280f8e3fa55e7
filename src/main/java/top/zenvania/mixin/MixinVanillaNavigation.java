/*
 * Cancels every PathNavigation moveTo overload at its start for CustomNPCs NPCs while
 * TacticsRuntime.redirects reports a tactic steering them, so the NPC's AI goals cannot replace
 * the tactic's path.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.tactics.TacticsRuntime;

@Mixin(PathNavigation.class)
public abstract class MixinVanillaNavigation {
    /**
     * The navigation's owner; only owners that are EntityNPCInterface are affected, so other mobs
     * navigate as usual.
     */
    @Shadow @Final protected Mob mob;

    /**
     * The NPC's own navigation in mode 0 swallows its AI's moveTo calls while a tactic steers it,
     * as the enhanced navigator does.
     */
    @Inject(method = {"moveTo(DDDD)Z", "moveTo(Lnet/minecraft/world/entity/Entity;D)Z",
            "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z"}, at = @At("HEAD"), cancellable = true)
    private void zenvania$redirectToTactics(CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels the original method, so no path is started and the
        // caller is told the move succeeded.
        if (this.mob instanceof EntityNPCInterface npc && TacticsRuntime.redirects(npc)) cir.setReturnValue(true);
    }
}
