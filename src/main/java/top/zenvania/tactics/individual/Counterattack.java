/*
 * When recently hurt or closer than 3.0, returns a preferredRange Decision whose lateral sign is
 * opposite to side(). Otherwise the first value is distance capped at preferredRange + 2.0
 * (distance 10, preferredRange 5 gives 7.0), with 0.8 and a false last flag.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class Counterattack {
    public static Decision decide(TacticalContext c) {
        if (c.recentHurt() || c.distance() < 3.0) {
            return new Decision(c.preferredRange(), -c.side() * c.attackLateral(2.0), 1.3, false, true);
        }
        return new Decision(Math.min(c.distance(), c.preferredRange() + 2.0), 0, 0.8, false, false);
    }
}
