/*
 * Holds one NPC's mutable tactical memory between ticks: deadlines in game ticks, the tracked
 * target and leader, destinations, timing and flags that TacticsRuntime reads and writes directly.
 */
package top.zenvania.tactics;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class TacticsState {
  public long nextDecision;
  public long actionUntil;
  public UUID target;
  public UUID leader;
  public BlockPos destination;
  public BlockPos moveTarget;
  public double moveSpeed = 1.0;
  public BlockPos coverDestination;
  public BlockPos ambushOrigin;
  public Vec3 approach;
  public int coverCursor;
  public long nextCoverSearch;
  public long engagedUntil;
  public long counterUntil;
  public final TacticalTiming timing = new TacticalTiming();
  public boolean enemySwinging;
  public boolean meleeEngaged;
  public boolean ambushTriggered;
  public boolean concealing;
  public boolean formationReady;
  public TacticType active = TacticType.ASSAULT;
  public boolean activeMovement;
  public boolean allowAttack = true;

  /**
   * Restores every field to its starting value, with active back to ASSAULT and moveSpeed 1.0; a
   * nextDecision of 0 lets the next permitted tick decide immediately.
   */
  public void reset() {
    target = null;
    leader = null;
    destination = null;
    moveTarget = null;
    moveSpeed = 1.0;
    coverDestination = null;
    ambushOrigin = null;
    approach = null;
    coverCursor = 0;
    nextCoverSearch = 0L;
    engagedUntil = 0L;
    counterUntil = 0L;
    meleeEngaged = false;
    ambushTriggered = false;
    timing.reset();
    enemySwinging = false;
    concealing = false;
    formationReady = false;
    activeMovement = false;
    allowAttack = true;
    nextDecision = 0L;
    actionUntil = 0L;
    active = TacticType.ASSAULT;
  }
}
