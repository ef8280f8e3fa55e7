/*
 * Alternates by attack phase: attacking holds preferred range with an attack lateral, otherwise it
 * stays five blocks further out at lateral 4 with a higher speed factor.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Skirmish {
    public static Decision decide(TacticalContext c) {
        double range = c.attackPhase() ? c.preferredRange() : c.preferredRange() + 5.0;
        double lateral = c.attackPhase() ? c.attackLateral(4.0) : 4.0;
        // Attack at preferred range, otherwise back off five blocks further out
        return new Decision(range, c.side() * lateral, c.attackPhase() ? 1.20 : 1.30,
            !c.attackPhase() && c.recentHurt(), c.attackPhase() || !c.melee());
    }
}
