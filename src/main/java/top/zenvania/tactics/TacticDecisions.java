/*
 * Maps a TacticType to the Decision for the current TacticalContext, delegating every type except
 * ASSAULT and NONE to a per-tactic class from the group or individual package. ASSAULT and NONE
 * are built inline: ASSAULT closes in at speed 1.3, while NONE uses speed 1 with zero offsets, no
 * cover and attacks allowed.
 */
package top.zenvania.tactics;

import top.zenvania.tactics.group.Advance;
import top.zenvania.tactics.group.Ambush;
import top.zenvania.tactics.group.AutoTactic;
import top.zenvania.tactics.group.Flanking;
import top.zenvania.tactics.group.Formation;
import top.zenvania.tactics.group.PincerMovement;
import top.zenvania.tactics.group.Retreat;
import top.zenvania.tactics.group.Skirmish;
import top.zenvania.tactics.group.TakeCover;
import top.zenvania.tactics.individual.Aggressive;
import top.zenvania.tactics.individual.Berserker;
import top.zenvania.tactics.individual.Counterattack;
import top.zenvania.tactics.individual.Evasive;
import top.zenvania.tactics.individual.HitAndRun;
import top.zenvania.tactics.individual.Kiting;
import top.zenvania.tactics.individual.Opportunistic;
import top.zenvania.tactics.individual.OpportunisticRetreat;
import top.zenvania.tactics.individual.Strafing;

public final class TacticDecisions {

  /**
   * No instances; only the static decide is used.
   */
  private TacticDecisions() {}

  public static Decision decide(TacticType type, TacticalContext c) {
    return switch (type) {
      case ASSAULT -> Decision.advance(1.3);
      case FLANKING -> Flanking.decide(c);
      case PINCER -> PincerMovement.decide(c);
      case COVER -> TakeCover.decide(c);
      case GROUP_AMBUSH -> Ambush.decide(c);
      case RETREAT -> Retreat.decide(c);
      case ADVANCE -> Advance.decide(c);
      case SKIRMISH -> Skirmish.decide(c);
      case FORMATION -> Formation.decide(c);
      // AUTO resolves to whatever type AutoTactic.choose picks and decides again with the same
      // context.
      case AUTO -> decide(AutoTactic.choose(c), c);
      case AGGRESSIVE -> Aggressive.decide(c);
      case EVASIVE -> Evasive.decide(c);
      case KITING -> Kiting.decide(c);
      case HIT_AND_RUN -> HitAndRun.decide(c);
      case BERSERKER -> Berserker.decide(c);
      case OPPORTUNISTIC -> Opportunistic.decide(c);
      case COUNTERATTACK -> Counterattack.decide(c);
      // Fully qualified because the imported Ambush is the group-package class used for
      // GROUP_AMBUSH.
      case AMBUSH -> top.zenvania.tactics.individual.Ambush.decide(c);
      case STRAFING -> Strafing.decide(c);
      case CONDITIONAL_RETREAT -> OpportunisticRetreat.decide(c);
      case NONE -> new Decision(0, 0, 1, false, true);
    };
  }

}
