package top.zenvania.pathfinding;

import net.minecraft.world.phys.AABB;

import top.zenvania.pathfinding.TerrainSnapshot.Point;

/**
 * Describes an acceptable combat destination relative to a threat.
 *
 * <p>When {@code exactThreat} is present, candidates use the exact threat point, eye heights and
 * range. Otherwise the grid {@code threat} is used.
 */
public record CombatTactics(
    GridPos threat, boolean retreat, double minimumRange, double maximumRange, boolean requiresSight,
    Point exactThreat, Point exactThreatEye, double eyeHeight, double targetEyeHeight, double noSightRange
) {
    /** Melee, retreat and grid-only policy. */
    public CombatTactics(GridPos threat, boolean retreat, double minimumRange, double maximumRange) {
        // Grid-only policy. Sight is required, and a noSightRange of 0 means sight is never
        // waived.
        this(threat, retreat, minimumRange, maximumRange, true, null, null, 0.0, 0.0, 0.0);
    }

    /** Ranged policy without a separate threat eye point or no-sight range. */
    public CombatTactics(
        GridPos threat, boolean retreat, double minimumRange, double maximumRange,
        boolean requiresSight, Point exactThreat, double eyeHeight, double targetEyeHeight
    ) {
        this(threat, retreat, minimumRange, maximumRange, requiresSight, exactThreat, null, eyeHeight, targetEyeHeight, 0.0);
    }

    /** Ranged policy without a separate threat eye point. */
    public CombatTactics(
        GridPos threat, boolean retreat, double minimumRange, double maximumRange,
        boolean requiresSight, Point exactThreat, double eyeHeight, double targetEyeHeight, double noSightRange
    ) {
        this(threat, retreat, minimumRange, maximumRange, requiresSight, exactThreat, null, eyeHeight, targetEyeHeight, noSightRange);
    }

    /** Euclidean gap between two boxes; 0 when they touch or overlap. */
    public static double distance(AABB a, AABB b) {
        double x = Math.max(0.0D, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double y = Math.max(0.0D, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double z = Math.max(0.0D, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Retreat policies and a zero maximum range are never ranged, so every accepts check fails for
     * them.
     */
    public boolean ranged() {
        return !retreat && maximumRange > 0.0;
    }

    public boolean accepts(TerrainSnapshot terrain, GridPos position) {
        return accepts(terrain, position, false);
    }

    public boolean accepts(TerrainSnapshot terrain, GridPos position, boolean attached) {
        if (exactThreat != null) {
            Point candidate = terrain.point(position, attached);
            double distance = candidate.distance(exactThreat);
            // Sight is waived only within noSightRange. If exactThreatEye is absent, the target
            // eye is exactThreat raised by targetEyeHeight.
            return ranged() && distance >= minimumRange && distance <= maximumRange
                && (!requiresSight || distance < noSightRange
                || terrain.lineOfSight(terrain.eyePoint(position, attached, eyeHeight),
                    exactThreatEye != null ? exactThreatEye
                        : new Point(exactThreat.x(), exactThreat.y() + targetEyeHeight, exactThreat.z())));
        }
        // Grid fallback checks sight between grid positions and has no noSightRange exemption.
        double distance = Math.sqrt(position.distanceSquared(threat));
        return ranged() && distance >= minimumRange && distance <= maximumRange
            && (!requiresSight || terrain.lineOfSight(position, threat));
    }

    /** Range check on an already computed distance. */
    public boolean acceptsDistance(double distance) {
        return ranged() && distance >= minimumRange && distance <= maximumRange;
    }

    /** Range check on an already computed distance with caller-supplied sight. */
    public boolean acceptsDistance(double distance, boolean hasSight) {
        // noSightRange waives the caller's sight flag exactly as in accepts.
        return acceptsDistance(distance)
            && (!requiresSight || distance < noSightRange || hasSight);
    }

    /**
     * Only retreats pay this cost. It grows linearly inside 8 blocks: at distance 3 it is (8 - 3)
     * * 0.6 = 3.0, and at 8 or more it is 0.
     */
    public double proximityCost(GridPos position) {
        if (!retreat) {
            return 0.0D;
        }
        double distance = Math.sqrt(position.distanceSquared(threat));
        return Math.max(0.0D, 8.0D - distance) * 0.6D;
    }

    /**
     * Distance outside the accepted band, and zero inside it. With min 4 and max 10, distance 2
     * gives 2 and distance 13 gives 3.
     */
    public double heuristic(GridPos position) {
        double distance = Math.sqrt(position.distanceSquared(threat));
        return Math.max(0.0D, Math.max(minimumRange - distance, distance - maximumRange));
    }
}
