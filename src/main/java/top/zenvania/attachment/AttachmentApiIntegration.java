/*
 * Hooks the attachment into the cNPCs+ hitbox API through a final-dimensions modifier registered
 * at priority 1000. The modifier wraps the already resolved dimensions in AttachedDimensions
 * whenever the NPC's AttachmentState is sideways, and returns them untouched otherwise.
 */
package top.zenvania.attachment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import noppes.npcs.entity.EntityNPCInterface;

import top.cnpcplus.api.hitbox.NpcHitboxApi;
import top.cnpcplus.api.hitbox.NpcHitboxSize;

/**
 * Registers the surface-dimensions modifier with the cNPCs+ hitbox API, so
 * sideways NPCs get {@link AttachedDimensions} as their final dimensions.
 */
public final class AttachmentApiIntegration {

    private static final ResourceLocation MODIFIER_ID =
            new ResourceLocation("zenvania", "surface_dimensions");

    private static NpcHitboxApi.Registration registration;

    private AttachmentApiIntegration() {
    }

    public static void register() {
        // A stored registration makes later calls return early.
        if (registration != null) {
            return;
        }
        registration = NpcHitboxApi.registerFinalDimensionsModifier(
                MODIFIER_ID, 1_000, AttachmentApiIntegration::modifyDimensions);
    }

    private static EntityDimensions modifyDimensions(
            EntityNPCInterface npc, Pose pose, NpcHitboxSize effectiveSize, EntityDimensions resolvedDimensions) {
        AttachmentState state = AttachmentState.of(npc);
        // The orientation comes from state.up(), read afresh each time dimensions are resolved.
        return state.sideways() ? new AttachedDimensions(resolvedDimensions, state.up()) : resolvedDimensions;
    }
}
