// Stand-in for Minecraft 1.21's GoalSelector (net.minecraft.world.entity.ai.goal), written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    /**
     * Minecraft's GoalSelector also keeps a set of disabled flags, stopping and refusing goals
     * that use them; this stub has none.
     */
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (!filter.test(wrapped.getGoal())) continue;
            wrapped.stop();
            availableGoals.remove(wrapped);
        }
        lockedFlags.values().removeIf(w -> !availableGoals.contains(w));
    }

    /**
     * Stops goals that cannot continue, starts usable goals whose flags are free or held by a
     * replaceable goal (stopping that one), then ticks every running goal.
     */
    public void tick() {
        for (WrappedGoal w : List.copyOf(availableGoals))
            if (w.isRunning() && !w.getGoal().canContinueToUse()) w.stop();
        lockedFlags.values().removeIf(w -> !w.isRunning());
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() || !availableGoals.contains(w) || !flagsFreeFor(w) || !w.getGoal().canUse()) continue;
            for (Goal.Flag flag : w.getGoal().getFlags()) {
                WrappedGoal holder = lockedFlags.put(flag, w);
                if (holder != null && holder != w) holder.stop();
            }
            w.start();
        }
        for (WrappedGoal w : List.copyOf(availableGoals))
            if (w.isRunning()) w.getGoal().tick();
    }

    private boolean flagsFreeFor(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getGoal().getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }
}
