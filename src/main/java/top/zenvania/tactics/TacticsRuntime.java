/*
 * Drives tactical movement for one NPC on the server. tick reads the TacticsState attached to the
 * NPC and, when its decision timer and the shared budget allow, picks a tactic and a destination
 * block. It hands that block to move, which records it so that keepMoving can resubmit it when
 * navigation finishes early. Predicates such as active, holdsPosition and redirects report when
 * tactics own the NPC's movement, and redirects reads false while move is making its own
 * navigation call. Tiles are released and reserved through TacticalPositions on each decision and
 * on removal, and tick and move return without effect on a client level or another thread.
 */
package top.zenvania.tactics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.tactics.flow.FlowFieldService;
import top.zenvania.tactics.group.AutoTactic;
import top.zenvania.tactics.group.FormationController;
import top.zenvania.tactics.group.SquadService;

public final class TacticsRuntime {
  /**
   * Set only while move's navigation call runs, and redirects returns false during that time. It
   * is one static flag shared by all NPCs, which relies on move's same-thread check.
   */
  private static boolean submitting;
  /**
   * One budget shared by every NPC; permitDecision consults it, keyed by server tick count and NPC
   * UUID, before any formation or tactic decision runs.
   */
  private static final TacticalDecisionBudget decisionBudget = new TacticalDecisionBudget();

  private TacticsRuntime() {}

  /**
   * Returns null for NPCs without tactics state; callers either test for null or call active
   * first, which is false in that case.
   */
  public static TacticsState state(EntityNPCInterface npc) {
    return npc instanceof ITacticsEntity entity ? entity.zenvania$tacticsState() : null;
  }

  /**
   * True while tactics steer the NPC: a decision has started movement, the attack and movement
   * settings are both 0, and a live target exists (FORMATION needs none). The NPC must also be
   * alive, not burning or interacting, have a maneuvering tactic selected and be server-side.
   */
  public static boolean active(EntityNPCInterface npc) {
    TacticsState state = state(npc);
    return state != null
        && state.activeMovement
        && npc.ais.onAttack == 0
        && npc.ais.movementType == 0
        && (state.active == TacticType.FORMATION
            || npc.getTarget() != null
                && npc.getTarget().isAlive()
                && !npc.getTarget().isRemoved())
        && npc.isAlive()
        && !npc.isOnFire()
        && !npc.isInteracting()
        && npc.ais instanceof ITacticsData data
        && TacticType.byId(data.zenvania$getTactic()).maneuvers()
        && !npc.level().isClientSide;
  }

  /**
   * False when ais lacks ITacticsData, so such NPCs count neither as having a tactic nor as having
   * none.
   */
  public static boolean noTactic(EntityNPCInterface npc) {
    return npc.ais instanceof ITacticsData data
        && data.zenvania$getTactic() == TacticType.NONE.id();
  }

  /**
   * Applies only to living, server-side NPCs with no tactic selected, attack setting 0 and a
   * projectile. It stays true while there is no target, the melee range is below 1, or the target
   * is outside that melee range.
   */
  public static boolean passiveRanged(EntityNPCInterface npc) {
    if (!noTactic(npc) || npc.level().isClientSide || !npc.isAlive() || npc.ais.onAttack != 0) {
      return false;
    }
    if (npc.inventory.getProjectile() == null) {
      return false;
    }
    LivingEntity target = npc.getTarget();
    return target == null
        || npc.stats.ranged.getMeleeRange() < 1
        || !npc.isInRange(target, npc.stats.ranged.getMeleeRange());
  }

