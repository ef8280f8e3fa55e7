/*
 * Exposes script-facing getters and setters for an NPC's pathfinding mode, wall preference and
 * tactic id, reading and writing them through interfaces that the NPC's ais object and the entity
 * itself must implement. Every public method first passes the wrapper through entity(), which
 * rejects null or non-NPC wrappers, calls made off the server thread, removed NPCs and NPCs
 * lacking those interfaces. The mode and tactic setters range-check their argument and return
 * early when the value is unchanged. Otherwise they stop the NPC's current navigation before
 * storing the new value, and the tactic setter also notifies TacticsRuntime and asks the entity to
 * refresh its AI.
 */
package top.zenvania.script;

import net.minecraft.server.level.ServerLevel;

import noppes.npcs.api.entity.ICustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.pathfinding.INpcPathfindingEntity;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticsRuntime;

public final class NpcPathfindingAPI {

  /**
   * Mode ids for setPathfindingMode, which rejects anything outside 0..7.
   */
  public final int PATH_VANILLA = 0;
  public final int PATH_ENHANCED = 1;
  public final int PATH_WALL = 2;
  public final int PATH_OPTIMAL = 3;
  public final int PATH_COMBAT = 4;
  public final int PATH_THETA = 5;
  public final int PATH_JPS = 6;
  public final int PATH_SEGMENTED = 7;

  /**
   * Tactic ids in the same order as TacticType ids, so TACTIC_HIT_AND_RUN (13) matches
   * TacticType.HIT_AND_RUN and byId(13).
   */
  public final int TACTIC_ASSAULT = 0;
  public final int TACTIC_FLANKING = 1;
  public final int TACTIC_PINCER = 2;
  public final int TACTIC_COVER = 3;
  public final int TACTIC_GROUP_AMBUSH = 4;
  public final int TACTIC_RETREAT = 5;
  public final int TACTIC_ADVANCE = 6;
  public final int TACTIC_SKIRMISH = 7;
  public final int TACTIC_FORMATION = 8;
  public final int TACTIC_AUTO = 9;
  public final int TACTIC_AGGRESSIVE = 10;
  public final int TACTIC_EVASIVE = 11;
  public final int TACTIC_KITING = 12;
  public final int TACTIC_HIT_AND_RUN = 13;
  public final int TACTIC_BERSERKER = 14;
  public final int TACTIC_OPPORTUNISTIC = 15;
  public final int TACTIC_COUNTERATTACK = 16;
  public final int TACTIC_AMBUSH = 17;
  public final int TACTIC_STRAFING = 18;
  public final int TACTIC_CONDITIONAL_RETREAT = 19;
  public final int TACTIC_NONE = 20;

  public int getPathfindingMode(ICustomNpc<?> npc) {
    return ((IDataAIPathfinding) entity(npc).ais).zenvania$getMode();
  }

  public void setPathfindingMode(ICustomNpc<?> npc, int mode) {
    if (mode < 0 || mode > 7) {
      throw new IllegalArgumentException("Pathfinding mode must be 0..7: " + mode);
    }
    var entity = entity(npc);
    var data = (IDataAIPathfinding) entity.ais;
    // Setting the current mode again does nothing, so the NPC's path in progress is not
    // interrupted.
    if (data.zenvania$getMode() == mode) {
      return;
    }
    // The path in progress is dropped before the new mode is stored.
    entity.getNavigation().stop();
    data.zenvania$setMode(mode);
  }

  public int getTacticVariant(ICustomNpc<?> npc) {
    return ((ITacticsData) entity(npc).ais).zenvania$getTactic();
  }

  public int getWallPreference(ICustomNpc<?> npc) {
    return ((IDataAIPathfinding) entity(npc).ais).zenvania$getWallPreference();
  }

  public void setWallPreference(ICustomNpc<?> npc, int preference) {
    ((IDataAIPathfinding) entity(npc).ais).zenvania$setWallPreference(preference);
  }

  public void setTacticVariant(ICustomNpc<?> npc, int tactic) {
    if (tactic < 0 || tactic > 20) {
      throw new IllegalArgumentException("Tactic variant must be 0..20: " + tactic);
    }
    var entity = entity(npc);
    var data = (ITacticsData) entity.ais;
    // As with modes, an unchanged tactic leaves navigation and runtime state untouched.
    if (data.zenvania$getTactic() == tactic) {
      return;
    }
    entity.getNavigation().stop();
    // TacticsRuntime is told about the entity before the id changes, and the AI refresh is
    // requested only after the new id is stored.
    TacticsRuntime.removed(entity);
    data.zenvania$setTactic(tactic);
    ((INpcPathfindingEntity) entity).zenvania$requestAiRefresh();
  }

  private static EntityNPCInterface entity(ICustomNpc<?> npc) {
    if (npc == null || !(npc.getMCEntity() instanceof EntityNPCInterface entity)) {
      throw new IllegalArgumentException("Expected a CustomNPC wrapper such as event.npc");
    }
    // A client-side level fails the ServerLevel test, so client calls are rejected along with
    // server-side calls from other threads.
    if (!(entity.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
      throw new IllegalStateException("NpcPathfinding API must run on the server thread");
    }
    if (entity.isRemoved()) {
      throw new IllegalStateException("Cannot access a removed NPC");
    }
    // All three casts used by the public methods are checked here, so they cannot throw
    // ClassCastException later.
    if (!(entity.ais instanceof IDataAIPathfinding)
        || !(entity.ais instanceof ITacticsData)
        || !(entity instanceof INpcPathfindingEntity)) {
      throw new IllegalStateException("NPC Pathfinding mixins are not available for this NPC");
    }
    return entity;
  }
}
