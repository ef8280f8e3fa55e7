/*
 * Gives the six signed block-face axes unit vectors and Minecraft Directions, and converts offsets
 * between world space and a support-local frame whose up axis is the surface normal; toLocal
 * inverts toWorld because each frame's right, up and forward axes are orthonormal.
 */
package top.zenvania.attachment;

import net.minecraft.core.Direction;

/** Signed Minecraft axes describing the normal of an attached surface. */
public enum SupportDirection {
	DOWN(0, -1, 0, Direction.DOWN),
	UP(0, 1, 0, Direction.UP),
	NORTH(0, 0, -1, Direction.NORTH),
	SOUTH(0, 0, 1, Direction.SOUTH),
	WEST(-1, 0, 0, Direction.WEST),
	EAST(1, 0, 0, Direction.EAST);

	/**
	 * Unit normal components; exactly one is nonzero, either 1 or -1.
	 */
	public final int x, y, z;
	private final Direction direction;

	SupportDirection(int x, int y, int z, Direction direction) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.direction = direction;
	}

	public Direction direction() {
		return direction;
	}

	public SupportDirection opposite() {
		// Relies on declaration order pairing opposites at ordinals 2k and 2k+1, e.g. NORTH is 2
		// and 2 ^ 1 = 3 gives SOUTH; reordering the constants breaks this.
		return values()[ordinal() ^ 1];
	}

	/**
	 * For two axes this is 1 when equal, -1 when opposite and 0 when perpendicular.
	 */
	public int dot(SupportDirection other) {
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}

	public static SupportDirection from(Direction direction) {
		return switch (direction) {
			case DOWN -> DOWN;
			case UP -> UP;
			case NORTH -> NORTH;
			case SOUTH -> SOUTH;
			case WEST -> WEST;
			case EAST -> EAST;
		};
	}

	public record Point(double x, double y, double z) {}

	/** Converts support-local right/up/forward coordinates to signed world offsets. */
	public Point toWorld(double right, double up, double forward) {
		return switch (this) {
			case UP -> new Point(right, up, forward);
			case DOWN -> new Point(right, -up, -forward);
			case NORTH -> new Point(right, forward, -up);
			case SOUTH -> new Point(right, -forward, up);
			case WEST -> new Point(-up, right, forward);
			case EAST -> new Point(up, -right, forward);
		};
	}

	/**
	 * Converts a world-space offset back into support-local right/up/forward coordinates.
	 */
	public Point toLocal(double x, double y, double z) {
		// The up axis toWorld(0, 1, 0) equals this constant's own x, y, z, so the middle component
		// projects onto the normal directly.
		Point right = toWorld(1.0, 0.0, 0.0);
		Point forward = toWorld(0.0, 0.0, 1.0);
		return new Point(
				x * right.x + y * right.y + z * right.z,
				x * this.x + y * this.y + z * this.z,
				x * forward.x + y * forward.y + z * forward.z);
	}
}
