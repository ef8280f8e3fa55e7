/*
 * Melee units with health above 0.65 that are under 3 blocks from the target advance at 1.1; all
 * others take cover.
 */
package top.zenvania.tactics.group;

import top.zenvania.tactics.Decision;
import top.zenvania.tactics.TacticalContext;

public final class TakeCover {
    public static Decision decide(TacticalContext c) { return !c.role().ranged() && c.health() > 0.65 && c.distance() < 3 ? Decision.advance(1.1) : Decision.cover(false); }
}
