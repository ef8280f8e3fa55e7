/*
 * Returns Decision.withdraw(12.0) below 0.35 health, or below 0.55 when recently hurt; otherwise
 * returns a preferredRange Decision with no lateral and 1.1.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class OpportunisticRetreat {
    public static Decision decide(TacticalContext c) {
        return c.health() < 0.35 || (c.recentHurt() && c.health() < 0.55)
            ? Decision.withdraw(12.0)
            : new Decision(c.preferredRange(), 0, 1.1, false, true);
    }
}
