/*
 * Minecraft goal that runs while the NPC is a formation follower with no target, holding the MOVE
 * flag so other movement goals that need it cannot run alongside.
 */
package top.zenvania.tactics.group;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.tactics.TacticsRuntime;

/**
 * Keeps a formation follower without a target moving through Minecraft's
 * normal goal loop.
 */
public final class FormationFollowGoal extends Goal {
    private final EntityNPCInterface npc;

    public FormationFollowGoal(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return TacticsRuntime.formationFollower(npc) && npc.getTarget() == null;
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecks the same condition each time, so gaining a target or leaving follower status
        // ends the goal.
        return canUse();
    }

    @Override
    public void start() {
        // There is no tick override, so keepMoving runs once per activation.
        TacticsRuntime.keepMoving(npc);
    }
}
