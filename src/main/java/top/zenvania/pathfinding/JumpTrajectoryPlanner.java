package top.zenvania.pathfinding;

/** Gravity envelope for planned jumps. */
final class JumpTrajectoryPlanner {
    static final double MAX_JUMP_VELOCITY = 0.5D;
    static final double MAX_PARKOUR_SPEED = 0.54D;

    private static final double GRAVITY = 0.08D;
    private static final double VERTICAL_DRAG = 0.98D;
    private static final int MAX_FLIGHT_TICKS = 32;

    private JumpTrajectoryPlanner() {}

    /**
     * Launch velocity from the jump tendency and the height to climb, raised when needed so the
     * arc clears the rise and capped at {@link #MAX_JUMP_VELOCITY}.
     */
    static double parkourVelocity(int tendency, int rise) {
        // With tendency 50 and rise 1, this is 0.37 + 0.065 + 0.055 = 0.49 before the apex check.
        // Drops of 2 or more subtract 0.04, with a floor of 0.38.
        double speed = 0.37D + 0.13D * tendency / 100.0D + Math.max(0, rise) * 0.055D;
        if (rise <= -2) {
            speed = Math.max(0.38D, speed - 0.04D);
        }
        return ensureReachableVerticalSpeed(speed, Math.max(0, rise));
    }

    /** Number of vertical steps until the landing surface can be reached again, including the crest. */
    static int estimateFlightTicks(double startY, double initialVelocityY, double landingY) {
        // Landing counts only after the body has been at least 0.02 above the landing height, or
        // started there, and is falling. An unreachable landing returns 32.
        double y = startY;
        double velocityY = initialVelocityY;
        boolean reachedLandingHeight = startY >= landingY - 0.02D;
        for (int tick = 1; tick <= MAX_FLIGHT_TICKS; tick++) {
            y += velocityY;
            if (y >= landingY + 0.02D) {
                reachedLandingHeight = true;
            }
            if (reachedLandingHeight && velocityY <= 0.0D && y <= landingY) {
                return tick;
            }
            // Gravity is applied before drag each tick.
            velocityY = (velocityY - GRAVITY) * VERTICAL_DRAG;
        }
        return MAX_FLIGHT_TICKS;
    }

    /** Steady horizontal speed from the geometry that remains, not the requested leap length. */
    static double horizontalSpeed(double remainingDistance, int remainingTicks, double maxSpeed) {
        if (remainingDistance <= 0.0D || maxSpeed <= 0.0D) {
            return 0.0D;
        }
        // At least one tick, so there is no division by zero. A distance of 2.0 over 5 ticks gives
        // 0.4, capped by maxSpeed.
        int ticks = Math.max(1, remainingTicks);
        return Math.min(maxSpeed, remainingDistance / ticks);
    }

    /** Raises the launch only far enough for the apex to clear the rise. */
    static double ensureReachableVerticalSpeed(double requestedSpeed, int rise) {
        if (rise <= 0) {
            return Math.min(MAX_JUMP_VELOCITY, requestedSpeed);
        }
        // For a rise, the launch has a floor of 0.35 and steps by 0.01. The 0.5 cap wins even when
        // the apex still falls short of rise + 0.12.
        double speed = Math.min(MAX_JUMP_VELOCITY, Math.max(0.35D, requestedSpeed));
        double requiredApex = rise + 0.12D;
        while (speed < MAX_JUMP_VELOCITY && apexHeight(speed) < requiredApex) {
            speed += 0.01D;
        }
        return Math.min(MAX_JUMP_VELOCITY, speed);
    }

    /**
     * Sums the per-tick rise while upward velocity remains, up to 32 ticks.
     */
    static double apexHeight(double initialVelocityY) {
        double y = 0.0D;
        double velocityY = initialVelocityY;
        for (int tick = 0; tick < MAX_FLIGHT_TICKS && velocityY > 0.0D; tick++) {
            y += velocityY;
            velocityY = (velocityY - GRAVITY) * VERTICAL_DRAG;
        }
        return y;
    }
}
