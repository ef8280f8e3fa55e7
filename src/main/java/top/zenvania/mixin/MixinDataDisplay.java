/*
 * Hooks the tail of four display setters into one shared helper, so each change to the model,
 * size, model scale or hitbox state runs the same resize-then-repath step.
 */
package top.zenvania.mixin;

import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.INpcPathfindingEntity;

/**
 * Model/hitbox setters resize the bounding box (refreshDimensions); on the server the enhanced
 * path is then recomputed for the new size.
 */
@Mixin(value = DataDisplay.class, remap = false)
public abstract class MixinDataDisplay {

    /**
     * The NPC whose display these setters change; refreshDimensions assumes it is set.
     */
    @Shadow EntityNPCInterface npc;

    @Inject(method = "setModel", at = @At("TAIL"), remap = false)
    private void zenvania$refreshModel(String model, CallbackInfo ci) {
        refreshDimensions();
    }

    @Inject(method = "setSize", at = @At("TAIL"), remap = false)
    private void zenvania$refreshSize(int size, CallbackInfo ci) {
        refreshDimensions();
    }

    @Inject(method = "setModelScale", at = @At("TAIL"), remap = false)
    private void zenvania$refreshModelScale(int type, float x, float y, float z, CallbackInfo ci) {
        refreshDimensions();
    }

    @Inject(method = "setHitboxState", at = @At("TAIL"), remap = false)
    private void zenvania$refreshHitbox(byte type, CallbackInfo ci) {
        refreshDimensions();
    }

    /**
     * The bounding box is resized before the path is recomputed, so the new path is planned for
     * the new size. The client side and NPCs without the pathfinding interface stop after the
     * resize. No recompute happens when the enhanced navigation is not an EnhancedPathNavigator.
     */
    private void refreshDimensions() {
        npc.refreshDimensions();
        if (npc.level().isClientSide || !(npc instanceof INpcPathfindingEntity pathfindingNpc)) { return; }
        if (pathfindingNpc.zenvania$getEnhancedNavigation()
                instanceof EnhancedPathNavigator enhancedNavigator) {
            enhancedNavigator.recomputePath();
        }
    }

}
