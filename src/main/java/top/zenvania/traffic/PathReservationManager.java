/*
 * Grants one agent at a time the right to pass through a narrow region of grid cells. register
 * merges overlapping cell sets under the lowest existing id, and observe records each agent's
 * position and footprint radius. request refreshes the caller's request, updates ownership, and
 * answers whether the caller may go, whom it waits on, and whether it is inside. Ownership lapses
 * on stale data, on leaving after entering, or on stalling, and stalling also forces a timed
 * yield. Apart from remove, only expire drops stale presences and idle regions.
 */
package top.zenvania.traffic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import top.zenvania.pathfinding.GridPos;

/**
 * Single-owner reservations for narrow regions. Occupancy comes from navigation
 * observations. When a region is free, an agent already inside it wins; otherwise the
 * waiting request with the highest priority, aged by waiting time, then the earliest,
 * is granted. Owners that stall are forced to yield for a while.
 */
public final class PathReservationManager {
    /**
     * A denied answer names the agent to wait on, which may be null. retreat echoes whether the
     * caller is inside, except for an owner blocked by an occupant.
     */
    public record Permission(boolean allowed, UUID waitingOn, boolean retreat) {
        public static final Permission FREE = new Permission(true, null, false);
    }
    private record Presence(double x, double y, double z, double radius, long touched) {}
    /**
     * joined is set once when the request is created and survives refreshes, so the waiting time
     * keeps aging the priority.
     */
    private static final class Request { long region, touched, joined; int priority; Request(long r, long t, int p) { region = r; touched = t; joined = t; priority = p; } }
    private static final class Region {
        final Set<GridPos> cells = new HashSet<>();
        UUID owner;
        long granted, progressed, touched;
        double ownerX, ownerZ;
        /**
         * entered latches once the owner has been inside, and leaving afterwards ends the
         * ownership.
         */
        boolean entered;
    }

    private final Map<Long, Region> regions = new LinkedHashMap<>();
    private final Map<GridPos, Long> index = new HashMap<>();
    private final Map<UUID, Request> requests = new HashMap<>();
    private final Map<UUID, Presence> presence = new HashMap<>();
    private final Map<UUID, Long> yielding = new HashMap<>();
    /**
     * Pre-incremented, so region ids start at 1 and regionAt can use 0 for no region.
     */
    private long sequence;

    public long register(Set<GridPos> cells, long time) {
        Set<Long> overlaps = new HashSet<>();
        for (GridPos pos : cells) if (index.containsKey(pos)) overlaps.add(index.get(pos));
        // Overlapping regions merge into the lowest existing id. Owner state moves over only if
        // the kept region has none, and pending requests are redirected to the kept id.
        long id = overlaps.stream().min(Long::compare).orElseGet(() -> ++sequence);
        Region region = regions.computeIfAbsent(id, u -> new Region());
        for (long oldId : overlaps) {
            if (oldId == id) continue;
            Region old = regions.remove(oldId);
            region.cells.addAll(old.cells);
            if (region.owner == null && old.owner != null) {
                region.owner = old.owner;
                region.granted = old.granted;
                region.progressed = old.progressed;
                region.ownerX = old.ownerX;
                region.ownerZ = old.ownerZ;
                region.entered = old.entered;
            }
            for (Request request : requests.values()) if (request.region == oldId) request.region = id;
        }
        region.cells.addAll(cells);
        region.touched = time;
        // Every cell, merged or new, is reindexed so it points at the kept id.
        for (GridPos pos : region.cells) index.put(pos, id);
        return id;
    }

    public long regionAt(GridPos pos) { return index.getOrDefault(pos, 0L); }

    public boolean occupies(long regionId, UUID owner) {
        Region r = regions.get(regionId); Presence p = presence.get(owner);
        return r != null && p != null && inside(r, p);
    }
    /** The owner and any agent already inside the region may traverse it. */
    public boolean mayTraverse(long regionId, UUID owner) {
        Region r = regions.get(regionId); return r != null && (owner.equals(r.owner) || occupies(regionId, owner));
    }

    public boolean waitingForProgress(UUID owner, long time) {
        Request r = requests.get(owner); Region g = r == null ? null : regions.get(r.region);
        // && binds before ||: true while an owned region progressed within 120, or within 120 of
        // this request's first join.
        return g != null && (g.owner != null && time - g.progressed < 120 || time - r.joined < 120);
    }
    public void observe(UUID owner, double x, double y, double z, double radius, long time) {
        presence.put(owner, new Presence(x, y, z, radius, time));
    }

