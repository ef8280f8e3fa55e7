/*
 * Builds an advance decision at preferred range, offset sideways by an attack lateral whose ring
 * is the slot capped at four.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Advance {
    public static Decision decide(TacticalContext c) {
        int ring = Math.min(4, c.slot());
        return new Decision(c.preferredRange(), c.side() * c.attackLateral(ring), 1.05, false, true);
    }
}
