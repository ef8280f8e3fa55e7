/*
 * Static helpers that read and write entity motion fields, combine vectors and find a navigator's
 * destination block.
 */
package top.zenvania.compat;

import net.minecraft.entity.Entity;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathNavigate;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import top.zenvania.pathfinding.EnhancedPathNavigator;

/** Small vector, motion and path helpers. */
public final class LegacyMath {
    private LegacyMath() {}

    public static Vec3d bottom(BlockPos pos) {
        // Centre of the block's bottom face: pos (2, 64, -3) gives (2.5, 64, -2.5).
        return new Vec3d(pos.func_177958_n() + 0.5, pos.func_177956_o(), pos.func_177952_p() + 0.5);
    }

    public static Vec3d motion(Entity entity) {
        return new Vec3d(entity.field_70159_w, entity.field_70181_x, entity.field_70179_y);
    }

    public static void motion(Entity entity, Vec3d value) {
        motion(entity, value.field_72450_a, value.field_72448_b, value.field_72449_c);
    }

    public static void motion(Entity entity, double x, double y, double z) {
        entity.field_70159_w = x;
        entity.field_70181_x = y;
        entity.field_70179_y = z;
    }

    public static double horizontal(Vec3d value) {
        // Horizontal speed from x and z only; y is ignored.
        return Math.hypot(value.field_72450_a, value.field_72449_c);
    }

    public static Vec3d multiply(Vec3d value, double x, double y, double z) {
        return new Vec3d(value.field_72450_a * x, value.field_72448_b * y, value.field_72449_c * z);
    }

    public static Vec3d lerp(Vec3d a, Vec3d b, double t) {
        // a + (b - a) * t, so t = 0 gives a and t = 1 gives b; t outside 0..1 extrapolates.
        return a.func_178787_e(b.func_178788_d(a).func_186678_a(t));
    }

    public static BlockPos destination(PathNavigate navigation) {
        // The custom navigator keeps its own target; any other navigator is asked for the end
        // point of its current path.
        if (navigation instanceof EnhancedPathNavigator) {
            return ((EnhancedPathNavigator) navigation).getTargetPos();
        }
        Path path = navigation.func_75505_d();
        // Null when there is no path or the path has no final point.
        if (path == null || path.func_75870_c() == null) {
            return null;
        }
        PathPoint end = path.func_75870_c();
        return new BlockPos(end.field_75839_a, end.field_75837_b, end.field_75838_c);
    }
}
