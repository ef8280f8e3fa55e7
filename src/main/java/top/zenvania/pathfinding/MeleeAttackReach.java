/*
 * Computes squared melee reach in float arithmetic. The maximum is the larger of the configured
 * range squared and twice the attacker width squared, each plus the target width; the no-sight
 * reach is that width term alone. Example: range 2, width 0.6 and target width 0.6 give 4.6
 * against 2.04, so 4.6.
 */
package top.zenvania.pathfinding;

public final class MeleeAttackReach {
    private MeleeAttackReach() {
    }

    public static double maximumDistanceSquared(int configuredRange, double attackerWidth, double targetWidth) {
        float width = (float) attackerWidth;
        float target = (float) targetWidth;
        float configured = configuredRange * configuredRange + target;
        float modelMinimum = (width * 2.0F) * (width * 2.0F) + target;
        return Math.max(configured, modelMinimum);
    }

    public static double noSightDistanceSquared(double attackerWidth, double targetWidth) {
        float width = (float) attackerWidth;
        return (width * 2.0F) * (width * 2.0F) + (float) targetWidth;
    }

    /**
     * Distance is measured to the target's bottom y rather than its centre.
     */
    public static double distanceSquared(double x, double y, double z, double targetX, double targetMinY,
                                          double targetZ) {
        double dx = x - targetX;
        double dy = y - targetMinY;
        double dz = z - targetZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
