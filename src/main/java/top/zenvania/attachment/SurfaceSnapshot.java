/*
 * Answers placement questions for a body of fixed width, height and depth against an immutable
 * copy of terrain cells. point() picks a start on a cell face for a support direction and fits it
 * with valid(). valid() needs both contact(), where a thin pad just beyond the feet touches a face
 * flagged for that direction, and clear(), where the body box hits no stored box. line() samples
 * valid() along a segment, and turn() uses line() to test corner paths between two perpendicular
 * support directions.
 */
package top.zenvania.attachment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.AABB;

import top.zenvania.pathfinding.GridPos;
import top.zenvania.pathfinding.TerrainSnapshot;

/** Terrain cells copied at construction, with cached surface points per cell and support direction. */
public final class SurfaceSnapshot {
    /**
     * faces is a bit mask indexed by SupportDirection ordinal; contact() only counts a cell as
     * support for a direction when its bit is set. The box list is copied so a Cell cannot change
     * after construction.
     */
    public record Cell(List<AABB> boxes, int faces) {
        public Cell { boxes = List.copyOf(boxes); }
    }
    /**
     * Cache key for point(): the same cell yields a different surface point for each support
     * direction.
     */
    private record Key(GridPos cell, SupportDirection up) {}

    private final Map<GridPos, Cell> cells;
    private final Map<Key, TerrainSnapshot.Point> points = new ConcurrentHashMap<>();
    public final double width, height, depth; public final SupportDirection startUp;
    public SurfaceSnapshot(Map<GridPos, Cell> cells, double width, double height, double depth, SupportDirection startUp) {
        this.cells = Map.copyOf(cells); this.width = width; this.height = height; this.depth = depth; this.startUp = startUp;
    }

    /**
     * Returns the fitted foot point for a cell and direction, computing it once per key. For UP it
     * starts from the terrain's own point lifted 0.001; otherwise it starts at the cell centre
     * pushed 0.499 against up, e.g. a direction with x = 1 gives x = cell.x + 0.001. If the fit
     * returns null, ConcurrentHashMap stores nothing and the next call tries again.
     */
    public TerrainSnapshot.Point point(TerrainSnapshot terrain, GridPos cell, SupportDirection up) {
        return points.computeIfAbsent(new Key(cell, up), key -> {
            TerrainSnapshot.Point base = up == SupportDirection.UP ? terrain.point(cell) : new TerrainSnapshot.Point(
                cell.x() + 0.5 - up.x * 0.499, cell.y() + 0.5 - up.y * 0.499, cell.z() + 0.5 - up.z * 0.499
            );
            if (up == SupportDirection.UP) base = new TerrainSnapshot.Point(base.x(), base.y() + 0.001, base.z());
            return SupportGeometry.fitSurfacePoint(base, up, width, depth, point -> valid(point, up));
        });
    }

    public AABB box(TerrainSnapshot.Point foot, SupportDirection up) { return SupportGeometry.box(foot, up, width, height, depth); }

    public boolean clear(AABB body) {
        // Shrinking by 0.00001 keeps boxes that only touch the body's faces from counting as
        // overlaps.
        AABB b = body.deflate(0.00001);
        // The scan starts one layer below the body so boxes stored in the cell underneath are also
        // tested.
        for (int y = (int) Math.floor(b.minY) - 1; y <= (int) Math.floor(b.maxY); y++)
        	for (int x = (int) Math.floor(b.minX); x <= (int) Math.floor(b.maxX); x++)
        		for (int z = (int) Math.floor(b.minZ); z <= (int) Math.floor(b.maxZ); z++) {
                    Cell cell = cells.get(new GridPos(x, y, z));
                    // A cell missing from the snapshot counts as blocked, so a body reaching
                    // outside the copied area is never clear.
                    if (cell == null) return false;
                    for (AABB shape : cell.boxes) if (shape.intersects(b)) return false;
                }
        return true;
    }

