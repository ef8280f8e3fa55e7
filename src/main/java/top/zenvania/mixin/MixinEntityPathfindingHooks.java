/*
 * Hooks methods shared by all entities, acting only on NPCs. Sprinting is vetoed when the enhanced
 * navigator forbids it. On removal, the NPC is unregistered from traffic on both sides and from
 * tactics on the server only, and its enhanced navigation state is cleared.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.INpcPathfindingEntity;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.traffic.TrafficController;

@Mixin({Entity.class, LivingEntity.class})
public abstract class MixinEntityPathfindingHooks {
    /**
     * The enhanced navigator can veto sprinting on the server. Only turning sprint on is blocked;
     * turning it off always goes through. The living-entity override is vetoed too, so it adds no
     * sprint speed.
     */
    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void zenvania$preventWallSprint(boolean sprinting, CallbackInfo ci) {
        if (sprinting && (Object) this instanceof EntityNPCInterface npc && !npc.level().isClientSide
                && npc.getNavigation() instanceof EnhancedPathNavigator navigation
                && !navigation.maySprint()) {
            ci.cancel();
        }
    }

    // require = 0 makes this injection optional, so loading goes on if neither target class has a
    // matching remove method.
    @Inject(method = "remove", at = @At("HEAD"), require = 0)
    private void zenvania$cancelRemovedNpc(Entity.RemovalReason reason, CallbackInfo ci) {
        if ((Object) this instanceof EntityNPCInterface npc) {
            TrafficController.removed(npc);
        }
        if ((Object) this instanceof EntityNPCInterface npc && !npc.level().isClientSide) {
            TacticsRuntime.removed(npc);
        }
        // Any NPC implements INpcPathfindingEntity through the NPC mixin, so this stops its
        // enhanced navigator if one exists.
        if (this instanceof INpcPathfindingEntity pathing) {
            pathing.zenvania$clearEnhancedState();
        }
    }
}
