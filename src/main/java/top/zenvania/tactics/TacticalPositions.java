package top.zenvania.tactics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.tactics.flow.FlowFieldService;

/**
 * Standable tiles, tile reservations and cover for tactical movement. Every caller runs on the
 * server thread, so the static maps need no locking.
 */
public final class TacticalPositions {
  private record Tile(ResourceKey<Level> dimension, BlockPos pos) {}

  /** Each tile has at most one owner; an NPC may hold several tiles. */
  private static final Map<Tile, UUID> OWNERS = new HashMap<>();
  private static final Map<UUID, Set<Tile>> HELD = new HashMap<>();

  private TacticalPositions() {}

  /**
   * Feet exactly at feet by the rules of FlowFieldService.sample, with the box rounded up to tenths
   * as its fields are, so the answer depends only on the world and the box size.
   */
  public static boolean standable(EntityNPCInterface npc, BlockPos feet) {
    return column(npc, feet) == feet.getY();
  }

  /**
   * The standable tile nearest desired, searching rings up to 2 blocks out and 3 blocks up or
   * down. Tiles other NPCs hold are skipped unless ignoreReservations; the NPC's own count as free.
   * Never null: with no tile found it is the block at desired.
   */
  public static BlockPos resolve(EntityNPCInterface npc, Vec3 desired, boolean ignoreReservations) {
    BlockPos origin = BlockPos.containing(desired);
    BlockPos best = null;
    double bestDistance = Double.MAX_VALUE;
    for (int ring = 0; ring <= 2 && best == null; ring++) {
      for (int dx = -ring; dx <= ring; dx++) {
        for (int dz = -ring; dz <= ring; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
            continue;
          }
          int y = column(npc, origin.offset(dx, 0, dz));
          if (y == Integer.MIN_VALUE) {
            continue;
          }
          BlockPos pos = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
          if (!ignoreReservations && !free(npc, pos)) {
            continue;
          }
          double distance = GroundSurface.center(npc.level(), pos).distanceToSqr(desired);
          if (distance < bestDistance) {
            best = pos;
            bestDistance = distance;
          }
        }
      }
    }
    return best != null ? best : origin;
  }

  /** A tile another NPC already holds stays theirs; it is still listed as this NPC's. */
  public static void reserve(EntityNPCInterface npc, BlockPos pos) {
    Tile tile = new Tile(npc.level().dimension(), pos.immutable());
    OWNERS.putIfAbsent(tile, npc.getUUID());
    HELD.computeIfAbsent(npc.getUUID(), ignored -> new HashSet<>()).add(tile);
  }

  public static void release(UUID npc) {
    Set<Tile> tiles = HELD.remove(npc);
    if (tiles != null) {
      tiles.forEach(tile -> OWNERS.remove(tile, npc));
    }
  }

  /**
   * A standable, free tile within radius of the NPC (of its ambush origin while ambushing) where
   * its eyes are hidden from the target's. A found tile is kept in state.coverDestination while it
   * stays valid. With peeks (a ranged NPC that peeks out to shoot) the tile also needs a peek tile.
   * Otherwise at most 48 candidates are tried per call, nearest rings first, resuming from
   * state.coverCursor; a pass that finds nothing waits 40 ticks (state.nextCoverSearch).
   */
  public static BlockPos findCover(EntityNPCInterface npc, TacticsState state, int radius, boolean peeks) {
    LivingEntity target = npc.getTarget();
    if (target != null && state.coverDestination != null && cover(npc, target, state.coverDestination, peeks)) {
      return state.coverDestination;
    }
    state.coverDestination = null;
    long now = npc.level().getGameTime();
    if (target == null || now < state.nextCoverSearch) {
      return null;
    }
    BlockPos centre =
        state.ambushOrigin != null && (state.active == TacticType.AMBUSH || state.active == TacticType.GROUP_AMBUSH)
            ? state.ambushOrigin
            : npc.blockPosition();
    int index = 0;
    int checked = 0;
    for (int ring = 0; ring <= radius; ring++) {
      for (int dx = -ring; dx <= ring; dx++) {
        for (int dz = -ring; dz <= ring; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != ring || index++ < state.coverCursor) {
            continue;
          }
          if (checked++ == 48) {
            state.coverCursor = index - 1;
            return null;
          }
          int y = column(npc, centre.offset(dx, 0, dz));
          BlockPos pos = y == Integer.MIN_VALUE ? null : new BlockPos(centre.getX() + dx, y, centre.getZ() + dz);
          if (pos != null && free(npc, pos) && hidden(npc, target, pos) && (!peeks || peek(npc, pos) != null)) {
            state.coverCursor = 0;
            state.coverDestination = pos;
            return pos;
          }
        }
      }
    }
    state.coverCursor = 0;
    state.nextCoverSearch = now + 40L;
    return null;
  }

  /**
   * A free neighbour of cover, side or corner, at the same height, from which the target is in
   * sight and, anywhere on the tile, within ranged range, the one farthest from the target; null if
   * none. Corners count because a target aslant to a pillar sees no side neighbour in full.
   */
  public static BlockPos peek(EntityNPCInterface npc, BlockPos cover) {
    LivingEntity target = npc.getTarget();
    if (target == null) {
      return null;
    }
    double range = npc.stats.ranged.getRange() - 1.0;
    BlockPos best = null;
    for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
      BlockPos pos = cover.offset(d[0], 0, d[1]);
      if (standable(npc, pos)
          && free(npc, pos)
          && exposed(npc, target, pos)
          && GroundSurface.center(npc.level(), pos).distanceToSqr(target.position()) <= range * range
          && (best == null || pos.distSqr(target.blockPosition()) > best.distSqr(target.blockPosition()))) {
        best = pos;
      }
    }
    return best;
  }

  /** Static state, so it is cleared to keep reservations from outliving the server. */
  @SubscribeEvent
  public static void stopped(ServerStoppingEvent event) {
    OWNERS.clear();
    HELD.clear();
  }

  @SubscribeEvent
  public static void unload(LevelEvent.Unload event) {
    if (event.getLevel() instanceof ServerLevel level) {
      OWNERS.keySet().removeIf(tile -> tile.dimension().equals(level.dimension()));
      HELD.values().forEach(tiles -> tiles.removeIf(tile -> tile.dimension().equals(level.dimension())));
      HELD.values().removeIf(Set::isEmpty);
    }
  }

  /** The standable feet height nearest pos within 3 blocks up or down, or Integer.MIN_VALUE. */
  private static int column(EntityNPCInterface npc, BlockPos pos) {
    if (!(npc.level() instanceof ServerLevel level)) {
      return Integer.MIN_VALUE;
    }
    AABB box = npc.getBoundingBox();
    return FlowFieldService.sample(
        level, pos.getX(), pos.getY(), pos.getZ(), tenths(box.getXsize()), tenths(box.getZsize()), tenths(box.getYsize()));
  }

  private static double tenths(double size) {
    return Math.max(1.0, Math.ceil(size * 10.0)) / 10.0;
  }

  private static boolean free(EntityNPCInterface npc, BlockPos pos) {
    UUID owner = OWNERS.get(new Tile(npc.level().dimension(), pos));
    return owner == null || owner.equals(npc.getUUID());
  }

  private static boolean cover(EntityNPCInterface npc, LivingEntity target, BlockPos pos, boolean peeks) {
    return standable(npc, pos) && free(npc, pos) && hidden(npc, target, pos) && (!peeks || peek(npc, pos) != null);
  }

  /** True when blocks stand between the target's eyes and the NPC's eyes wherever on the tile it stops. */
  private static boolean hidden(EntityNPCInterface npc, LivingEntity target, BlockPos feet) {
    return seen(npc, target, feet) == 0;
  }

  /** Seen from wherever on the tile the NPC stops, so stepping out there really clears the cover. */
  private static boolean exposed(EntityNPCInterface npc, LivingEntity target, BlockPos feet) {
    return seen(npc, target, feet) == 4;
  }

  /** How many of the four places 0.3 off the tile's centre, where the NPC may stop, the target's eyes see. */
  private static int seen(EntityNPCInterface npc, LivingEntity target, BlockPos feet) {
    Vec3 eye = GroundSurface.center(npc.level(), feet).add(0.0, npc.getEyeHeight(), 0.0);
    int count = 0;
    for (double[] o : new double[][] {{0.3, 0.3}, {0.3, -0.3}, {-0.3, 0.3}, {-0.3, -0.3}}) {
      if (npc.level().clip(new ClipContext(target.getEyePosition(), eye.add(o[0], 0.0, o[1]), ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, target)).getType() == HitResult.Type.MISS) {
        count++;
      }
    }
    return count;
  }
}
