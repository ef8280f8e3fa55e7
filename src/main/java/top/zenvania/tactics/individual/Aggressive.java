/*
 * Builds one Decision with fixed trailing values; only a RANGED role gets a nonzero first value,
 * half of preferredRange capped at 3.0, so preferredRange 8 gives 3.0 and 4 gives 2.0.
 */
package top.zenvania.tactics.individual;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;
import top.zenvania.tactics.WeaponRole;

public final class Aggressive {
    public static Decision decide(TacticalContext c) {
        double advance = c.role() == WeaponRole.RANGED ? Math.min(3.0, c.preferredRange() * 0.50) : 0.0;
        return new Decision(advance, 0, 1.35, false, true);
    }
}
