/*
 * Public read-only queries about an NPC's surface attachment for other code. Attachment is
 * reported only when the NPC hosts an AttachmentState, that state is attached, and enhanced
 * attachment is currently enabled for the NPC. Rotation and size queries fall back to identity and
 * zero values.
 */
package top.zenvania.api;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;

import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Quaternionf;

import top.cnpcplus.api.hitbox.NpcHitboxApi;
import top.cnpcplus.api.hitbox.NpcHitboxSize;
import top.zenvania.attachment.AttachmentState;

public final class AttachmentApi {
    private AttachmentApi() {
    }

    public static boolean isAttached(EntityNPCInterface npc) {
        AttachmentState state = state(npc);
        return state != null && state.attached() && AttachmentState.enabled(npc);
    }

    public static Direction getSupportNormal(EntityNPCInterface npc) {
        AttachmentState state = state(npc);
        // Returns null instead of a direction whenever isAttached would be false.
        return state == null || !state.attached() || !AttachmentState.enabled(npc) ? null : state.up().direction();
    }

    public static Quaternionf getRenderRotation(EntityNPCInterface npc, float partialTick) {
        AttachmentState state = state(npc);
        // Returns a new quaternion in both cases, so the caller may modify the result; an NPC
        // without attachment state gets the identity rotation.
        return state == null ? new Quaternionf() : new Quaternionf(state.renderRotation(partialTick));
    }

    public static LocalDimensions getLocalDimensions(EntityNPCInterface npc, Pose pose) {
        // A null NPC yields zero dimensions rather than an exception.
        if (npc == null) {
            return new LocalDimensions(0.0D, 0.0D, 0.0D);
        }

        NpcHitboxSize size = NpcHitboxApi.getEffectiveHitboxSize(npc, pose);
        return new LocalDimensions(size.x(), size.y(), size.z());
    }

    private static AttachmentState state(EntityNPCInterface npc) {
        // NPCs that do not implement Host yield null, which each query treats as not attached.
        return npc instanceof AttachmentState.Host host ? host.zenvania$attachment() : null;
    }
}
