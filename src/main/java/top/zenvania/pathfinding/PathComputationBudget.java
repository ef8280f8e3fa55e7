/*
 * Shared static rate limit on path work, tracked per server tick, or per level game time when the
 * level has no server. It allows at most maxEnhancedSearchesPerTick searches and 8192 sampled
 * snapshot blocks per tick. Both acquire methods are synchronized and zero the counters when the
 * tick or owner changes.
 */
package top.zenvania.pathfinding;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import top.zenvania.NpcPathfindingConfig;

final class PathComputationBudget {
    private static Object tickOwner;
    private static long currentTick = Long.MIN_VALUE;
    private static int used;
    private static int sampledBlocks;

    private PathComputationBudget() {
    }

    static synchronized boolean tryAcquire(Level level) {
        MinecraftServer server = level.getServer();
        Object owner = server == null ? level : server;
        long tick = server == null ? level.getGameTime() : server.getTickCount();
        // Counters are reset whenever a new tick (or a different server/level) is seen.
        if (tickOwner != owner || currentTick != tick) {
            tickOwner = owner;
            currentTick = tick;
            used = 0;
            sampledBlocks = 0;
        }
        if (used >= NpcPathfindingConfig.maxEnhancedSearchesPerTick) return false;
        used++;
        return true;
    }

    static synchronized int acquireSnapshotBlocks(Level level) {
        MinecraftServer server = level.getServer();
        Object owner = server == null ? level : server;
        long tick = server == null ? level.getGameTime() : server.getTickCount();
        if (tickOwner != owner || currentTick != tick) {
            tickOwner = owner;
            currentTick = tick;
            used = 0;
            sampledBlocks = 0;
        }
        // Each grant is at most 4096 and the service's allowance, and shrinks to whatever remains
        // of 8192. Example: with 6000 already sampled, the grant is at most 2192; once the budget
        // is exhausted, 0 is granted.
        int count = Math.min(Math.min(4096, AsyncPathService.snapshotBlockAllowance()),
                Math.max(0, 8192 - sampledBlocks));
        sampledBlocks += count;
        return count;
    }

    static synchronized void reset() {
        tickOwner = null;
        currentTick = Long.MIN_VALUE;
        used = 0;
        sampledBlocks = 0;
    }
}
