package top.zenvania.pathfinding;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

/** Moves the NPC toward the navigator's next position, using direct motion on ladders. */
final class GroundMovementController {
    private final EnhancedPathNavigator navigation;
    private final EntityNPCInterface npc;
    private Vec3 ladderMotion;

    GroundMovementController(EnhancedPathNavigator navigation, EntityNPCInterface npc) {
        this.navigation = navigation;
        this.npc = npc;
    }

    void reset() {
        ladderMotion = null;
    }

    boolean directMovement() {
        return ladderMotion != null;
    }

    /** Climbs toward the next position when the route or the surroundings call for a ladder. */
    boolean followLadder() {
        // Cleared first, so direct movement ends as soon as none of the ladder conditions holds.
        reset();
        if (navigation.nextAction() != PlannedRoute.Action.LADDER && !npc.onClimbable()
            && !navigation.isClimbable(navigation.currentFeetPos())
            && !navigation.isClimbable(navigation.getPath().getNextNodePos())) {
            return false;
        }
        Vec3 target = navigation.nextPosition();
        double dx = target.x - npc.getX();
        double dz = target.z - npc.getZ();
        double dy = target.y - npc.getBoundingBox().minY;
        // Proportional steering with clamps: at most 0.12 per tick horizontally, and 0.22 up or
        // 0.12 down. For example, dy 0.5 gives 0.3, which clamps to 0.22.
        ladderMotion = new Vec3(
            Mth.clamp(dx * 0.4D, -0.12D, 0.12D),
            Mth.clamp(dy * 0.6D, -0.12D, 0.22D),
            Mth.clamp(dz * 0.4D, -0.12D, 0.12D));
        applyLadder();
        return true;
    }

    void follow() {
        Vec3 target = navigation.nextPosition();
        // Sprints only when allowed, while chasing or in combat, on a plain walk step, and not
        // against a wall. Speed is then scaled by 1.15.
        boolean sprint = navigation.maySprint() && (navigation.chaseEntity() != null || navigation.combatMode())
            && navigation.nextAction() == PlannedRoute.Action.WALK && !npc.horizontalCollision;
        npc.setSprinting(sprint);
        double speed = navigation.moveSpeed() * (sprint ? 1.15D : 1.0D);
        // The move control turns this destination into movement.
        npc.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }

    private void applyLadder() {
        // Halts the navigator's movement first so it does not compete with the direct motion.
        // fallDistance is reset on every climb step.
        navigation.haltMovement();
        npc.setDeltaMovement(ladderMotion);
        npc.fallDistance = 0.0F;
        npc.hasImpulse = true;
    }

    /** Reapplies ladder motion after the AI step while the path is still running. */
    void applyPostAiMovement() {
        // Turns off any sprint once sprinting is not allowed.
        if (!navigation.maySprint()) {
            npc.setSprinting(false);
        }
        // Reapplied only while a path is still running, so a finished or cleared path leaves the
        // AI's motion alone.
        if (ladderMotion != null && navigation.getPath() != null && !navigation.getPath().isDone()) {
            applyLadder();
        }
    }
}
