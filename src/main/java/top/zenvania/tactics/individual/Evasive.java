/*
 * Adds 4 to preferredRange when recently hurt and flips the lateral sign outside the attack phase;
 * the fourth flag is set only below 0.3 health.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Evasive {
    public static Decision decide(TacticalContext c) {
        double retreat = c.preferredRange() + (c.recentHurt() ? 4 : 0);
        return new Decision(
            retreat,
            c.side() * (c.attackPhase() ? 1 : -1) * c.attackLateral(4.0),
            1.3,
            c.health() < 0.3,
            true);
    }
}
