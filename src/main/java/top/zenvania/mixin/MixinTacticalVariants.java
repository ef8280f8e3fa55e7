/*
 * Gives every NPC its own TacticsState, exposed through ITacticsEntity, and hooks its attacks. The
 * state is reset whenever setResponse runs. While tactics are active and allowAttack is false,
 * melee and ranged attacks are stopped at entry. Melee hits that report success, and ranged
 * attacks that run to the end, are passed to TacticsRuntime.attacked.
 */
package top.zenvania.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.tactics.ITacticsEntity;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.TacticsState;

@Mixin(value = EntityNPCInterface.class, remap = false)
public abstract class MixinTacticalVariants implements ITacticsEntity {
    /**
     * Created with each entity instance and never replaced, only reset.
     */
    @Unique private final TacticsState zenvania$tactics = new TacticsState();

    @Override
    public TacticsState zenvania$tacticsState() { return zenvania$tactics; }

    @Inject(method = "setResponse", at = @At("HEAD"), remap = false)
    private void zenvania$removeOldVariants(CallbackInfo ci) {
        // Runs before the original setResponse body, so that body starts from a fresh state.
        zenvania$tactics.reset();
    }

    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$holdMelee(Entity target, CallbackInfoReturnable<Boolean> cir) {
        EntityNPCInterface self = (EntityNPCInterface) (Object) this;
        // Returning false skips the original attack and tells the caller that no hit landed.
        if (TacticsRuntime.active(self) && !zenvania$tactics.allowAttack) cir.setReturnValue(false);
    }

    @Inject(method = "doHurtTarget", at = @At("RETURN"), remap = false)
    private void zenvania$meleeContact(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the primitive boolean result, so only hits that returned true are
        // counted.
        if (cir.getReturnValueZ()) TacticsRuntime.attacked((EntityNPCInterface) (Object) this);
    }

    @Inject(method = "performRangedAttack", at = @At("HEAD"), cancellable = true, remap = false)
    private void zenvania$holdRanged(LivingEntity target, float power, CallbackInfo ci) {
        EntityNPCInterface self = (EntityNPCInterface) (Object) this;
        if (TacticsRuntime.active(self) && !zenvania$tactics.allowAttack) ci.cancel();
    }

    @Inject(method = "performRangedAttack", at = @At("TAIL"), remap = false)
    private void zenvania$rangedContact(LivingEntity target, float power, CallbackInfo ci) {
        // TAIL is reached only when the head hook above did not cancel, and it counts every attack
        // that ran to the end, whether or not the shot hits.
        TacticsRuntime.attacked((EntityNPCInterface) (Object) this);
    }
}
