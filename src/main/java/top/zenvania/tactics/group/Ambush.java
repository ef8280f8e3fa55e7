/*
 * Engages at preferred range with a lateral offset once the enemy is within four blocks or this
 * NPC was recently hurt; otherwise returns the shared cover decision.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Ambush {
    public static Decision decide(TacticalContext c) {
        if (c.distance() <= 4.0 || c.recentHurt()) {
            return new Decision(c.preferredRange(), c.side() * c.attackLateral(3.0), 1.3, false, true);
        }
        return Decision.cover(false);
    }
}
