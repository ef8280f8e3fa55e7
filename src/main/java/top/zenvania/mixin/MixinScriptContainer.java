/*
 * Adds an NpcPathfindingAPI instance under the key "NpcPathfinding" to ScriptContainer's shared
 * static Data map.
 */
package top.zenvania.mixin;

import java.util.HashMap;

import noppes.npcs.controllers.ScriptContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.script.NpcPathfindingAPI;

@Mixin(value = ScriptContainer.class, remap = false)
public abstract class MixinScriptContainer {
    @Shadow @Final public static HashMap<String, Object> Data;

    /**
     * Runs at the end of the static initializer, because before it the final static Data field is
     * still unassigned and put would fail.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"), remap = false)
    private static void zenvania$registerScriptApi(CallbackInfo ci) {
        Data.put("NpcPathfinding", new NpcPathfindingAPI());
    }
}