  /**
   * For passive ranged NPCs it holds when there is no live target or the target is outside aggro
   * range, and it returns false when the target's feet lie beyond ranged range. Within range it
   * holds only with line of sight or fire type 2. Comparing squares skips the root: with range 20,
   * a target 21 blocks away gives 441 > 400, so false.
   */
  public static boolean holdsPosition(EntityNPCInterface npc) {
    if (!passiveRanged(npc)) {
      return false;
    }
    LivingEntity target = npc.getTarget();
    if (target == null || !target.isAlive() || target.isRemoved()) {
      return true;
    }
    if (!npc.isInRange(target, npc.stats.aggroRange)) {
      return true;
    }
    double range = npc.stats.ranged.getRange();
    if (npc.distanceToSqr(target.getX(), target.getBoundingBox().minY, target.getZ())
        > range * range) {
      return false;
    }
    return npc.getSensing().hasLineOfSight(target) || npc.stats.ranged.getFireType() == 2;
  }

  public static boolean redirects(EntityNPCInterface npc) {
    return !submitting && (active(npc) || holdsPosition(npc));
  }

  /**
   * Counts NPCs with FORMATION selected, plus AUTO NPCs whose last chosen tactic is FORMATION;
   * unlike active, it ignores target, health and movement flags.
   */
  public static boolean formationMember(EntityNPCInterface npc) {
    if (!(npc.ais instanceof ITacticsData)) {
      return false;
    }
    int selected = ((ITacticsData) npc.ais).zenvania$getTactic();
    TacticsState current = state(npc);
    return selected == TacticType.FORMATION.id()
        || selected == TacticType.AUTO.id() && current != null && current.active == TacticType.FORMATION;
  }

  /**
   * Resubmits the last move once navigation is done but the NPC is still at least 0.65 squared
   * blocks (about 0.8 blocks) from the move target's ground center. If the NPC reached the
   * waypoint but the real destination is over 2 squared blocks away, it pulls nextDecision to now
   * so tick plans the next leg.
   */
  public static void keepMoving(EntityNPCInterface npc) {
    TacticsState current = state(npc);
    if (!active(npc) || current.moveTarget == null || !npc.getNavigation().isDone()) {
      return;
    }
    if (npc.position().distanceToSqr(GroundSurface.center(npc.level(), current.moveTarget)) >= 0.65) {
      move(npc, current.moveTarget, current.moveSpeed);
    } else if (current.destination != null
        && npc.position().distanceToSqr(GroundSurface.center(npc.level(), current.destination)) > 2.0) {
      current.nextDecision = Math.min(current.nextDecision, npc.level().getGameTime());
    }
  }

  /**
   * True for an active formation NPC whose recorded leader is a different entity.
   */
  public static boolean formationFollower(EntityNPCInterface npc) {
    TacticsState state = state(npc);
    return active(npc)
        && state.active == TacticType.FORMATION
        && state.leader != null
        && !state.leader.equals(npc.getUUID());
  }

