/*
 * Falls back to at least 10 blocks or preferred range plus 5, spreading sideways by slot (slot 3
 * gives 2); the last flag follows visibility.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Retreat {
    public static Decision decide(TacticalContext c) {
        double retreat = Math.max(10.0, c.preferredRange() + 5.0);
        return new Decision(retreat, c.side() * (c.slot() / 2 + 1), 1.30, false, c.visible());
    }
}
