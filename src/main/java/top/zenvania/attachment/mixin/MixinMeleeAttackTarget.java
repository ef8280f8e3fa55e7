/*
 * Changes two measurements in the melee tick of EntityAIAttackTarget for NPCs that are sideways on
 * a surface. Reach is taken between the NPC's and the target's bounding boxes, and body width
 * comes from the attachment's local box. When the NPC is not sideways, or has no target, the
 * original calls are made instead.
 */
package top.zenvania.attachment.mixin;

import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.zenvania.attachment.AttachmentState;
import top.zenvania.pathfinding.CombatTactics;

@Mixin(value = EntityAIAttackTarget.class, remap = false)
public abstract class MixinMeleeAttackTarget {

    @Shadow private LivingEntity entityTarget;

    @Redirect(method = "tick", at = @At(value = "INVOKE",
                    target = "Lnoppes/npcs/entity/EntityNPCInterface;distanceToSqr(DDD)D"),
            remap = false)
    private double zenvania$surfaceAttackDistance(EntityNPCInterface npc, double x, double y, double z) {
        if (!AttachmentState.of(npc).sideways() || entityTarget == null) {
            return npc.distanceToSqr(x, y, z);
        }

        // The box gap from CombatTactics.distance is squared to match the distanceToSqr call it
        // replaces: a gap of 1.5 gives 2.25.
        return Math.pow(CombatTactics.distance(
                npc.getBoundingBox(), entityTarget.getBoundingBox()), 2D);
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE",
                    target = "Lnoppes/npcs/entity/EntityNPCInterface;getBbWidth()F"),
            remap = false)
    private float zenvania$surfaceBodyWidth(EntityNPCInterface npc) {
        // The larger of the local box's x and z sizes is used instead of the world box width.
        return AttachmentState.of(npc).sideways()
                ? (float) Math.max(AttachmentState.of(npc).localBox().getXsize(),
                AttachmentState.of(npc).localBox().getZsize())
                : npc.getBbWidth();
    }
}
