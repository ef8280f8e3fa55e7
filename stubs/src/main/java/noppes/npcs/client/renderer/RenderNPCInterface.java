// Stand-in for CustomNPCs' RenderNPCInterface (noppes.npcs.client.renderer), written from the mod's callers.
package noppes.npcs.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Places the NPC's name label above its head, facing the camera; keeps where the last label went. */
public class RenderNPCInterface {
    /** The camera's rotation, applied to the label so it faces the viewer. */
    public Quaternionf cameraOrientation = new Quaternionf();
    /** The pose matrix the last label was drawn with, and the label's origin under it. */
    public Matrix4f lastLabelMatrix;
    public Vector3f lastLabelPosition;

    public void renderLivingLabel(EntityNPCInterface npc, PoseStack pose, MultiBufferSource buffers, int light) {
        float height = npc.getBbHeight() + 0.5F;
        pose.pushPose();
        pose.translate(0.0F, height, 0.0F);
        pose.mulPose(cameraOrientation);
        lastLabelMatrix = new Matrix4f(pose.last());
        lastLabelPosition = lastLabelMatrix.transformPosition(new Vector3f());
        pose.popPose();
    }
}
