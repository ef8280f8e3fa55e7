/*
 * Returns a preferredRange Decision with a side-signed attackLateral(2.0) only when closer than
 * 4.0 or recently hurt; otherwise returns Decision.cover(false).
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Ambush {
    public static Decision decide(TacticalContext c) {
        return c.distance() < 4.0 || c.recentHurt()
                ? new Decision(c.preferredRange(), c.side() * c.attackLateral(2.0), 1.35, false, true)
                : Decision.cover(false);
    }
}
