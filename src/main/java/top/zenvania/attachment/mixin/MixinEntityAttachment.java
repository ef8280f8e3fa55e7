/*
 * Moves an NPC's geometry into its surface frame by hooking Entity methods while AttachmentState
 * reports it sideways. The pose box is rebuilt from the NPC's dimensions, eye position and eye
 * height come from AttachmentState.eyePosition, and the usual view vector is turned by up.toWorld.
 * Around refreshDimensions the position is saved at the start and set again at the end, with
 * zenvania$refreshFoot carrying it between the two hooks. Any entity that is not a sideways NPC
 * runs the base code unchanged.
 */
package top.zenvania.attachment.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.attachment.AttachmentState;
import top.zenvania.pathfinding.TerrainSnapshot;

/**
 * Redirects the entity's eye position, pose bounding box and view vector into
 * the NPC's surface frame while it is attached sideways, and keeps its
 * position across dimension refreshes.
 */
@Mixin(value = Entity.class, priority = 1100)
public abstract class MixinEntityAttachment {

    /**
     * Holds a position only between the HEAD and RETURN hooks of one refresh, and is null
     * otherwise.
     */
    @Unique
    private Vec3 zenvania$refreshFoot;

    /** Remembers the position before the dimensions are refreshed. */
    @Inject(method = "refreshDimensions", at = @At("HEAD"))
    private void zenvania$rememberFoot(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            zenvania$refreshFoot = npc.m_20182_();
        }
    }

    /** Puts the NPC back at the remembered position, which rebuilds its box
     *  from the surface dimensions. */
    @Inject(method = "refreshDimensions", at = @At("RETURN"))
    private void zenvania$rebuildSurfaceBox(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            Vec3 foot = zenvania$refreshFoot;
            // Null when the NPC turned sideways during the refresh, since the HEAD hook then
            // stored nothing.
            if (foot != null) {
                npc.m_6034_(foot.f_82479_, foot.f_82480_, foot.f_82481_);
            }
        }
        // Cleared on every return, so a position saved for one refresh is never replayed by a
        // later one.
        zenvania$refreshFoot = null;
    }

    @Inject(method = "getBoundingBoxForPose", at = @At("RETURN"), cancellable = true)
    private void zenvania$surfacePose(Pose pose, CallbackInfoReturnable<AABB> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            // The base method's result is discarded and the box is rebuilt from the pose's
            // dimensions at the current position.
            cir.setReturnValue(npc.m_6972_(pose).m_20393_(npc.m_20182_()));
        }
    }

    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void zenvania$surfaceEye(CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            cir.setReturnValue(AttachmentState.of(npc).eyePosition());
        }
    }

    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void zenvania$surfaceInterpolatedEye(float partial, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            // The offset of the eye from the current position. Adding it to the interpolated
            // position keeps the eye rigid with the body: an offset of (1.5, 0, 0) lands 1.5 along
            // x from wherever the body is drawn.
            Vec3 d = AttachmentState.of(npc).eyePosition().m_82546_(npc.m_20182_());
            cir.setReturnValue(npc.m_20318_(partial).m_82549_(d));
        }
    }

    @Inject(method = "getEyeY", at = @At("HEAD"), cancellable = true)
    private void zenvania$surfaceEyeY(CallbackInfoReturnable<Double> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            // Only the y of the surface eye is returned, which can differ from the position plus
            // an upright eye height.
            cir.setReturnValue(AttachmentState.of(npc).eyePosition().f_82480_);
        }
    }

    @Inject(method = "getViewVector", at = @At("RETURN"), cancellable = true)
    private void zenvania$surfaceLook(float partial, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof EntityNPCInterface npc && AttachmentState.of(npc).sideways()) {
            // The base result is computed from the usual rotations and is treated here as a
            // direction in the NPC's local frame.
            Vec3 local = cir.getReturnValue();
            TerrainSnapshot.Point w = AttachmentState.of(npc).up()
                    .toWorld(local.f_82479_, local.f_82480_, local.f_82481_);
            cir.setReturnValue(new Vec3(w.x(), w.y(), w.z()));
        }
    }
}
