/*
 * Returns one Decision whose first value is 2.0 for RANGED roles and 0 otherwise, and whose third
 * value rises from 1.3 to 1.5 below 0.4 health.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;
import top.zenvania.tactics.WeaponRole;

public final class Berserker {
    public static Decision decide(TacticalContext c) {
        return new Decision(c.role() == WeaponRole.RANGED ? 2.0 : 0.0, 0, c.health() < 0.4 ? 1.5 : 1.3, false, true);
    }
}
