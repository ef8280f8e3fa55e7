// Stand-in for Minecraft 1.21's MinecraftServer (net.minecraft.server), written from the mod's callers.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A server with its own thread. {@link #start()} ticks it 20 times a second; otherwise the thread waits and
 * {@link #runTicks(int)} ticks it on demand. The world folder keeps the levels' entities and saved data.
 */
public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private volatile Thread thread;
    private volatile boolean running, realtime;
    private volatile int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public Path getWorldPath() { return worldDir; }
    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    /** Starts ticking 20 times a second. */
    public synchronized void start() {
        realtime = true;
        launch();
    }

    /** Fast-forward: a tick run by runTicks lasts at least this long, a fifth of a real one, so worker threads keep up. */
    public static long fastTickNanos = TICK_NANOS / 5;

    /** Runs n ticks on the server thread, fast-forwarded, and waits for them. */
    public void runTicks(int n) {
        call(() -> {
            for (int i = 0; i < n; i++) {
                long end = System.nanoTime() + fastTickNanos;
                tickServer();
                for (long left; (left = end - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
            }
            return null;
        });
    }

    /** Queues a task for the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the supplier on the server thread now (between ticks) and returns its result. */
    public <T> T call(Supplier<T> supplier) {
        if (isSameThread()) return supplier.get();
        launch();
        CompletableFuture<T> result = new CompletableFuture<>();
        jobs.add(() -> {
            try { result.complete(supplier.get()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        try {
            return result.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }

    /** Posts ServerStoppingEvent and LevelEvent.Unload for each level, saves the world and ends the thread. */
    public void stop() {
        if (thread != null && !running) return;
        call(() -> {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            for (ServerLevel level : levels.values()) level.save();
            running = false;
            return null;
        });
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** One tick: the queued tasks, each level, then ServerTickEvent.Post. */
    protected void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    private synchronized void launch() {
        if (thread != null) return;
        running = true;
        jobs.add(() -> levels.values().forEach(ServerLevel::load));
        thread = new Thread(this::run, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            try {
                if (!realtime) next = System.nanoTime() + TICK_NANOS;
                long wait = next - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
                if (job != null) job.run();
                else if (realtime && System.nanoTime() - next >= 0) {
                    tickServer();
                    next += TICK_NANOS;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
