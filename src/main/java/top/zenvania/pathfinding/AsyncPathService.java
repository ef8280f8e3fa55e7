/*
 * Runs route searches off the calling thread on a small, lazily created pool and limits how many
 * terrain snapshots are in flight at once. Callers pair beginSnapshot with endSnapshot and size
 * each snapshot with snapshotBlockAllowance. They then hand the snapshot to submit, which wraps a
 * fresh planner in a task and returns its Future, or null when the queue is full. cancel
 * interrupts a task and drops it from the queue, and server stopping shuts the pool down and
 * clears the counter. All state is static, and every method synchronizes on the class.
 */
package top.zenvania.pathfinding;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class AsyncPathService {
    private static ThreadPoolExecutor executor;
    /**
     * Number of snapshots begun and not yet ended.
     */
    private static int snapshots;

    private AsyncPathService() {}

    static synchronized boolean beginSnapshot() {
        // At 16 outstanding snapshots the caller is refused, and since nothing was counted it
        // should not call endSnapshot.
        if (snapshots >= 16) {
            return false;
        }
        snapshots++;
        return true;
    }

    static synchronized int snapshotBlockAllowance() {
        // Splits 8192 blocks among the active snapshots, with a floor of 256 and zero treated as
        // one; for example, 4 active snapshots get 2048 each.
        return Math.max(256, 8192 / Math.max(1, snapshots));
    }

    static synchronized void endSnapshot() {
        // Clamped at zero so an unmatched end never drives the count negative.
        snapshots = Math.max(0, snapshots - 1);
    }

    static synchronized Future<PlannedRoute> submit(
        TerrainSnapshot terrain,
        RoutePlanner.Settings settings,
        GridPos start,
        GridPos target,
        int accuracy,
        Set<PlannedRoute.Edge> failures,
        CombatTactics tactics,
        int tieSeed
    ) {
        if (executor == null) {
            // Two daemon threads with 32 queue slots; idle threads die after 30 seconds because of
            // allowCoreThreadTimeOut below.
            executor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                runnable -> {
                    Thread thread = new Thread(runnable, "npc-pathfinding");
                    thread.setDaemon(true);
                    return thread;
                });
            executor.allowCoreThreadTimeOut(true);
        }
        // Each request gets its own planner over its own terrain snapshot and failure set.
        RoutePlanner planner = new RoutePlanner(terrain, settings, failures, tactics, tieSeed);
        try {
            return executor.submit(() -> planner.search(start, target, accuracy));
        } catch (RejectedExecutionException full) {
            // Queue is full: report no task instead of blocking the caller.
            return null;
        }
    }

    static synchronized void cancel(Future<PlannedRoute> task) {
        if (task == null) {
            return;
        }
        task.cancel(true);
        if (executor != null) {
            // purge frees the queue slots held by cancelled tasks.
            executor.purge();
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopping(ServerStoppingEvent event) {
        if (executor != null) {
            executor.shutdownNow();
            // Clearing the field lets the next submit build a new pool.
            executor = null;
        }
        snapshots = 0;
        PathComputationBudget.reset();
    }
}
