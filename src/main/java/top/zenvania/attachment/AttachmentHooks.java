/*
 * Adapts vanilla entity behaviour for NPCs that implement the pathfinding interface: each public
 * method checks that interface and hands off to the nested NpcHooks, which reads and updates the
 * per-NPC AttachmentState. Most hooks return null, or echo the given look vector, when they leave
 * the entity unchanged. Knockback uses two calls in order: beforeKnockback snapshots motion, and
 * afterKnockback turns the change since that snapshot into a stored knockback.
 */
package top.zenvania.attachment;

import net.minecraft.network.datasync.DataParameter;
import net.minecraft.util.math.Vec3d;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.api.Quaternionf;
import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.INpcPathfindingEntity;
import top.zenvania.pathfinding.TerrainSnapshot;

/** Thin static bridge for attachment mixins; only pathfinding NPCs are affected. */
public final class AttachmentHooks {
    /**
     * Static-only holder; never instantiated.
     */
    private AttachmentHooks() {
    }

    public static void tracked(Object entity, DataParameter<?> key) {
        if (entity instanceof INpcPathfindingEntity) {
            NpcHooks.tracked(entity, key);
        }
    }

    public static Vec3d eye(Object entity, float partial) {
        return entity instanceof INpcPathfindingEntity ? NpcHooks.eye(entity, partial) : null;
    }

    public static Vec3d look(Object entity, Vec3d look) {
        return entity instanceof INpcPathfindingEntity ? NpcHooks.look(entity, look) : look;
    }

    public static Float body(Object entity) {
        return entity instanceof INpcPathfindingEntity ? NpcHooks.body(entity) : null;
    }

    public static Quaternionf rotation(Object entity, float partial) {
        return entity instanceof INpcPathfindingEntity ? NpcHooks.state(entity).renderRotation(partial) : null;
    }

    public static Vec3d beforeKnockback(Object entity) {
        return entity instanceof INpcPathfindingEntity ? NpcHooks.beforeKnockback(entity) : null;
    }

    public static void afterKnockback(Object entity, Vec3d before, boolean grounded) {
        if (before != null) {
            NpcHooks.afterKnockback(entity, before, grounded);
        }
    }

    /**
     * Casts to EntityNPCInterface without checking, so it may only be reached through the guarded
     * public methods.
     */
    private static final class NpcHooks {
        static AttachmentState state(Object entity) {
            return AttachmentState.of((EntityNPCInterface) entity);
        }

        static void tracked(Object entity, DataParameter<?> key) {
            // Only the FRAME parameter triggers a re-read of the tracked attachment state; other
            // data updates are ignored.
            if (key.equals(AttachmentState.FRAME)) {
                state(entity).readTracked();
            }
        }

        static Vec3d eye(Object entity, float partial) {
            AttachmentState state = state(entity);
            if (!state.sideways()) {
                return null;
            }
            EntityNPCInterface npc = (EntityNPCInterface) entity;
            // Offset of the attached eye from the current position, added below to the position
            // interpolated by partial (0 gives the previous position, 1 the current).
            Vec3d offset = state.eyePosition().func_178788_d(npc.func_174791_d());
            return new Vec3d(
                npc.field_70169_q + (npc.field_70165_t - npc.field_70169_q) * partial + offset.field_72450_a,
                npc.field_70167_r + (npc.field_70163_u - npc.field_70167_r) * partial + offset.field_72448_b,
                npc.field_70166_s + (npc.field_70161_v - npc.field_70166_s) * partial + offset.field_72449_c);
        }

        static Vec3d look(Object entity, Vec3d look) {
            AttachmentState state = state(entity);
            if (!state.sideways()) {
                return look;
            }
            // Re-expresses the vanilla look vector in the frame of the surface's up direction, so
            // a sideways NPC looks along its surface.
            TerrainSnapshot.Point v = state.up().toWorld(
                look.field_72450_a, look.field_72448_b, look.field_72449_c);
            return new Vec3d(v.x(), v.y(), v.z());
        }

        static Float body(Object entity) {
            return state(entity).sideways() ? state(entity).turnBody() : null;
        }

        static Vec3d beforeKnockback(Object entity) {
            EntityNPCInterface npc = (EntityNPCInterface) entity;
            // Snapshots motion only for attached NPCs on the server side; null here makes
            // afterKnockback skip the whole adjustment.
            return state(entity).attached() && !npc.field_70170_p.field_72995_K
                ? new Vec3d(npc.field_70159_w, npc.field_70181_x, npc.field_70179_y) : null;
        }

        static void afterKnockback(Object entity, Vec3d before, boolean grounded) {
            EntityNPCInterface npc = (EntityNPCInterface) entity;
            // Exact equality means the knockback left motion untouched, so nothing is recorded and
            // the navigator is not told.
            if (npc.field_70159_w == before.field_72450_a
                    && npc.field_70181_x == before.field_72448_b
                    && npc.field_70179_y == before.field_72449_c) {
                return;
            }
            // Subtracting half the old motion isolates the added push if the old motion was halved
            // first: before x 0.4 and after x 0.6 stores 0.6 - 0.2 = 0.4. Vertical push is kept
            // only when the NPC was on the ground.
            state(entity).addKnockback(new Vec3d(
                npc.field_70159_w - before.field_72450_a * 0.5,
                grounded ? npc.field_70181_x - before.field_72448_b * 0.5 : 0.0,
                npc.field_70179_y - before.field_72449_c * 0.5));
            // Lets the custom navigator react to being pushed off course; other navigators are
            // left alone.
            if (npc.func_70661_as() instanceof EnhancedPathNavigator) {
                ((EnhancedPathNavigator) npc.func_70661_as()).onExternalKnockback();
            }
        }
    }
}
