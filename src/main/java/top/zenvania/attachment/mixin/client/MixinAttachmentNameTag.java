/*
 * Patches the label rendering of custom NPC renderers so name tags fit an NPC attached to a
 * surface. Both hooks look up the same per-NPC AttachmentState: one replaces the height used to
 * lift the label, and the other pre-multiplies the pose with the inverse of that state's render
 * rotation.
 */
package top.zenvania.attachment.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import noppes.npcs.client.renderer.RenderNPCInterface;
import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.attachment.AttachmentState;

/**
 * Mixin merges these handlers into RenderNPCInterface, so they run inside renderLivingLabel with
 * its arguments.
 */
@Mixin(RenderNPCInterface.class)
public abstract class MixinAttachmentNameTag {
    // Places the name tag at the height of the attachment-local bounding box instead of the entity height.
    @Redirect(method = "renderLivingLabel", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lnoppes/npcs/entity/EntityNPCInterface;getBbHeight()F"))
    private float zenvania$useLocalHeadHeight(EntityNPCInterface npc) {
        // Takes the Y extent of the local box and narrows it to float to match getBbHeight; a box
        // spanning 0 to 1.8 gives 1.8.
        return (float) AttachmentState.of(npc).localBox().getYsize();
    }

    // Undoes the surface rotation before the label's own rotation is applied, so the tag stays upright.
    @Inject(method = "renderLivingLabel", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V"))
    private void zenvania$removeSurfaceRotation(EntityNPCInterface npc, PoseStack pose,
                                                            MultiBufferSource buffers, int light, CallbackInfo ci) {
        AttachmentState state = AttachmentState.of(npc);
        // Passing the partial tick lets the rotation interpolate between ticks, and JOML's
        // invert() works in place on the quaternion returned here.
        Quaternionf inverse = state.renderRotation(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)).invert();
        pose.mulPose(inverse);
    }
}
