/*
 * Until within five blocks, sends the NPC to range -3 with a side offset of 5 plus half its slot,
 * capped at 10 (slot 4 gives 7); closer in, it attacks at preferred range.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class PincerMovement {
    public static Decision decide(TacticalContext c) {
        int ring = Math.min(10, 5 + c.slot() / 2);
        if (c.distance() <= 5.0) {
            return new Decision(c.preferredRange(), c.side() * c.attackLateral(2.0), 1.25, false, true);
        }
        return new Decision(-3.0, c.side() * ring, 1.25, false, true);
    }
}
