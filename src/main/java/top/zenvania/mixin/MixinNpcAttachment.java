/*
 * Gives each NPC a lazily created AttachmentState and routes saving, syncing, ticking, movement,
 * knockback, reset, range checks and shooting through it. One synced byte, defined at 0, carries
 * the attachment frame to clients, and updates to it are read back into the state. Save data is
 * written to and read from the same state. While attached, vanilla travel may be replaced, and
 * knockback is split around the vanilla call: the motion before it is captured at HEAD and
 * compared at RETURN. While sideways, range checks and projectile launches use the attachment's
 * own geometry.
 */
package top.zenvania.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import top.zenvania.pathfinding.EnhancedPathNavigator;

@Mixin(value = EntityNPCInterface.class, remap = false)
public abstract class MixinNpcAttachment implements AttachmentState.Host {
    /**
     * One synced byte key is registered for the NPC class and shared by all NPCs; each NPC's
     * starting value comes from defineSynchedData.
     */
    @Unique private static final EntityDataAccessor<Byte> zenvania$frame =
            SynchedEntityData.defineId(EntityNPCInterface.class, EntityDataSerializers.BYTE);
    @Unique private AttachmentState zenvania$attachment;
    @Unique private Vec3 zenvania$knockbackBefore;

    @Override
    public AttachmentState zenvania$attachment() {
        // Created on first use by whichever hook runs first, so every hook works on the same
        // instance.
        if (this.zenvania$attachment == null) {
            this.zenvania$attachment = new AttachmentState((EntityNPCInterface) (Object) this,
                    zenvania$frame);
        }
        return this.zenvania$attachment;
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"), remap = false)
    private void zenvania$defineFrame(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(zenvania$frame, (byte) 0);
    }

    @Inject(method = "onSyncedDataUpdated", at = @At("TAIL"), remap = false)
    private void zenvania$readFrame(EntityDataAccessor<?> key, CallbackInfo ci) {
        // Fires for every synced key, so only changes to the frame byte reach the attachment
        // state.
        if (zenvania$frame.equals(key)) zenvania$attachment().readTracked();
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"), remap = false)
    private void zenvania$loadFrame(CompoundTag tag, CallbackInfo ci) {
        zenvania$attachment().load(tag);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"), remap = false)
    private void zenvania$saveFrame(CompoundTag tag, CallbackInfo ci) {
        zenvania$attachment().save(tag);
    }

    @Inject(method = "aiStep", at = @At("HEAD"), remap = false)
    private void zenvania$validateAttachment(CallbackInfo ci) {
        zenvania$attachment().beforeTick();
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$attachedTravel(Vec3 input, CallbackInfo ci) {
        // When travel returns true the attachment has moved the NPC itself, and vanilla travel is
        // skipped.
        if (zenvania$attachment().travel(input)) ci.cancel();
    }

    @Inject(method = "knockback", at = @At("HEAD"), remap = false)
    private void zenvania$captureKnockbackStart(double strength, double ratioX, double ratioZ, CallbackInfo ci) {
        AttachmentState state = zenvania$attachment();
        // Null when not attached, which tells the RETURN hook to do nothing.
        this.zenvania$knockbackBefore = state.attached()
                ? ((EntityNPCInterface) (Object) this).getDeltaMovement() : null;
    }

    @Inject(method = "knockback", at = @At("RETURN"), remap = false)
    private void zenvania$preserveAttachedKnockback(double strength, double ratioX, double ratioZ, CallbackInfo ci) {
        Vec3 before = this.zenvania$knockbackBefore;
        // Cleared before it is used, so an early return cannot leave a value behind for the next
        // knockback.
        this.zenvania$knockbackBefore = null;
        if (before == null) return;
        EntityNPCInterface npc = (EntityNPCInterface) (Object) this;
        // The state compares the motion before and after knockback; if it does not take the
        // knockback, the navigator is not told.
        if (!AttachmentState.of(npc).captureKnockback(before, npc.getDeltaMovement())) return;
        if (npc.getNavigation() instanceof EnhancedPathNavigator navigation) {
            navigation.externalKnockback();
        }
    }

    @Inject(method = "reset", at = @At("HEAD"), remap = false)
    private void zenvania$resetAttachment(CallbackInfo ci) {
        EntityNPCInterface npc = (EntityNPCInterface) (Object) this;
        // Detaching happens only on the server; the client learns the change through the synced
        // frame.
        if (!npc.level().isClientSide) zenvania$attachment().detach();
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
        // The projectile gets a copy of the stack, so changes to the NPC's held item do not reach
        // it.
        EntityProjectile shot = new EntityProjectile(npc.level(), npc, stack.copy(), true);
        Vec3 muzzle = state.eyePosition();
        shot.setPos(muzzle.x, muzzle.y, muzzle.z);

        // dx, dy and dz arrive as target coordinates and become offsets from the muzzle, since the
        // shot starts at the eye position instead of the body.
        dx -= muzzle.x;
        dy -= muzzle.y;
        dz -= muzzle.z;

        // Without gravity, the horizontal distance is passed as 0.
        float horizontal = shot.hasGravity()
                ? (float) Math.hypot(dx, dz) : 0f;
        float pitch = shot.getAngleForXYZ(dx, dy, dz, horizontal, leadTarget);
        // Spread is 20 minus accuracy divided by 5 and rounded down: accuracy 50 gives 10, and
        // accuracy 100 gives 0.
        shot.shoot(dx, dy, dz, pitch, 20 - Mth.floor((float) accuracy / 5));

        npc.level().addFreshEntity(shot);
        // Setting the return value cancels the original shoot, so no second projectile is spawned.
        cir.setReturnValue(shot);
    }
}
