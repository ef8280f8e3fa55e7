/*
 * Gives each EntityNPCInterface a lazily created AttachmentState and routes the NPC's lifecycle
 * into it. A synced FRAME byte is added and re-read whenever it changes, and the state is saved
 * and loaded with the NPC's data. beforeTick runs at the start of each m_8107_ call. The state can
 * also take over the movement step, range checks and projectile shots, each by cancelling the
 * NPC's own method.
 */
package top.zenvania.attachment.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.EntityProjectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.attachment.AttachmentState;

/**
 * Mounts {@link AttachmentState} on the NPC: the synced frame, saving and
 * loading, the per-tick update, surface travel, range checks and shooting.
 */
@Mixin(value = EntityNPCInterface.class, priority = 800, remap = false)
public abstract class MixinNpcAttachment implements AttachmentState.Host {

    /**
     * Created on first access through zenvania$attachment rather than in a constructor, so every
     * hook and outside caller shares one instance.
     */
    @Unique
    private AttachmentState zenvania$surface;

    @Override
    public AttachmentState zenvania$attachment() {
        if (zenvania$surface == null) {
            zenvania$surface = new AttachmentState((EntityNPCInterface) (Object) this);
        }
        return zenvania$surface;
    }

    /**
     * The FRAME entry starts at 0 and is added after the NPC's own data entries, at the tail of
     * m_8097_.
     */
    @Inject(method = "m_8097_", at = @At("TAIL"), remap = false)
    private void zenvania$defineSurface(CallbackInfo ci) {
        ((EntityNPCInterface) (Object) this).m_20088_().m_135372_(AttachmentState.FRAME, (byte) 0);
    }

    @Inject(method = "m_7350_", at = @At("TAIL"), remap = false)
    private void zenvania$surfaceUpdated(EntityDataAccessor<?> key, CallbackInfo ci) {
        // Only changes to FRAME are forwarded; every other data key is ignored here.
        if (key.equals(AttachmentState.FRAME)) {
            zenvania$attachment().readTracked();
        }
    }

    @Inject(method = "m_7378_", at = @At("TAIL"), remap = false)
    private void zenvania$loadSurface(CompoundTag compound, CallbackInfo ci) {
        // Runs after the NPC's own loading and reads from the same compound.
        zenvania$attachment().load(compound);
    }

    @Inject(method = "m_7380_", at = @At("TAIL"), remap = false)
    private void zenvania$saveSurface(CompoundTag compound, CallbackInfo ci) {
        // Writes into the compound that the NPC has just filled.
        zenvania$attachment().save(compound);
    }

    @Inject(method = "m_8107_", at = @At("HEAD"), remap = false)
    private void zenvania$tickSurface(CallbackInfo ci) {
        zenvania$attachment().beforeTick();
    }

    /** Surface travel replaces the movement step whenever it handles it. */
    @Inject(method = "m_7023_", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$surfaceTravel(Vec3 travelVector, CallbackInfo ci) {
        // When travel returns false, the NPC's own movement runs as usual.
        if (zenvania$attachment().travel(travelVector)) {
            ci.cancel();
        }
    }

    /** While sideways, {@code isInRange} is answered by the attachment state. */
    @Inject(method = "isInRange(Lnet/minecraft/world/entity/Entity;D)Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void zenvania$surfaceRange(Entity target, double range, CallbackInfoReturnable<Boolean> cir) {
        AttachmentState state = zenvania$attachment();
        if (state.sideways()) {
            cir.setReturnValue(state.inRange(target, range));
        }
    }

    /** While sideways, the projectile starts at {@link AttachmentState#eyePosition()}
     *  and is aimed from there. */
    @Inject(method = "shoot(DDDILnet/minecraft/world/item/ItemStack;Z)"
            + "Lnoppes/npcs/entity/EntityProjectile;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$surfaceShot(double dx, double dy, double dz, int accuracy,
                                         ItemStack stack, boolean leadTarget,
                                         CallbackInfoReturnable<EntityProjectile> cir) {
        AttachmentState state = zenvania$attachment();
        if (!state.sideways()) return;

        EntityNPCInterface npc = (EntityNPCInterface) (Object) this;
        EntityProjectile shot = new EntityProjectile(npc.m_9236_(), npc, stack.m_41777_(), true);
        // Both the spawn point and the aim start from the surface eye position.
        Vec3 muzzle = state.eyePosition();
        shot.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);

        // The three values are target coordinates, and subtracting the muzzle turns them into an
        // offset from the eye.
        dx -= muzzle.f_82479_;
        dy -= muzzle.f_82480_;
        dz -= muzzle.f_82481_;

        // Without gravity, the horizontal distance is passed as 0.
        float horizontal = shot.hasGravity()
                ? (float) Math.hypot(dx, dz) : 0f;
        float pitch = shot.getAngleForXYZ(dx, dy, dz, horizontal, leadTarget);
        // Inaccuracy is 20 minus accuracy/5 rounded down: accuracy 60 gives 8, and accuracy 100
        // gives 0.
        shot.m_6686_(dx, dy, dz, pitch, (float) 20 - Mth.m_14143_((float) accuracy / 5));

        npc.m_9236_().m_7967_(shot);
        // Returning the spawned projectile cancels the NPC's own shoot method.
        cir.setReturnValue(shot);
    }
}
