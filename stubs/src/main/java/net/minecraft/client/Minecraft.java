// Stand-in for Minecraft 1.21's Minecraft client (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public volatile Screen screen;
    public final Font font = new Font();
    /** Gui-scaled window size given to screens. */
    public int guiWidth = 480, guiHeight = 320;
    private final DeltaTracker timer = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * Setting null only clears the screen here, whereas the game's setScreen opens its title
     * screen when given null outside a world.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }

    public DeltaTracker getTimer() { return timer; }
}
