/*
 * After NPC model data loads, the NPC's dimensions are refreshed. On the server, the enhanced
 * navigator then recomputes its path for the new size.
 */
package top.zenvania.mixin;

import net.minecraft.nbt.CompoundTag;

import noppes.npcs.ModelData;
import noppes.npcs.entity.EntityCustomNpc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.INpcPathfindingEntity;

@Mixin(value = ModelData.class, remap = false)
public abstract class MixinModelData {
    @Shadow public EntityCustomNpc npc;

    @Inject(method = "load", at = @At("TAIL"), remap = false)
    private void zenvania$refreshRegistryModelDimensions(CompoundTag compound, CallbackInfo ci) {
        // Model data that is not tied to an NPC has nothing to resize.
        if (this.npc == null) {
            return;
        }

        this.npc.refreshDimensions();
        // getEnhancedNavigation returns the stored instance even when it is not active, so a
        // navigator that has been created gets a new path whether or not it is in use.
        if (!this.npc.level().isClientSide && this.npc instanceof INpcPathfindingEntity pathing
                && pathing.zenvania$getEnhancedNavigation()
                instanceof EnhancedPathNavigator navigation) {
            navigation.recomputePath();
        }
    }
}
