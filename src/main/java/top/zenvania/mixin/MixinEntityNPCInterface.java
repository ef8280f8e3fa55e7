/*
 * Switches the NPC between its own navigator and an EnhancedPathNavigator, and hooks the NPC's AI
 * tick to run tactics and traffic around it. The constructor hook stores the navigator the NPC
 * built and sets the mode from the world default. After each task rebuild and at the start of
 * every AI tick, the navigation mode is checked again and the navigator is swapped if needed. A
 * refresh requested from outside is held in a flag and applied on the next server tick. At the end
 * of the tick, tactics keep the NPC moving, the enhanced navigator applies its movement lock, and
 * traffic runs its after-AI step.
 */
package top.zenvania.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.zenvania.NpcPathfindingConfig;
import top.zenvania.pathfinding.DefaultPathfinding;
import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.pathfinding.INpcPathfindingEntity;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.group.FormationFollowGoal;
import top.zenvania.traffic.TrafficController;

@Mixin(value = EntityNPCInterface.class, remap = false)
public abstract class MixinEntityNPCInterface extends PathfinderMob implements INpcPathfindingEntity {
    @Shadow private int taskCount;
    /**
     * Calling this rebuild from the tick hook also fires the TAIL hook on updateTasks below, so
     * the navigator is checked again straight after the rebuild.
     */
    @Shadow private void updateTasks() { throw new AssertionError("Mixin shadow"); }

    /**
     * Set by requestAiRefresh and cleared the first time a server-side aiStep runs, so several
     * requests in one tick cause only one rebuild.
     */
    @Unique private boolean zenvania$refreshAiRequested;
    /**
     * Last navigator that was not the enhanced one, restored whenever enhanced mode no longer
     * applies.
     */
    @Unique private PathNavigation zenvania$vanillaNavigation;
    /**
     * Created the first time enhanced mode applies and then reused; it stays null until then.
     */
    @Unique private EnhancedPathNavigator zenvania$enhancedNavigation;
    /**
     * Starts at -1, which no real mode matches, so the first refresh always counts as a mode
     * change.
     */
    @Unique private int zenvania$lastMode = -1;

