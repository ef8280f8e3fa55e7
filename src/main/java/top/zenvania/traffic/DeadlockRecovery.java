package top.zenvania.traffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import top.zenvania.NpcPathfindingConfig;

/**
 * Pure progress tracker for deadlock recovery decisions. It monitors distance
 * traveled per agent, resolves wait-for cycles by priority (then UUID), and
 * escalates a stuck agent from one local retry to a full route attempt at most
 * every 200 ticks. The chosen cycle victim is forced to yield for a while.
 */
public final class DeadlockRecovery {
    public enum Action { NONE, LOCAL, BACKOFF, FULL_PATH }
    private static final class Track {
        /**
         * Fields start at zero, so nextCheck and fullAfter begin already due.
         */
        double x, z, goodDistance; long progressed, nextCheck, fullAfter, touched, forcedUntil; int failures, priority;
        UUID blocker;
        boolean initialized;
    }
    private final Map<UUID, Track> tracks = new HashMap<>();

    public Action update(UUID id, double x, double z, boolean following, boolean partial, UUID blocker, int priority, long time) {
        Track t = tracks.computeIfAbsent(id, u -> new Track());
        t.touched = time; t.blocker = blocker; t.priority = priority;
        // Distance from the last anchor; anything under 0.2 counts as standing still.
        double d = Math.hypot(x - t.x, z - t.z);
        if (!t.initialized || !following || d >= 0.2) {
            // On the first sample d is measured from the origin, so it must not count as progress.
            boolean previous = t.initialized;
            t.initialized = true;
            t.x = x;
            t.z = z;
            t.progressed = time;
            if (previous && d >= 0.2) t.goodDistance += d;
            // Failures reset only after 1.5 of accumulated real movement, or whenever the agent
            // stops following.
            if (!following || t.goodDistance >= 1.5) {
                t.failures = 0;
                t.goodDistance = 0;
            }
        }
        // Checks at most every 40 ticks, and only after stuckTicks (config) without progress.
        if (!following || time < t.nextCheck || time - t.progressed < NpcPathfindingConfig.stuckTicks) return Action.NONE;
        t.nextCheck = time + 40L;
        UUID victim = cycleVictim(id, time);
        // Every cycle member marks the same victim to yield for 80 ticks; only the victim goes on
        // to escalate.
        if (victim != null) { tracks.get(victim).forcedUntil = time + 80; if (!victim.equals(id)) return Action.NONE; }
        // A partial path gets no escalation unless this agent is currently forced to yield.
        if (partial && t.forcedUntil <= time) return Action.NONE;
        t.failures++;
        if (t.failures == 1) return Action.LOCAL;
        // A full path is requested from the fourth failure on, at most every 200 ticks. Resetting
        // to 2 leaves one BACKOFF before the next try.
        if (t.failures >= 4 && time >= t.fullAfter) { t.fullAfter = time + 200L; t.failures = 2; return Action.FULL_PATH; }
        return Action.BACKOFF;
    }

    /** Returns a deterministic lowest-priority participant if the fresh wait-for graph contains a cycle. */
    public UUID cycleVictim(UUID start, long time) {
        List<UUID> path = new ArrayList<>();
        UUID u = start;
        // The cap of 64 bounds the walk when blocker links never close into a cycle.
        while (u != null && path.size() < 64) {
            int i = path.indexOf(u);
            // Lowest priority loses, and ties go to the larger UUID, so every member picks the
            // same victim.
            if (i >= 0) return path.subList(i, path.size()).stream().min((a, b) -> {
                Track ta = tracks.get(a), tb = tracks.get(b);
                int c = Integer.compare(ta.priority, tb.priority);
                return c != 0 ? c : b.compareTo(a);
            }).orElse(null);
            Track t = tracks.get(u);
            // An agent not updated within 40 ticks breaks the chain, so stale links never form a
            // cycle.
            if (t == null || time - t.touched > 40) return null;
            path.add(u);
            u = t.blocker;
        }
        return null;
    }

    public boolean yielding(UUID id, long time) { Track t = tracks.get(id); return t != null && t.forcedUntil > time; }
    public void remove(UUID id) { tracks.remove(id); }
    /**
     * Drops tracks untouched for more than 100 ticks.
     */
    public void expire(long time) { tracks.values().removeIf(t -> time - t.touched > 100); }
}
