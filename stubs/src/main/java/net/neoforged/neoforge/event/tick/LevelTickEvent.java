// Stand-in for NeoForge's LevelTickEvent (net.neoforged.neoforge.event.tick), written from the mod's callers.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Only Pre here; NeoForge also has Post.
     */
    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }
}
