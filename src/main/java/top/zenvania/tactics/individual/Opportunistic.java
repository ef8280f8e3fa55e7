/*
 * Returns a preferredRange Decision with a side-signed attackLateral(3.0) when enemy health is
 * below 0.4 or enemyFocused() is false; otherwise returns Decision.cover(false).
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Opportunistic {
    public static Decision decide(TacticalContext c) {
        return c.enemyHealth() < 0.4 || !c.enemyFocused()
            ? new Decision(c.preferredRange(), c.side() * c.attackLateral(3.0), 1.3, false, true)
            : Decision.cover(false);
    }
}