  /**
   * FORMATION skips the combat checks and defers to FormationController when timer and budget
   * allow. Other tactics reset when they cannot act; otherwise they classify the weapon, build a
   * TacticalContext, pick a tactic, turn its Decision into a tile and submit it through move.
   */
  public static void tick(EntityNPCInterface npc) {
    if (!(npc.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
      return;
    }
    TacticsState state = state(npc);
    if (state == null || !(npc.ais instanceof ITacticsData data)) {
      return;
    }
    LivingEntity target = npc.getTarget();
    TacticType selected = TacticType.byId(data.zenvania$getTactic());
    if (selected == TacticType.FORMATION
        && npc.ais.onAttack == 0
        && npc.ais.movementType == 0
        && npc.isAlive()
        && !npc.isOnFire()
        && !npc.isInteracting()) {
      // Same early re-decision as in keepMoving: the waypoint was reached short of the
      // destination.
      if (state.activeMovement
          && state.destination != null
          && npc.getNavigation().isDone()
          && npc.position().distanceToSqr(GroundSurface.center(npc.level(), state.destination)) > 2.0) {
        state.nextDecision = Math.min(state.nextDecision, level.getGameTime());
      }
      if (level.getGameTime() >= state.nextDecision && permitDecision(level, npc)) {
        FormationController.tick(npc, data);
      }
      return;
    }
    // A failed precondition stops navigation only if tactics had started it, then frees reserved
    // tiles and clears state so the next valid tick starts fresh.
    if (!selected.maneuvers()
        || npc.ais.onAttack != 0
        || npc.ais.movementType != 0
        || !npc.isAlive()
        || target == null
        || !target.isAlive()
        || target.isRemoved()
        || npc.isOnFire()
        || npc.isInteracting()) {
      if (state.activeMovement) {
        npc.getNavigation().stop();
        TacticalPositions.release(npc.getUUID());
      }
      state.reset();
      return;
    }
    // A new target invalidates the approach side, cover and timing, so state is reset and tiles
    // are released before the new UUID is stored.
    if (!target.getUUID().equals(state.target)) {
      npc.getNavigation().stop();
      state.reset();
      TacticalPositions.release(npc.getUUID());
      state.target = target.getUUID();
    }
    long now = level.getGameTime();
    // Being hurt opens a 60-tick counter window, which feeds the context and can trigger an ambush
    // below.
    if (npc.hurtTime > 0) {
      state.counterUntil = now + 60L;
    }
    if (state.activeMovement
        && state.destination != null
        && npc.getNavigation().isDone()
        && npc.position().distanceToSqr(GroundSurface.center(npc.level(), state.destination)) > 2.0) {
      state.nextDecision = Math.min(state.nextDecision, now);
    }
    // Only the rising edge of the target's swing counts; that edge within 8 blocks (64 squared),
    // or hurtTime above 7, forces an immediate decision.
    boolean swingStarted = target.swinging && !state.enemySwinging;
    state.enemySwinging = target.swinging;
    if (swingStarted && npc.distanceToSqr(target) < 64.0 || npc.hurtTime > 7) {
      state.nextDecision = Math.min(state.nextDecision, now);
    }
    if (now < state.nextDecision) {
      return;
    }
    if (!permitDecision(level, npc)) {
      return;
    }
    // After a swing the next decision comes 2 to 5 ticks later (nextInt(4) gives 0 to 3),
    // otherwise 6 to 13 ticks later.
    state.nextDecision = now + (swingStarted ? 2 + npc.getRandom().nextInt(4) : 6 + npc.getRandom().nextInt(8));
    WeaponRole role = WeaponRole.classify(npc.inventory.getProjectile() != null, npc.stats.ranged.getMeleeRange());
    // Hybrid NPCs fight as melee inside melee range, and once engaged they get 1.5 extra blocks:
    // with melee range 3 they stay melee until the target is beyond 4.5.
    if (role == WeaponRole.HYBRID) {
      state.meleeEngaged = npc.isInRange(
          target, npc.stats.ranged.getMeleeRange() + (state.meleeEngaged ? 1.5 : 0.0));
      if (state.meleeEngaged) {
        role = WeaponRole.MELEE;
      }
    } else {
      state.meleeEngaged = false;
    }
    // Non-group tactics build a single-member membership here instead of asking SquadService.
    SquadService.Membership membership =
        selected.group()
            ? SquadService.membership(npc, data.zenvania$getSquad())
            : new SquadService.Membership(
                1,
                Math.floorMod(npc.getId(), 2),
                npc.getUUID(),
                npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()),
                true,
                null,
                null,
                2.0,
                1);
    Vec3 toward = target.position().subtract(npc.position());
    double distance = toward.horizontalDistance();
    // Relative velocity projected on the direction to the target: below -0.05 counts as closing
    // and above 0.06 as opening when passed to the timing.
    double radialSpeed =
        target.getDeltaMovement().subtract(npc.getDeltaMovement()).dot(toward.normalize());
    state.timing.update(
        now,
        target.swinging && distance < 8.0,
        radialSpeed < -0.05,
        radialSpeed > 0.06,
        npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()),
        npc.getRandom()::nextInt);
    // Fixed at the first decision for each target: the horizontal unit vector from target to NPC,
    // or +X when they are under 0.01 blocks apart.
    if (state.approach == null) {
      state.approach =
          distance < 1.0E-2 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-toward.x / distance, 0.0, -toward.z / distance);
    }
    Vec3 away = membership.approach() == null ? state.approach : membership.approach();
    Vec3 side = new Vec3(-away.z, 0.0, away.x);
    // narrow means a tile two blocks to either side is not standable; rough means the tile three
    // blocks toward the target is not.
    boolean narrow =
        !TacticalPositions.standable(
                npc,
                npc.blockPosition().offset((int) Math.round(side.x * 2.0), 0, (int) Math.round(side.z * 2.0)))
            || !TacticalPositions.standable(
                npc,
                npc.blockPosition()
                    .offset((int) Math.round(-side.x * 2.0), 0, (int) Math.round(-side.z * 2.0)));
    boolean rough =
        !TacticalPositions.standable(
            npc,
            npc.blockPosition()
                .offset((int) Math.round(toward.x / Math.max(1.0, distance) * 3.0), 0,
                    (int) Math.round(toward.z / Math.max(1.0, distance) * 3.0)));
    // A flanking or pincer NPC on its staging tile gets 65 to 125 ticks during which the context
    // sees distance capped at 4.
    boolean staged =
        (state.active == TacticType.FLANKING || state.active == TacticType.PINCER)
            && state.destination != null
            && npc.position().distanceToSqr(GroundSurface.center(npc.level(), state.destination)) < 2.0;
    if (staged) {
      state.engagedUntil = now + 65L + npc.getRandom().nextInt(61);
    }
    // Group tactics pick a side from slot parity times the squad's flank side; solo tactics use
    // the side chosen by the timing.
    TacticalContext context =
        new TacticalContext(
            role,
            npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()),
            target.getHealth() / Math.max(1.0F, target.getMaxHealth()),
            now < state.engagedUntil ? Math.min(4.0, distance) : distance,
            npc.stats.ranged.getRange(),
            npc.stats.ranged.getMeleeRange(),
            npc.getSensing().hasLineOfSight(target),
            now < state.counterUntil,
            target instanceof Mob mob && mob.getTarget() == npc || target.getLastHurtMob() == npc,
            membership.members(),
            membership.slot(),
            now,
            npc.getId(),
            membership.leaderHealth(),
            narrow,
            rough,
            state.timing.attackPhase,
            selected.group() ? (((membership.slot() & 1) == 0 ? 1 : -1) * membership.flankSide()) : state.timing.side,
            state.timing.rangeScale);
    TacticType chosen = selected == TacticType.AUTO ? AutoTactic.choose(context) : selected;
    // Under AUTO, a switch inside the actionUntil window is refused unless the NPC or its leader
    // is at or below 25% health; each real switch sets a new 24 to 70 tick window.
    if (state.active != chosen && now < state.actionUntil && selected == TacticType.AUTO) {
      if (context.health() > 0.25 && context.leaderHealth() > 0.25) {
        chosen = state.active;
      }
    }
    if (state.active != chosen) {
      state.actionUntil = now + 24L + npc.getRandom().nextInt(47);
    }
    state.active = chosen;
    state.leader = membership.leader();
    if (chosen == TacticType.FORMATION) {
      FormationController.tick(npc, data);
      return;
    }
    Decision decision = TacticDecisions.decide(chosen, context);
    // Retreating flankers mirror their lateral offset by the squad's flank side.
    if (chosen == TacticType.FLANKING && decision.forward() < 0.0) {
      decision =
          new Decision(
              decision.forward(),
              decision.lateral() * membership.flankSide(),
              decision.speed(),
              decision.cover(),
              decision.allowAttack());
    }
    // These tactics replace the Decision with the timing cycle: while retreating, go 6 blocks
    // beyond preferred range at speed 1.35 and attack only when ranged; otherwise hold preferred
    // range and attack.
    if (chosen == TacticType.HIT_AND_RUN
        || chosen == TacticType.KITING && context.melee()
        || chosen == TacticType.SKIRMISH) {
      decision =
          state.timing.retreating(now)
              ? new Decision(context.preferredRange() + 6.0, context.side() * 2.0, 1.35, false, !context.melee())
              : new Decision(
                  context.preferredRange(),
                  context.side() * context.attackLateral(2.0),
                  1.2,
                  false,
                  true);
    }
    boolean ambush = chosen == TacticType.AMBUSH || chosen == TacticType.GROUP_AMBUSH;
    // Ambushers remember their start tile and stay in cover until the target is within 4 blocks,
    // they are hit, or the squad reports a trigger; the flag stays set until reset.
    if (ambush) {
      if (state.ambushOrigin == null) {
        state.ambushOrigin = npc.blockPosition();
      }
      if (distance <= 4.0 || now < state.counterUntil) {
        state.ambushTriggered = true;
      }
      if (chosen == TacticType.GROUP_AMBUSH && SquadService.ambushTriggered(npc, membership)) {
        state.ambushTriggered = true;
      }
      if (state.ambushTriggered) {
        decision =
            new Decision(context.preferredRange(), context.side() * context.attackLateral(2.0), 1.3, false, true);
      } else {
        decision = Decision.cover(false);
      }
    }
    // Each axis is clamped to the tactic radius: radius 6 with forward 10 gives 6.
    double radius = data.zenvania$getTacticRadius();
    double forward = Math.max(-radius, Math.min(radius, decision.forward()));
    double lateral = Math.max(-radius, Math.min(radius, decision.lateral()));
    // When heading past attack distance, away comes from the current line to the target instead of
    // the stored approach.
    if (forward > context.preferredRange() + 0.5 && distance > 1.0E-2) {
      away = new Vec3(-toward.x / distance, 0.0, -toward.z / distance);
      side = new Vec3(-away.z, 0.0, away.x);
    }
    // Attack offsets shrink to weapon reach, either 80% of the larger of melee range and twice the
    // width, or 85% of ranged range with a floor of 0.5. With forward 3, lateral 4 and reach 2.5,
    // the scale is 0.5, which gives 1.5 and 2.
    if (!decision.cover() && decision.allowAttack() && forward >= 0.0 && forward <= context.preferredRange() + 0.5) {
      double weaponRange =
          context.melee()
              ? Math.max(npc.stats.melee.getRange(), npc.getBbWidth() * 2.0F) * 0.8
              : Math.max(0.5, npc.stats.ranged.getRange() * 0.85);
      double length = Math.hypot(forward, lateral);
      if (length > weaponRange) {
        forward *= weaponRange / length;
        lateral *= weaponRange / length;
      }
    }
    Vec3 anchor = target.position();
    // The anchor leads the target by its horizontal velocity times leadTicks, capped at 1.5
    // blocks, and is used only outside cover and when the led tile is standable.
    Vec3 lead = target.getDeltaMovement().multiply(1.0, 0.0, 1.0).scale(state.timing.leadTicks);
    if (lead.horizontalDistance() > 1.5) {
      lead = lead.normalize().scale(1.5);
    }
    if (!decision.cover() && TacticalPositions.standable(npc, BlockPos.containing(anchor.add(lead)))) {
      anchor = anchor.add(lead);
    }
    Vec3 desired = anchor.add(away.scale(forward)).add(side.scale(lateral));
    boolean allowAttack = decision.allowAttack();
    BlockPos destination;
    if (decision.cover()) {
      BlockPos cover = TacticalPositions.findCover(npc, state, (int) radius, !ambush && !context.melee());
      // Without cover, ambushers stay put and hold fire, while others fall back to preferred range
      // along away.
      if (cover == null) {
        desired =
            ambush
                ? npc.position()
                : target.position().add(away.scale(context.preferredRange()));
        destination = TacticalPositions.resolve(npc, desired, false);
        allowAttack = !ambush;
      } else {
        destination = cover;
        boolean arrived =
            npc.position().distanceToSqr(GroundSurface.center(npc.level(), cover)) < 2.0;
        // Ranged non-ambushers in cover may move to a peek tile when the timing allows, and may
        // attack from it.
        if (!ambush && !context.melee()
            && state.timing.peek(now, arrived, npc.hurtTime > 0, npc.getRandom()::nextInt)) {
          BlockPos peek = TacticalPositions.peek(npc, cover);
          if (peek != null) {
            destination = peek;
            allowAttack = true;
          }
        }
      }
    } else {
      // Out of sight, a ranged attacker bound for an attack position moves toward the target's own
      // position instead.
      if (!context.visible()
          && !context.melee()
          && chosen != TacticType.FORMATION
          && !ambush
          && decision.allowAttack()
          && decision.forward() >= 0.0
          && decision.forward() <= context.preferredRange() + 0.5) {
        desired = target.position();
      }
      destination = TacticalPositions.resolve(npc, desired, false);
    }
    state.allowAttack = allowAttack;
    state.activeMovement = true;
    state.concealing = decision.cover() && state.coverDestination != null;
    state.destination = destination;
    // Destinations over 8 blocks away (64 squared) go through a squad flow-field waypoint, and the
    // code falls back to the destination if that waypoint is not standable.
    BlockPos waypoint =
        npc.position().distanceToSqr(GroundSurface.center(npc.level(), destination)) > 64.0
            ? FlowFieldService.waypoint(npc, destination, data.zenvania$getSquad())
            : destination;
    if (!TacticalPositions.standable(npc, waypoint)) {
      waypoint = destination;
    }
    // Reservations are rebuilt on each decision: the destination, the cover tile when hiding, and
    // a resolved intermediate waypoint.
    TacticalPositions.release(npc.getUUID());
    TacticalPositions.reserve(npc, destination);
    if (decision.cover() && state.coverDestination != null) {
      TacticalPositions.reserve(npc, state.coverDestination);
    }
    if (!waypoint.equals(destination)) {
      waypoint = TacticalPositions.resolve(npc, GroundSurface.center(npc.level(), waypoint), false);
      TacticalPositions.reserve(npc, waypoint);
    }
    move(npc, waypoint, decision.speed());
  }

  /**
   * Records target and speed for keepMoving even if navigation is then skipped, and keeps
   * submitting set only around the navigation call.
   */
  public static void move(EntityNPCInterface npc, BlockPos destination, double speed) {
    if (!(npc.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
      return;
    }
    TacticsState current = state(npc);
    if (current != null) {
      current.moveTarget = destination;
      current.moveSpeed = speed;
    }
    submitting = true;
    try {
      // Only on the tile itself: beside it (in cover next to its peek tile) the NPC is not there yet.
      if (npc.blockPosition().equals(destination)
          && npc.position().distanceToSqr(GroundSurface.center(npc.level(), destination)) < 0.65) {
        npc.getNavigation().stop();
        npc.setSprinting(false);
      } else {
        npc.getNavigation()
            .moveTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5, speed);
      }
    } finally {
      submitting = false;
    }
  }

  /**
   * Asks the shared budget whether this NPC may run a decision on the current server tick.
   */
  private static boolean permitDecision(ServerLevel level, EntityNPCInterface npc) {
    return decisionBudget.acquire(level.getServer(), level.getServer().getTickCount(), npc.getUUID());
  }

  /**
   * Frees reserved tiles even when the NPC has no tactics state.
   */
  public static void removed(EntityNPCInterface npc) {
    TacticalPositions.release(npc.getUUID());
    TacticsState state = state(npc);
    if (state != null) {
      state.reset();
    }
  }

  /**
   * True only while the NPC is hidden in cover from the same target tactics are tracking.
   */
  public static boolean retainHiddenTarget(EntityNPCInterface npc, Entity target) {
    TacticsState state = state(npc);
    return active(npc)
        && state.concealing
        && target != null
        && target.getUUID().equals(state.target);
  }

  /**
   * Reports contact to the timing with the current health fraction, but only while tactics are
   * active.
   */
  public static void attacked(EntityNPCInterface npc) {
    TacticsState state = state(npc);
    if (state == null || !active(npc)) {
      return;
    }
    long now = npc.level().getGameTime();
    state.timing.contact(
        now, npc.getHealth() / Math.max(1.0F, npc.getMaxHealth()), npc.getRandom()::nextInt);
  }
}
