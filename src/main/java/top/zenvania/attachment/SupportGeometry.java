package top.zenvania.attachment;

import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import top.zenvania.pathfinding.TerrainSnapshot;

/** Shared exact geometry for an NPC standing on any attached surface. */
public final class SupportGeometry {
	private SupportGeometry() {}

	/** Rotates local +Y from [0, 1, 0] to the supplied support normal. */
	public static Quaternionf rotation(SupportDirection up) {
		// Each rotation also carries local +X and +Z onto toWorld's right and forward for the same
		// support, so the two must change together.
		return switch (up) {
			case UP -> new Quaternionf();
			case DOWN -> new Quaternionf().rotationX((float) Math.PI);
			case EAST -> new Quaternionf().rotationZ(-(float) Math.PI / 2.0F);
			case WEST -> new Quaternionf().rotationZ((float) Math.PI / 2.0F);
			case SOUTH -> new Quaternionf().rotationX((float) Math.PI / 2.0F);
			case NORTH -> new Quaternionf().rotationX(-(float) Math.PI / 2.0F);
		};
	}

	/** Computes a world-axis bounding box for the support-oriented body box. */
	public static AABB box(Vec3 foot, SupportDirection up, double width, double height, double depth) {
		// The foot is the bottom centre of the body, so the box centre sits half the height out
		// along the normal.
		SupportDirection.Point center = up.toWorld(0, height / 2.0, 0);
		SupportDirection.Point right = up.toWorld(width, 0, 0);
		SupportDirection.Point vertical = up.toWorld(0, height, 0);
		SupportDirection.Point forward = up.toWorld(0, 0, depth);
		// Each local axis maps onto one world axis, so summing absolute components gives exact
		// sizes. For example, EAST with width 0.6, height 1.8 and depth 0.6 gives sizes x 1.8, y
		// 0.6, z 0.6.
		return AABB.ofSize(new Vec3(foot.x + center.x(), foot.y + center.y(), foot.z + center.z()),
				Math.abs(right.x()) + Math.abs(vertical.x()) + Math.abs(forward.x()),
				Math.abs(right.y()) + Math.abs(vertical.y()) + Math.abs(forward.y()),
				Math.abs(right.z()) + Math.abs(vertical.z()) + Math.abs(forward.z()));
	}

	public static AABB box(TerrainSnapshot.Point foot, SupportDirection up, double width, double height, double depth) {
		return box(new Vec3(foot.x(), foot.y(), foot.z()), up, width, height, depth);
	}

	/**
	 * Projects the half extents of the oriented body box onto the turn direction, never less than
	 * half the body height.
	 */
	public static double turnClearance(SupportDirection up, SupportDirection towards, double width, double height, double depth) {
		// For example, floor to EAST with width 0.6, height 1.8 and depth 0.6 projects right to
		// 0.3 and forward to 0, so the result is max(0.9, 0.3) = 0.9.
		SupportDirection.Point right = up.toWorld(width / 2.0, 0, 0);
		SupportDirection.Point forward = up.toWorld(0, 0, depth / 2.0);
		return Math.max(height / 2.0,
				Math.abs(right.x() * towards.x + right.y() * towards.y + right.z() * towards.z)
				+ Math.abs(forward.x() * towards.x + forward.y() * towards.y + forward.z() * towards.z));
	}

	/**
	 * Finds the nearest quarter-block position in the support's surface plane whose body box is valid.
	 */
	public static TerrainSnapshot.Point fitSurfacePoint(TerrainSnapshot.Point foot, SupportDirection up,
			double width, double depth, Predicate<TerrainSnapshot.Point> valid) {
		// A body no wider than a block is not shifted, even when the foot itself is invalid.
		if (valid.test(foot) || width <= 1.0 && depth <= 1.0)
			return foot;
		SupportDirection.Point right = up.toWorld(1, 0, 0), forward = up.toWorld(0, 0, 1);
		// Rings run by squared quarter-step distance on a 5x5 grid, so the largest shift is 0.5
		// blocks per axis. Distances 3, 6 and 7 have no grid point. Within a ring, the first valid
		// candidate in r-then-f order wins.
		for (int distance = 1; distance <= 8; distance++)
			for (int r = -2; r <= 2; r++)
				for (int f = -2; f <= 2; f++) {
					if (r * r + f * f != distance) continue;
					TerrainSnapshot.Point candidate = new TerrainSnapshot.Point(
							foot.x() + (right.x() * r + forward.x() * f) * 0.25,
							foot.y() + (right.y() * r + forward.y() * f) * 0.25,
							foot.z() + (right.z() * r + forward.z() * f) * 0.25);
					if (valid.test(candidate)) return candidate;
				}
		// When nothing fits, the input foot comes back, just as it does when the foot was already
		// valid.
		return foot;
	}
}