    public Permission request(UUID owner, long regionId, int priority, long time) {
        Region region = regions.get(regionId); if (region == null) { cancel(owner); return Permission.FREE; }
        // Switching regions cancels the old request, which also releases any region this agent
        // owns.
        Request old = requests.get(owner); if (old != null && old.region != regionId) cancel(owner);
        Request request = requests.computeIfAbsent(owner, u -> new Request(regionId, time, priority));
        // maintainOwner runs first so that a stale or stalled owner is released before the
        // decision.
        request.touched = time; request.priority = priority; region.touched = time; maintainOwner(region, time);
        Presence self = presence.get(owner); boolean inside = self != null && inside(region, self);
        if (yielding.getOrDefault(owner, 0L) > time) return new Permission(false, region.owner, inside);
        if (region.owner == null) {
            // An agent already inside wins over queued requests, smallest UUID first; it is
            // granted only if it also holds a request, and otherwise the caller waits on it.
            UUID other = occupant(region, null);
            // Among fresh, non-yielding requests for this region, the score is priority plus one
            // point per 40 waited. Priority 2 joined at 0 and priority 3 joined at 60 both score 4
            // at time 100, so the earlier join wins.
            UUID winner = other != null ? other : requests.entrySet().stream()
                .filter(e -> e.getValue().region == regionId && time - e.getValue().touched <= 40
                    && yielding.getOrDefault(e.getKey(), 0L) <= time)
                .min(Comparator.<Map.Entry<UUID,Request>>comparingLong(e -> -(e.getValue().priority
                    + (time - e.getValue().joined) / 40L)).thenComparingLong(e -> e.getValue().joined)
                    .thenComparing(Map.Entry::getKey)).map(Map.Entry::getKey).orElse(null);
            if (winner != null && requests.containsKey(winner)) {
                region.owner = winner; region.progressed = time; region.granted = time; region.entered = false;
                Presence p = presence.get(winner); if (p != null) { region.ownerX = p.x; region.ownerZ = p.z; }
            } else if (other != null) return new Permission(false, other, inside);
        }
        if (!owner.equals(region.owner)) return new Permission(false, region.owner, inside);
        // Even the owner is held back while another agent is inside, and retreat is false then.
        UUID blocker = occupant(region, owner);
        return blocker == null ? Permission.FREE : new Permission(false, blocker, false);
    }

    private void maintainOwner(Region region, long time) {
        UUID owner = region.owner; if (owner == null) return;
        Presence p = presence.get(owner); Request request = requests.get(owner);
        // Ownership lapses when the owner's position or its request has not been refreshed for
        // over 40.
        if (p == null || time - p.touched > 40 || request == null || time - request.touched > 40) {
            region.owner = null; return;
        }
        boolean inside = inside(region, p);
        // Leaving after having entered ends the passage, so both the ownership and the request are
        // dropped.
        if (region.entered && !inside) { region.owner = null; requests.remove(owner); return; }
        region.entered |= inside;
        double dx = p.x - region.ownerX, dz = p.z - region.ownerZ;
        // Progress means moving at least 0.2 horizontally from the last anchor, which is 0.04
        // squared.
        if (dx * dx + dz * dz >= 0.04) { region.progressed = time; region.ownerX = p.x; region.ownerZ = p.z; }
        // Owners that do not enter soon after the grant, or stop progressing, must yield.
        if (region.entered || time - region.granted <= 80) {
            if (time - region.progressed <= 120) return;
        }
        // For example, an owner granted at 100 and still outside at 181 yields until 261, which
        // also cancels its request and ownership.
        this.yield(owner, time + 80);
    }

    /**
     * Returns the smallest UUID among agents whose footprint touches the region, ignoring exclude,
     * or null if there is none.
     */
    private UUID occupant(Region region, UUID exclude) {
        return presence.entrySet().stream()
            .filter(e -> !e.getKey().equals(exclude) && inside(region, e.getValue()))
            .map(Map.Entry::getKey).min(UUID::compareTo).orElse(null);
    }
    /**
     * Tests each cell under the square footprint of radius around x,z, within 0.1 vertically of y;
     * radius 0.3 at x 4.9 covers x cells 4 and 5.
     */
    private boolean inside(Region region, Presence p) {
        for (int x = (int)Math.floor(p.x - p.radius); x <= (int)Math.floor(p.x + p.radius); x++)
            for (int z = (int)Math.floor(p.z - p.radius); z <= (int)Math.floor(p.z + p.radius); z++)
                for (int y = (int)Math.floor(p.y - 0.1); y <= (int)Math.floor(p.y + 0.1); y++)
                    if (region.cells.contains(new GridPos(x, y, z))) return true;
        return false;
    }

    /**
     * Until that time, request refuses this agent and it is skipped when a winner is picked.
     */
    public void yield(UUID owner, long until) {
        cancel(owner); yielding.put(owner, until);
    }

    public void cancel(UUID owner) {
        requests.remove(owner);
        for (Region region : regions.values()) if (owner.equals(region.owner)) region.owner = null;
    }

    public void remove(UUID owner) { cancel(owner); presence.remove(owner); yielding.remove(owner); }

    public void expire(long time) {
        presence.entrySet().removeIf(e -> time - e.getValue().touched > 40);
        requests.entrySet().removeIf(e -> time - e.getValue().touched > 40);
        yielding.values().removeIf(until -> until <= time);
        for (Region region : regions.values()) maintainOwner(region, time);
        // Regions are dropped only when unowned, untouched for over 200 and without pending
        // requests, and index entries pointing to them go too.
        regions.entrySet().removeIf(e -> e.getValue().owner == null && time - e.getValue().touched > 200
            && requests.values().stream().noneMatch(r -> r.region == e.getKey()));
        index.entrySet().removeIf(e -> !regions.containsKey(e.getValue()));
    }
}
