/*
 * Static entry points called from injected vanilla and CustomNPCs code first check that the entity
 * implements INpcPathfindingEntity, then hand off to a nested helper that works on
 * EntityNPCInterface. For any other entity, boolean hooks return false so the caller keeps its
 * default behaviour, and void hooks do nothing. The helper answers from the NPC's
 * EnhancedPathNavigator, TacticsRuntime and TrafficController. Sprint, jump, jump-cap and removal
 * cleanup only act when the NPC's world is present and not the client side.
 */
package top.zenvania.pathfinding;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.Vec3d;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.compat.LegacyMath;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.traffic.TrafficController;

/**
 * Stable call surface injected into vanilla/CustomNPCs methods.
 *
 * <p>The public methods only test for {@link INpcPathfindingEntity}; the NPC-specific logic lives in a nested
 * class that is reached only after that instanceof guard succeeds.</p>
 */
public final class LegacyVanillaHooks {
    private LegacyVanillaHooks() {}

    /**
     * True only on the server when the NPC's navigator is an EnhancedPathNavigator that currently
     * refuses sprinting; any other navigator leaves sprinting alone.
     */
    public static boolean preventSprint(Object entity) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.preventSprint(entity);
    }

    public static boolean preventLeap(Object entity) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.preventLeap(entity);
    }

    public static boolean preventJump(Object entity) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.preventJump(entity);
    }

    public static void capJump(Object entity) {
        if (entity instanceof INpcPathfindingEntity) NpcHooks.capJump(entity);
    }

    /**
     * Tactics and traffic cleanup runs before the enhanced state is cleared, so those services can
     * still read it. The enhanced state is cleared on both sides, but the cleanup itself only runs
     * on the server.
     */
    public static void removed(Object entity) {
        if (!(entity instanceof INpcPathfindingEntity)) return;
        NpcHooks.removed(entity);
        ((INpcPathfindingEntity) entity).zenvania$clearEnhancedState();
    }

    public static boolean redirects(Object entity) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.redirects(entity);
    }

    public static boolean remembers(Object entity, Object target) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.remembers(entity, target);
    }

    public static boolean holdNavigation(Object entity) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.holdNavigation(entity);
    }

    public static boolean trafficTracksProgress(Object entity) {
        return entity instanceof INpcPathfindingEntity && NpcHooks.trafficTracksProgress(entity);
    }

    public static void trafficCancel(Object entity, Object navigation) {
        if (entity instanceof INpcPathfindingEntity) NpcHooks.trafficCancel(entity, navigation);
    }

    public static void trafficTick(Object entity) {
        if (entity instanceof INpcPathfindingEntity) NpcHooks.trafficTick(entity);
    }

    public static void trafficAfterControls(Object entity) {
        if (entity instanceof INpcPathfindingEntity) NpcHooks.trafficAfterControls(entity);
    }

    private static final class NpcHooks {
        /**
         * Returns null for entities that are not CustomNPCs NPCs, so every guard that tests for
         * null or calls server() evaluates to false instead of casting.
         */
        private static EntityNPCInterface npc(Object entity) {
            return entity instanceof EntityNPCInterface ? (EntityNPCInterface) entity : null;
        }

        /**
         * Uses the world reference and its client-side flag, so it is false before the NPC has a
         * world and on the client copy.
         */
        private static boolean server(EntityNPCInterface npc) {
            return npc != null && npc.field_70170_p != null && !npc.field_70170_p.field_72995_K;
        }

        static boolean preventSprint(Object entity) {
            EntityNPCInterface npc = npc(entity);
            return server(npc) && npc.func_70661_as() instanceof EnhancedPathNavigator && !((EnhancedPathNavigator) npc.func_70661_as()).maySprint();
        }

        static boolean preventLeap(Object entity) {
            EntityNPCInterface npc = npc(entity);
            // Has no server check, so it also applies on the client. Leaping is blocked whenever
            // the enhanced navigator is installed or tactics is active or passive ranged, even if
            // it does not control jumping.
            return npc != null && (npc.func_70661_as() instanceof EnhancedPathNavigator || TacticsRuntime.active(npc) || TacticsRuntime.passiveRanged(npc));
        }

        static boolean preventJump(Object entity) {
            EntityNPCInterface npc = npc(entity);
            return server(npc) && npc.func_70661_as() instanceof EnhancedPathNavigator
                    && ((EnhancedPathNavigator) npc.func_70661_as()).controlsJump();
        }

        static void capJump(Object entity) {
            EntityNPCInterface npc = npc(entity);
            if (server(npc) && npc.func_70661_as() instanceof EnhancedPathNavigator
                    && ((EnhancedPathNavigator) npc.func_70661_as()).controlledMode()) {
                // Upward speed is capped at 0.5 and the horizontal parts are kept. For example, a
                // vertical motion of 0.8 becomes 0.5, while -0.2 (falling) is unchanged.
                Vec3d motion = LegacyMath.motion(npc);
                LegacyMath.motion(npc, motion.field_72450_a, Math.min(motion.field_72448_b, 0.5D), motion.field_72449_c);
            }
        }

        static void removed(Object entity) {
            EntityNPCInterface npc = npc(entity);
            if (server(npc)) {
                TrafficController.removed(npc);
                TacticsRuntime.removed(npc);
            }
        }

        /**
         * The traffic hooks from here on cast directly and skip the server check, so callers must
         * pass an EntityNPCInterface.
         */
        static boolean holdNavigation(Object entity) {
            return TrafficController.holdNavigation((EntityNPCInterface) entity);
        }

        static boolean trafficTracksProgress(Object entity) {
            return TrafficController.tracksProgress((EntityNPCInterface) entity);
        }

        static void trafficCancel(Object entity, Object navigation) {
            EntityNPCInterface npc = (EntityNPCInterface) entity;
            // Compares by identity, so traffic is only cancelled when the navigator being stopped
            // is the NPC's current one, not a replaced or secondary navigator.
            if (npc.func_70661_as() == navigation) TrafficController.cancel(npc);
        }

        static void trafficTick(Object entity) {
            TrafficController.tick((EntityNPCInterface) entity);
        }

        static void trafficAfterControls(Object entity) {
            TrafficController.afterControls((EntityNPCInterface) entity);
        }

        static boolean redirects(Object entity) {
            EntityNPCInterface npc = npc(entity);
            return npc != null && TacticsRuntime.redirects(npc);
        }

        static boolean remembers(Object entity, Object target) {
            EntityNPCInterface npc = npc(entity);
            // A target that is not an Entity, including null, is never kept; otherwise
            // TacticsRuntime decides whether a target that is out of sight stays remembered.
            return npc != null && target instanceof Entity
                    && TacticsRuntime.retainHiddenTarget(npc, (Entity) target);
        }
    }
}
