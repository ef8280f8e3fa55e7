/*
 * Computes squad formation geometry. choose picks a shape from context, offset maps a slot to
 * (forward, side) units, and position rotates and scales that offset around the leader along the
 * approach direction. assign uses position to fill slots greedily with the nearest unused member,
 * while decide turns one NPC's slot offset into a Decision and leaderScore ranks leader
 * candidates.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;
import top.zenvania.tactics.WeaponRole;

/**
 * Spatial formation math: shape choice, slot offsets and member-to-slot assignment.
 */
public final class Formation {
    public enum Shape { WEDGE, LINE, COLUMN, BOX, STAGGERED_COLUMN }

    public static Shape choose(TacticalContext context) {
        if (context.narrow()) return Shape.COLUMN;
        if (context.health() < 0.4 || context.leaderHealth() < 0.5) return Shape.BOX;
        if (context.rough()) return Shape.STAGGERED_COLUMN;
        if (context.visible() && context.distance() < 10 && context.role().ranged()) return Shape.LINE;
        return Shape.WEDGE;
    }

    /** Unit offset in (forward, side) block units. */
    public static double[] offset(Shape shape, int slot) {
        if (slot == 0) return new double[] { 0.0, 0.0 };
        // Slots pair into ranks on alternating sides: slot 1 is rank 1 on side -1, slot 2 is rank
        // 1 on side +1, and slot 3 is rank 2 on side -1.
        int rank = (slot + 1) / 2;
        double side = (slot & 1) == 1 ? -1.0 : 1.0;
        return switch (shape) {
            case WEDGE -> new double[] { rank * 1.7, side * rank * 1.8 };
            case LINE -> new double[] { 0.0, side * rank * 2.0 };
            case COLUMN -> new double[] { slot * 2.0, 0.0 };
            // BOX groups slots in fours, each group one 2-unit step further out, with the first
            // two of a group ahead and the last two behind; for example, slot 3 gives (-2, -2) and
            // slot 5 gives (4, -2).
            case BOX -> new double[] { ((slot - 1) / 4 + 1) * 2.0 * (((slot - 1) % 4) < 2 ? 1.0 : -1.0), side * 2.0 };
            case STAGGERED_COLUMN -> new double[] { slot * 1.8, side * 0.9 };
        };
    }

    public static double[] position(double leaderX, double leaderZ, double approachX, double approachZ,
                                    Shape shape, int slot, double spacing) {
        double[] o = offset(shape, slot);
        double scale = spacing / 2.0;
        // Rotates the offset so forward lies along (approachX, approachZ) and side along
        // (-approachZ, approachX); a unit approach keeps lengths, and spacing 2 leaves them
        // unscaled.
        double dx = approachX * o[0] - approachZ * o[1];
        double dz = approachZ * o[0] + approachX * o[1];
        return new double[] { leaderX + dx * scale, leaderZ + dz * scale };
    }

    /** Greedy assignment of members to slots, nearest free member first; leader owns slot zero. */
    public static int[] assign(double[] memberX, double[] memberZ, int leader,
                               Shape shape, double approachX, double approachZ, double spacing) {
        // The index is the slot and the value is a member index; memberX must be non-empty and
        // leader a valid index, since slot zero is written unconditionally.
        int[] assigned = new int[memberX.length];
        boolean[] used = new boolean[memberX.length];
        assigned[0] = leader;
        used[leader] = true;
        // Slots are filled in order, so lower slots get first pick of the nearest member; the
        // result is greedy, not a globally shortest assignment.
        for (int slot = 1; slot < assigned.length; slot++) {
            double[] point = position(memberX[leader], memberZ[leader], approachX, approachZ, shape, slot, spacing);
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int member = 0; member < memberX.length; member++) {
                if (used[member]) continue;
                double dx = memberX[member] - point[0];
                double dz = memberZ[member] - point[1];
                double distance = dx * dx + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = member;
                }
            }
            assigned[slot] = best;
            used[best] = true;
        }
        return assigned;
    }

    /** Per-NPC decision that holds this NPC's formation slot offset. */
    public static Decision decide(TacticalContext context) {
        // Adds the forward offset to the preferred range and uses the side offset directly as
        // lateral, so the slot shape is kept relative to the engagement distance.
        double[] o = offset(choose(context), context.slot());
        return new Decision(context.preferredRange() + o[0], o[1], 0.90, false, true);
    }

    public static double leaderScore(double healthRatio, WeaponRole role, double center, boolean hurt) {
        double roleScore = role == WeaponRole.HYBRID ? 1.0 : role == WeaponRole.MELEE ? 0.5 : 0.0;
        // Health dominates at 5 points per full health; hybrid adds 1, melee adds 0.5, and center
        // subtracts up to 0.64 (capped at 8); being hurt costs 0.8. For example, health 0.8,
        // melee, center 3, unhurt scores 4.26.
        return healthRatio * 5.0 + roleScore - Math.min(8.0, center) * 0.08 - (hurt ? 0.8 : 0.0);
    }
}
