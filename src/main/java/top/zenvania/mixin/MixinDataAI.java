/*
 * Adds eleven per-NPC pathfinding and tactic settings to the NPC's DataAI. They are loaded from
 * NBT after readToNBT finishes and written into the tag that save returns. Every setter and load
 * path clamps its value to a fixed range or normalizes it through TacticType, so stored values
 * stay in range. A change to mode, wall preference, sprint, tactic or squad goes through
 * notifyNavigationChanged, which resets the NPC's enhanced pathfinding and flags its AI for
 * update. The tendencies, parkour distance, jump interval, radius and comfort distance change
 * silently.
 */
package top.zenvania.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataAI;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.pathfinding.INpcPathfindingEntity;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;

@Mixin(value = DataAI.class, remap = false)
public abstract class MixinDataAI implements IDataAIPathfinding, ITacticsData {

    @Shadow private EntityNPCInterface npc;

    /**
     * Pathfinding mode, 0 by default and kept within 0..7 by every write.
     */
    @Unique private int zenvania$mode;
    @Unique private int zenvania$wallPreference = 3;
    @Unique private boolean zenvania$allowSprint;
    @Unique private int zenvania$walkTendency = 50;
    @Unique private int zenvania$jumpTendency = 50;
    @Unique private int zenvania$parkourMaxDist = 4;
    @Unique private int zenvania$chaseJumpInterval = 40;
    @Unique private int zenvania$tactic;
    @Unique private int zenvania$squad;
    @Unique private int zenvania$tacticRadius = 12;
    /**
     * Kept within 0..8 by setComfortDistance, or 1.4 when the value is not finite.
     */
    @Unique private double zenvania$comfortDistance = 1.4D;

    @Inject(method = "readToNBT", at = @At("TAIL"), remap = false)
    private void zenvania$readSettings(CompoundTag compound, CallbackInfo ci) {
        // The old values are snapshotted so that, after loading, navigation is reset only if one
        // of the five navigation-relevant settings actually differs.
        int oldMode = this.zenvania$mode;
        int oldWallPreference = this.zenvania$wallPreference;
        // A missing key resets to 3 instead of keeping the current value.
        this.zenvania$wallPreference = compound.contains("NPC_WallPreference", Tag.TAG_ANY_NUMERIC)
                ? clamp(compound.getInt("NPC_WallPreference"), 1, 4) : 3;
        boolean oldSprint = this.zenvania$allowSprint;
        int oldTactic = this.zenvania$tactic;
        int oldSquad = this.zenvania$squad;
        // Routed through the setter for its clamping: 12.5 is stored as 8.0, and NaN or infinity
        // falls back to 1.4.
        this.zenvania$setComfortDistance(compound.contains("NPC_ComfortDistance", Tag.TAG_ANY_NUMERIC)
                ? compound.getDouble("NPC_ComfortDistance") : 1.4D);
        // A missing key reads as 0, so the tactic is reset to whatever TacticType.byId(0) yields
        // rather than kept.
        this.zenvania$tactic = TacticType.byId(compound.getInt("NPC_TacticVariant")).id();
        // A missing key reads as 0, so the squad resets to 0; out-of-range values such as 12000
        // become 9999.
        this.zenvania$squad = clamp(compound.getInt("NPC_TacticSquad"), 0, 9999);
        // Unlike wall preference, any tag type under this key counts as present; a missing key
        // gives 12, and 30 is stored as 24.
        this.zenvania$tacticRadius = compound.contains("NPC_TacticRadius")
                ? clamp(compound.getInt("NPC_TacticRadius"), 3, 24) : 12;
        // A missing key keeps the current mode instead of resetting it.
        if (compound.contains("NPC_PathfindingMode")) {
            this.zenvania$mode = clamp(compound.getInt("NPC_PathfindingMode"), 0, 7);
        }
        // getBoolean reads a missing key as false, so sprint is turned off when the key is absent.
        this.zenvania$allowSprint = compound.getBoolean("NPC_PathfindingAllowSprint");
        // This and the three settings below keep their current values when their keys are absent.
        if (compound.contains("NPC_WalkTendency")) {
            this.zenvania$walkTendency = clamp(compound.getInt("NPC_WalkTendency"), 0, 100);
        }
        if (compound.contains("NPC_JumpTendency")) {
            this.zenvania$jumpTendency = clamp(compound.getInt("NPC_JumpTendency"), 0, 100);
        }
        if (compound.contains("NPC_ParkourMaxDist")) {
            this.zenvania$parkourMaxDist = clamp(compound.getInt("NPC_ParkourMaxDist"), 0, 5);
        }
        if (compound.contains("NPC_ChaseJumpInterval")) {
            this.zenvania$chaseJumpInterval = clamp(compound.getInt("NPC_ChaseJumpInterval"), 0, 200);
        }
        // Tendencies, parkour distance, jump interval, radius and comfort distance are not
        // compared, so loading only those never resets navigation.
        if (oldMode != this.zenvania$mode || oldWallPreference != this.zenvania$wallPreference
                || oldSprint != this.zenvania$allowSprint
                || oldTactic != this.zenvania$tactic
                || oldSquad != this.zenvania$squad) {
            this.zenvania$notifyNavigationChanged();
        }
    }

