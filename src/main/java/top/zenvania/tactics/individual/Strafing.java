/*
 * Always returns a preferredRange Decision with a side-signed attackLateral(4.0) and a third value
 * of 1.15.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Strafing {
    public static Decision decide(TacticalContext c) {
        return new Decision(c.preferredRange(), c.side() * c.attackLateral(4.0), 1.15, false, true);
    }
}
