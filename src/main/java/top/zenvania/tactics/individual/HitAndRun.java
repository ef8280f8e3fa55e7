/*
 * In the attack phase returns a plain preferredRange Decision. Otherwise it adds 7.0 to
 * preferredRange, uses a fixed side-signed lateral of 3.0 and 1.4, and makes the last flag false
 * for melee.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class HitAndRun {
    public static Decision decide(TacticalContext c) {
        return c.attackPhase()
            ? new Decision(c.preferredRange(), 0, 1.35, false, true)
            : new Decision(c.preferredRange() + 7.0, c.side() * 3.0, 1.4, false, !c.melee());
    }
}