    protected MixinEntityNPCInterface(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Runs on every setMoveType call and adds a FormationFollowGoal at priority 0 when the tactic
     * is FORMATION or AUTO.
     */
    @Inject(method = "setMoveType", at = @At("HEAD"), remap = false)
    private void zenvania$addFormationFollow(CallbackInfo ci) {
        EntityNPCInterface npc = (EntityNPCInterface) (Object) this;
        if (npc.ais instanceof ITacticsData data
                && (data.zenvania$getTactic() == TacticType.FORMATION.id()
                || data.zenvania$getTactic() == TacticType.AUTO.id())) {
            this.goalSelector.addGoal(0, new FormationFollowGoal(npc));
        }
    }

    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void zenvania$initialize(EntityType<? extends PathfinderMob> type, Level level, CallbackInfo ci) {
        // Taken before any refresh, so it holds the navigator the base constructor created.
        this.zenvania$vanillaNavigation = this.navigation;
        // An NPC created on the server starts in the world default mode; a saved mode read later
        // replaces it.
        if (level instanceof ServerLevel serverLevel) {
            ((IDataAIPathfinding) ((EntityNPCInterface) (Object) this).ais).zenvania$setMode(DefaultPathfinding.get(serverLevel).mode());
        }
        this.zenvania$refreshNavigationMode();
    }

    @Inject(method = "updateTasks", at = @At("TAIL"), remap = false)
    private void zenvania$afterTasksRebuilt(CallbackInfo ci) {
        // A rebuild may install a new navigator, so it becomes the one to restore, unless the
        // enhanced one is still in place.
        if (this.navigation != this.zenvania$enhancedNavigation) {
            this.zenvania$vanillaNavigation = this.navigation;
        }
        if (this.zenvania$enhancedNavigation != null) {
            // Stopped so a path planned under the old tasks is not carried into the new ones.
            this.zenvania$enhancedNavigation.stop();
        }
        this.zenvania$refreshNavigationMode();
    }

    @Inject(method = "aiStep", at = @At("HEAD"), remap = false)
    private void zenvania$beforeNpcTick(CallbackInfo ci) {
        // Only the server rebuilds; on the client the flag stays set and is never acted on.
        if (this.zenvania$refreshAiRequested && !this.level().isClientSide) {
            this.zenvania$refreshAiRequested = false;
            this.updateTasks();
            ((EntityNPCInterface) (Object) this).updateAI = false;
        }
        // Checked every tick, so a change in config, mode or movement type takes effect without
        // waiting for a rebuild.
        this.zenvania$refreshNavigationMode();
        TacticsRuntime.tick((EntityNPCInterface) (Object) this);
    }

    @Inject(method = "aiStep", at = @At("RETURN"), remap = false)
    private void zenvania$afterNpcTick(CallbackInfo ci) {
        TacticsRuntime.keepMoving((EntityNPCInterface) (Object) this);
        // The movement lock is applied only while the enhanced navigator is the one actually in
        // use.
        if (this.navigation == this.zenvania$enhancedNavigation
                && this.zenvania$enhancedNavigation != null) {
            this.zenvania$enhancedNavigation.applyPostAiMovementLock();
        }
        TrafficController.afterAi((EntityNPCInterface) (Object) this);
    }

    @Override
    public PathNavigation zenvania$getVanillaNavigation() {
        return this.zenvania$vanillaNavigation;
    }

    @Override
    public PathNavigation zenvania$getEnhancedNavigation() {
        return this.zenvania$enhancedNavigation;
    }

    @Override
    public void zenvania$refreshNavigationMode() {
        EntityNPCInterface npc = (EntityNPCInterface) (Object) this;
        // Mode 0 is used when the AI data does not carry a pathfinding mode, and it always means
        // vanilla navigation.
        int mode = 0;
        if (npc.ais instanceof IDataAIPathfinding) {
            mode = ((IDataAIPathfinding) npc.ais).zenvania$getMode();
        }
        // Enhanced navigation needs the config flag, a mode from 1 to 7, movementType 0 and the
        // server side. For example, mode 3 with movementType 1 stays on vanilla navigation.
        boolean useEnhanced = NpcPathfindingConfig.enabled && mode >= 1 && mode <= 7
                && npc.ais != null && npc.ais.movementType == 0
                && level() != null && !level().isClientSide;
        // Any mode change stops the current enhanced path, including a change to 0, before the
        // navigator is swapped.
        if (this.zenvania$lastMode != mode) {
            this.zenvania$lastMode = mode;
            this.zenvania$clearEnhancedState();
        }
        if (!useEnhanced) {
            // Swap back to the vanilla navigator if the enhanced one is active
            if (this.navigation == this.zenvania$enhancedNavigation
                    && this.zenvania$vanillaNavigation != null) {
                this.zenvania$enhancedNavigation.stop();
                this.navigation = this.zenvania$vanillaNavigation;
            }
            return;
        }
        // Only a GroundPathNavigation replaces the stored navigator; any other type leaves the
        // earlier one in place for restoring.
        if (this.navigation != this.zenvania$enhancedNavigation
                && this.navigation instanceof GroundPathNavigation) {
            this.zenvania$vanillaNavigation = this.navigation;
        }
        if (this.zenvania$enhancedNavigation == null) {
            this.zenvania$enhancedNavigation = new EnhancedPathNavigator(npc, this.level());
        }
        // Called on every enhanced refresh, so the navigator's capabilities follow the NPC's
        // current state.
        this.zenvania$enhancedNavigation.refreshCapabilities();
        this.navigation = this.zenvania$enhancedNavigation;
    }

    @Override
    public void zenvania$requestAiRefresh() {
        this.zenvania$refreshAiRequested = true;
    }

    @Override
    public void zenvania$clearEnhancedState() {
        if (this.zenvania$enhancedNavigation != null) {
            this.zenvania$enhancedNavigation.stop();
        }
    }
}
