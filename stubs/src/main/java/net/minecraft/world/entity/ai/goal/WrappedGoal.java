// Stand-in for Minecraft 1.21's WrappedGoal (net.minecraft.world.entity.ai.goal), written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }
    public boolean isRunning() { return running; }

    /** A running goal gives way to one of better (lower) priority when it is interruptable. */
    public boolean canBeReplacedBy(WrappedGoal other) { return goal.isInterruptable() && other.priority < priority; }

    void start() { if (!running) { running = true; goal.start(); } }
    void stop() { if (running) { running = false; goal.stop(); } }
}
