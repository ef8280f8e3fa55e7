/*
 * Melee agents return Decision.advance(1.2) in the attack phase and Decision.withdraw(5.0)
 * otherwise.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Kiting {
    public static Decision decide(TacticalContext c) {
        if (c.melee()) {
            return c.attackPhase() ? Decision.advance(1.2) : Decision.withdraw(5.0);
        }
        // Non-melee agents take the smaller of 85% of range and preferredRange + 2.0, so range 10
        // and preferredRange 6 give 8.0; 1.35 applies only while closer than preferredRange.
        double backoff = Math.min(c.range() * 0.85, c.preferredRange() + 2.0);
        return new Decision(backoff, c.side() * 2.0, c.distance() < c.preferredRange() ? 1.35 : 1.0, false, true);
    }
}
