/*
 * Splits the squad by slot: slots below a third of the member count (at least one) hold at
 * preferred range with no lateral offset, while the rest swing wide until within five blocks.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Flanking {
    public static Decision decide(TacticalContext c) {
        if (c.slot() < Math.max(1, c.members() / 3)) {
            return new Decision(c.preferredRange(), 0.0, 1.0, false, true);
        }
        if (c.distance() <= 5.0) {
            return new Decision(c.preferredRange(), c.side() * c.attackLateral(2.0), 1.30, false, true);
        }
        // Lateral grows with the slot and is capped at 10; for example, slot 3 gives 7.
        return new Decision(-2.0, Math.min(10, 4 + c.slot()), 1.20, false, true);
    }
}
