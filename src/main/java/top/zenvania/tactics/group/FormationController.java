/*
 * Drives one NPC's formation movement each tick. It refreshes the shared TacticsState with leader
 * and target. A leader with no live target idles; otherwise it waits for the squad to assemble and
 * then advances toward the target along the squad's approach. Followers head for their slot
 * relative to the leader. The chosen point is resolved to a block and reserved, and it is reached
 * through a flow-field waypoint when more than eight blocks away.
 */
package top.zenvania.tactics.group;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;
import top.zenvania.tactics.TacticalPositions;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.TacticsState;
import top.zenvania.tactics.flow.FlowFieldService;

/** Leader-planned formation and follower arrival controller. */
public final class FormationController {
    private FormationController() {}

    public static void tick(EntityNPCInterface npc, ITacticsData data) {
        TacticsState state = TacticsRuntime.state(npc);
        if (state == null || !(npc.level() instanceof ServerLevel level)) return;

        state.active = TacticType.FORMATION;
        SquadService.Membership membership = SquadService.membership(npc, data.zenvania$getSquad(), true);
        // Captured before the leader is overwritten, so an NPC that was moving as a follower gets
        // its navigation stopped if it is now an idle leader.
        boolean wasFollower = state.activeMovement && state.leader != null && !state.leader.equals(npc.getUUID());
        // A leader change clears the ready flag, so the new leader must gather the squad again
        // before advancing.
        if (!membership.leader().equals(state.leader)) state.formationReady = false;
        state.leader = membership.leader();
        state.allowAttack = true;
        state.concealing = false;
        state.nextDecision = level.getGameTime() + 6L;

        LivingEntity target = npc.getTarget();
        boolean liveTarget = target != null && target.isAlive() && !target.isRemoved();
        state.target = liveTarget ? target.getUUID() : null;
        // An idle leader drops its destination and reservation; any path still running slows to
        // 0.70 until the squad counts as assembled at tolerance 2.5.
        if (membership.leaderUnit() && !liveTarget) {
            state.activeMovement = false;
            state.destination = null;
            TacticalPositions.release(npc.getUUID());
            if (wasFollower) npc.getNavigation().stop();
            if (!npc.getNavigation().isDone()) {
                npc.getNavigation().setSpeedModifier(
                    SquadService.assembled(npc, membership, 2.5) ? 1.0 : 0.70);
            }
            return;
        }

        Vec3 desired;
        double speed;
        if (membership.leaderUnit()) {
            // Hysteresis: becoming ready needs tolerance 1.0, but staying ready allows 2.5, so
            // small drift does not make the leader stop and restart.
            boolean assembled = SquadService.assembled(npc, membership,
                state.formationReady ? 2.5 : 1.0);
            state.formationReady = assembled;
            // Without a projectile the leader aims one block from the target; with one it stands
            // off at 60% of ranged range, never under 1, so range 20 gives 12. Until assembled it
            // holds its own position.
            double engagement = npc.inventory.getProjectile() == null ? 1.0 : Math.max(1.0, npc.stats.ranged.getRange() * 0.60);
            desired = assembled ? target.position().add(membership.approach().scale(engagement)) : npc.position();
            speed = 0.85;
        } else {
            // Followers skip the tick when the leader is not a loaded NPC in this level.
            if (!(level.getEntity(membership.leader()) instanceof EntityNPCInterface leader)) return;
            desired = SquadService.position(leader, membership);
            // Speed grows linearly with distance from the slot, clamped to [1.0, 1.6].
            double error = npc.position().subtract(desired).horizontalDistance();
            speed = Math.min(1.60, Math.max(1.0, 1.05 + error * 0.06));
        }
        BlockPos destination = TacticalPositions.resolve(npc, desired, false);
        state.activeMovement = true;
        state.destination = destination;
        // Frees the previous reservation before claiming the new block.
        TacticalPositions.release(npc.getUUID());
        TacticalPositions.reserve(npc, destination);
        Entity flowLeader = level.getEntity(membership.leader());
        // Followers anchor the flow field on the leader's block; leaders anchor it on their own
        // destination.
        BlockPos flowAnchor = !membership.leaderUnit() && flowLeader instanceof EntityNPCInterface followerLeader
            ? followerLeader.blockPosition() : destination;
        // Beyond 8 blocks (64 squared) the move targets an intermediate flow-field waypoint;
        // closer in, it goes straight to the destination.
        BlockPos local = npc.position().distanceToSqr(GroundSurface.center(npc.level(), destination)) > 64.0
            ? FlowFieldService.waypoint(npc, destination,
                data.zenvania$getSquad(), flowAnchor) : destination;
        // An unstandable waypoint falls back to the destination; a different waypoint is
        // re-resolved and reserved in addition to the destination.
        if (!TacticalPositions.standable(npc, local)) local = destination;
        if (!local.equals(destination)) {
            local = TacticalPositions.resolve(npc, GroundSurface.center(npc.level(), local), false);
            TacticalPositions.reserve(npc, local);
        }
        TacticsRuntime.move(npc, local, speed);
    }

}
