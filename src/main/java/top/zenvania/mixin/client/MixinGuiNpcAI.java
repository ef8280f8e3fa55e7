/*
 * Extends the NPC AI screen with two extra rows, a tactics configure button and a pathfinding open
 * button, each opening its own sub-screen on the shared DataAI. A hook on setGuiData drops a reply
 * that carries only the default pathfinding mode, so it cannot overwrite the screen's data. Both
 * buttons are handled before the screen's own button handler, which is then cancelled.
 */
package top.zenvania.mixin.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import noppes.npcs.client.gui.mainmenu.GuiNpcAI;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.shared.client.gui.components.GuiButtonNop;
import noppes.npcs.shared.client.gui.components.GuiLabel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.client.gui.SubGuiNpcPathfinding;
import top.zenvania.client.gui.SubGuiNpcTactics;

@Mixin(value = GuiNpcAI.class, remap = false)
public abstract class MixinGuiNpcAI extends Screen {
    /**
     * Matched in buttonEvent to open the pathfinding sub-screen.
     */
    private static final int PATHFINDING_BUTTON_ID = 990;
    @Shadow private DataAI ai;

    protected MixinGuiNpcAI(Component title) { super(title); }

    @Inject(method = "setGuiData", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$ignoreLateDefaultReply(CompoundTag compound, CallbackInfo ci) {
        // A compound that has NPC_DefaultPathfindingMode but no NPC_PathfindingMode is discarded
        // before the original method reads any of it.
        if (compound.contains("NPC_DefaultPathfindingMode") && !compound.contains("NPC_PathfindingMode")) ci.cancel();
    }

    @Inject(method = "init", at = @At("TAIL"), remap = false)
    private void zenvania$addPathfindingButton(CallbackInfo ci) {
        GuiNpcAI self = (GuiNpcAI) (Object) this;
        // The labels sit five pixels below their buttons' top edges, at rows 140 and 165 next to
        // buttons at 135 and 160.
        self.addLabel(new GuiLabel(991, "ai.tacticalvariant", self.guiLeft + 150, self.guiTop + 140));
        self.addLabel(new GuiLabel(992, "zenvania.gui.open", self.guiLeft + 150, self.guiTop + 165));
        self.addButton(new GuiButtonNop(self, 17, self.guiLeft + 230, self.guiTop + 135, 60, 20, "zenvania.tactics.configure"));
        // Tactics can be set up only when onAttack is 0, which matches the ranged goal's rule of
        // ignoring tactic positioning when onAttack is non-zero.
        self.getButton(17).setEnabled(ai.onAttack == 0);
        self.addButton(new GuiButtonNop(self, PATHFINDING_BUTTON_ID, self.guiLeft + 230, self.guiTop + 160, 60, 20, "zenvania.gui.open"));
    }

    @Inject(method = "buttonEvent", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$openPathfindingGui(GuiButtonNop button, CallbackInfo ci) {
        // Button 17 opens the tactics sub-screen and cancels the original handler, so the screen
        // never handles that click itself.
        if (button.id == 17) {
            GuiNpcAI self = (GuiNpcAI) (Object) this;
            self.setSubGui(new SubGuiNpcTactics(ai));
            ci.cancel();
            return;
        }
        // Any other button id goes on to the original handler.
        if (button.id != PATHFINDING_BUTTON_ID) return;
        GuiNpcAI self = (GuiNpcAI) (Object) this;
        self.setSubGui(new SubGuiNpcPathfinding(ai));
        ci.cancel();
    }
}
