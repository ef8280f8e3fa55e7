// Stand-in for Minecraft 1.21's Goal (net.minecraft.world.entity.ai.goal), written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * The real Goal also has requiresUpdateEveryTick and tick-delay helpers; this one does not.
 */
public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();
    public boolean canContinueToUse() { return canUse(); }
    public boolean isInterruptable() { return true; }
    public void start() {}
    public void stop() {}
    public void tick() {}

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }
}