    @Inject(method = "save", at = @At("RETURN"), remap = false)
    private void zenvania$writeSettings(CompoundTag compound, CallbackInfoReturnable<CompoundTag> cir) {
        // The values are added to the tag save returns; the passed compound is used instead if
        // that return value is null.
        CompoundTag result = cir.getReturnValue();
        if (result == null) { result = compound; }
        // The keys match those read in readSettings, so a save followed by a load restores the
        // same values.
        result.putInt("NPC_PathfindingMode", this.zenvania$mode);
        result.putInt("NPC_WallPreference", this.zenvania$wallPreference);
        result.putBoolean("NPC_PathfindingAllowSprint", this.zenvania$allowSprint);
        result.putInt("NPC_WalkTendency", this.zenvania$walkTendency);
        result.putInt("NPC_JumpTendency", this.zenvania$jumpTendency);
        result.putInt("NPC_ParkourMaxDist", this.zenvania$parkourMaxDist);
        result.putInt("NPC_ChaseJumpInterval", this.zenvania$chaseJumpInterval);
        result.putInt("NPC_TacticVariant", this.zenvania$tactic);
        result.putInt("NPC_TacticSquad", this.zenvania$squad);
        result.putInt("NPC_TacticRadius", this.zenvania$tacticRadius);
        result.putDouble("NPC_ComfortDistance", this.zenvania$comfortDistance);
    }

    public int zenvania$getTactic() { return this.zenvania$tactic; }

    public int zenvania$getWallPreference() { return this.zenvania$wallPreference; }

    /**
     * Clamping happens before the equality check: asking for 7 when the preference is already 4
     * clamps to 4 and returns without a notification.
     */
    public void zenvania$setWallPreference(int preference) {
        int next = clamp(preference, 1, 4);
        if (next == this.zenvania$wallPreference) { return; }
        this.zenvania$wallPreference = next;
        this.zenvania$notifyNavigationChanged();
    }

    public double zenvania$getComfortDistance() { return this.zenvania$comfortDistance; }

    public void zenvania$setComfortDistance(double distance) {
        // A negative value such as -2 becomes 0.0; values above 8 are capped at 8.0.
        this.zenvania$comfortDistance = Double.isFinite(distance) ? Math.max(0.0D, Math.min(8.0D, distance)) : 1.4D;
    }

    public void zenvania$setTactic(int id) {
        // The id is normalized first, so two ids that map to the same TacticType cause no
        // notification.
        int next = TacticType.byId(id).id();
        if (next == this.zenvania$tactic) { return; }
        this.zenvania$tactic = next;
        this.zenvania$notifyNavigationChanged();
    }

    public int zenvania$getSquad() { return this.zenvania$squad; }

    public void zenvania$setSquad(int squad) {
        // Unlike the other notifying setters, this one notifies on every call, even when the squad
        // is unchanged.
        this.zenvania$squad = clamp(squad, 0, 9999);
        this.zenvania$notifyNavigationChanged();
    }

    public int zenvania$getTacticRadius() { return this.zenvania$tacticRadius; }

    public void zenvania$setTacticRadius(int radius) {
        // A radius change does not reset navigation.
        this.zenvania$tacticRadius = clamp(radius, 3, 24);
    }

    public int zenvania$getMode() { return this.zenvania$mode; }

    /**
     * For example, 9 clamps to 7; if the mode is already 7, nothing is notified.
     */
    public void zenvania$setMode(int mode) {
        int normalized = clamp(mode, 0, 7);
        if (this.zenvania$mode == normalized) { return; }
        this.zenvania$mode = normalized;
        this.zenvania$notifyNavigationChanged();
    }

    public boolean zenvania$getAllowSprint() { return this.zenvania$allowSprint; }

    public void zenvania$setAllowSprint(boolean allowed) {
        if (this.zenvania$allowSprint == allowed) { return; }
        this.zenvania$allowSprint = allowed;
        this.zenvania$notifyNavigationChanged();
    }

    public int zenvania$getWalkTendency() { return this.zenvania$walkTendency; }

    public void zenvania$setWalkTendency(int value) {
        this.zenvania$walkTendency = clamp(value, 0, 100);
    }

    public int zenvania$getJumpTendency() { return this.zenvania$jumpTendency; }

    public void zenvania$setJumpTendency(int value) {
        this.zenvania$jumpTendency = clamp(value, 0, 100);
    }

    public int zenvania$getParkourMaxDist() { return this.zenvania$parkourMaxDist; }

    public void zenvania$setParkourMaxDist(int value) {
        this.zenvania$parkourMaxDist = clamp(value, 0, 5);
    }

    public int zenvania$getChaseJumpInterval() { return this.zenvania$chaseJumpInterval; }

    public void zenvania$setChaseJumpInterval(int value) {
        this.zenvania$chaseJumpInterval = clamp(value, 0, 200);
    }

    @Unique
    private void zenvania$notifyNavigationChanged() {
        // With no NPC attached yet, the change is only stored and updateAI is not touched.
        if (this.npc == null) { return; }
        // Only NPCs that implement the pathfinding interface have their enhanced state cleared and
        // navigation mode refreshed; updateAI is set for any NPC.
        if (this.npc instanceof INpcPathfindingEntity pathfindingNpc) {
            pathfindingNpc.zenvania$clearEnhancedState();
            pathfindingNpc.zenvania$refreshNavigationMode();
        }
        this.npc.updateAI = true;
    }

    @Unique
    private static int clamp(int value, int min, int max) {
        // For example, clamp(150, 0, 100) returns 100 and clamp(-5, 0, 100) returns 0.
        return Math.max(min, Math.min(max, value));
    }
}
