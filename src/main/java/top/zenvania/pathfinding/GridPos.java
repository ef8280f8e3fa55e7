package top.zenvania.pathfinding;

/** Immutable block-grid cell, free of Minecraft types so planners can use it off the server thread. */
public record GridPos(int x, int y, int z) {
    public GridPos offset(int dx, int dy, int dz) {
        return new GridPos(x + dx, y + dy, z + dz);
    }

    public GridPos above() {
        return offset(0, 1, 0);
    }

    public GridPos below() {
        return offset(0, -1, 0);
    }

    /** Computed in doubles so far-apart cells cannot overflow. */
    public double distanceSquared(GridPos other) {
        double dx = x - (double) other.x, dy = y - (double) other.y, dz = z - (double) other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int manhattan(GridPos other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }
}