    public boolean contact(TerrainSnapshot.Point foot, SupportDirection up) {
        // The pad is 85% of the footprint, 0.05 thick and shifted 0.045 against up, so it reaches
        // just past the feet into whatever they rest on.
        AABB pad = SupportGeometry.box(new TerrainSnapshot.Point(
            foot.x() - up.x * 0.045, foot.y() - up.y * 0.045, foot.z() - up.z * 0.045
        ), up, width * 0.85, 0.05, depth * 0.85);
        for (int y = (int) Math.floor(pad.minY); y <= (int) Math.floor(pad.maxY); y++)
        	for (int x = (int) Math.floor(pad.minX); x <= (int) Math.floor(pad.maxX); x++)
        		for (int z = (int) Math.floor(pad.minZ); z <= (int) Math.floor(pad.maxZ); z++) {
                    Cell cell = cells.get(new GridPos(x, y, z));
                    // Unlike clear(), missing cells are skipped here, and only cells whose face
                    // bit for up is set can give contact.
                    if (cell == null || (cell.faces & (1 << up.ordinal())) == 0) continue;
                    for (AABB shape : cell.boxes) if (shape.intersects(pad)) return true;
                }
        return false;
    }

    public boolean valid(TerrainSnapshot.Point foot, SupportDirection up) { return contact(foot, up) && clear(box(foot, up)); }

    public boolean line(TerrainSnapshot.Point a, TerrainSnapshot.Point b, SupportDirection up) {
        // About ten samples per block, never fewer than one; both ends are checked, so a segment
        // 0.25 long gives 3 steps and 4 checks at t = 0, 1/3, 2/3 and 1.
        int samples = Math.max(1, (int) Math.ceil(a.distance(b) * 10));
        for (int i = 0; i <= samples; i++) {
            if (!valid(lerp(a, b, i / (double) samples), up)) return false;
        }
        return true;
    }

    public static TerrainSnapshot.Point lerp(TerrainSnapshot.Point a, TerrainSnapshot.Point b, double t) {
        return new TerrainSnapshot.Point(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t);
    }

    public TerrainSnapshot.Point[] turn(TerrainSnapshot.Point a, SupportDirection from, TerrainSnapshot.Point b, SupportDirection to) {
        // Only perpendicular directions can turn; parallel or opposite ones return null.
        if (from.dot(to) != 0) return null;
        double h = height / 2;
        // correction is how far b lies from a along to, plus half the height. With h = 1, a =
        // (0,0,0), b = (3,2,0) and to = (1,0,0) it is 4, so entry = (4,0,0).
        double correction = (b.x() - a.x()) * to.x + (b.y() - a.y()) * to.y + (b.z() - a.z()) * to.z + h;
        TerrainSnapshot.Point entry = new TerrainSnapshot.Point(a.x() + to.x * correction, a.y() + to.y * correction, a.z() + to.z * correction);
        TerrainSnapshot.Point exit = new TerrainSnapshot.Point(entry.x() + (from.x - to.x) * h, entry.y() + (from.y - to.y) * h, entry.z() + (from.z - to.z) * h);
        // First try: the exit is the entry moved h along from and h back along to, giving two
        // distinct points.
        if (line(a, entry, from) && line(exit, b, to)) return new TerrainSnapshot.Point[]{entry, exit};
        // Second try drops the half height, putting a single pivot in b's plane, (3,0,0) in the
        // example, returned as both entry and exit.
        correction -= h;
        entry = new TerrainSnapshot.Point(a.x() + to.x * correction, a.y() + to.y * correction, a.z() + to.z * correction);
        if (line(a, entry, from) && line(entry, b, to)) return new TerrainSnapshot.Point[]{entry, entry};
        // Last try offsets the corner by the clearance for each direction; if that also fails
        // there is no turn.
        double fromSpan = SupportGeometry.turnClearance(from, to, width, height, depth);
        double toSpan = SupportGeometry.turnClearance(to, from, width, height, depth);
        correction += fromSpan;
        entry = new TerrainSnapshot.Point(a.x() + to.x * correction, a.y() + to.y * correction, a.z() + to.z * correction);
        exit = new TerrainSnapshot.Point(entry.x() + from.x * toSpan - to.x * fromSpan, entry.y() + from.y * toSpan - to.y * fromSpan, entry.z() + from.z * toSpan - to.z * fromSpan);
        return line(a, entry, from) && line(exit, b, to) ? new TerrainSnapshot.Point[]{entry, exit} : null;
    }
}
