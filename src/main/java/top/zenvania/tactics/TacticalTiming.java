package top.zenvania.tactics;

import java.util.function.IntUnaryOperator;

/**
 * Per-NPC attack, retreat and peek timing, in game ticks. random is bound to the NPC's
 * nextInt(bound), so the class stays free of Minecraft types.
 */
public final class TacticalTiming {
  public boolean attackPhase;
  public double side;
  public double rangeScale;
  public double leadTicks;
  private long phaseUntil;
  private long retreatUntil;
  private long hideUntil;
  private long peekUntil;
  private boolean peeking;

  public TacticalTiming() {
    reset();
  }

  public void reset() {
    attackPhase = true;
    side = 1.0;
    rangeScale = 1.0;
    leadTicks = 4.0;
    phaseUntil = 0L;
    retreatUntil = 0L;
    hideUntil = 0L;
    peekUntil = 0L;
    peeking = false;
  }

  /**
   * Advances the attack/back-off cycle: attack windows last 40 to 79 ticks and back-offs 15 to 34.
   * A close swing ends the attack window at once and may switch sides; a closing target cuts the
   * window to 10 ticks, an opening one cuts a back-off to 5. Low health raises rangeScale up to
   * 1.25 at zero health; leadTicks is 8 against an opening target, 2 against a closing one, else 4.
   */
  public void update(
      long now, boolean enemySwinging, boolean closing, boolean opening, double health, IntUnaryOperator random) {
    rangeScale = 1.0 + Math.max(0.0, 0.5 - health) * 0.5;
    leadTicks = opening ? 8.0 : closing ? 2.0 : 4.0;
    if (phaseUntil == 0L) {
      phaseUntil = now + 40L + random.applyAsInt(40);
    }
    if (attackPhase && enemySwinging) {
      phaseUntil = now;
      if (random.applyAsInt(2) == 0) {
        side = -side;
      }
    } else if (attackPhase && closing) {
      phaseUntil = Math.min(phaseUntil, now + 10L);
    } else if (!attackPhase && opening) {
      phaseUntil = Math.min(phaseUntil, now + 5L);
    }
    if (now >= phaseUntil) {
      attackPhase = !attackPhase;
      phaseUntil = now + (attackPhase ? 40L + random.applyAsInt(40) : 15L + random.applyAsInt(20));
    }
  }

  public boolean retreating(long now) {
    return now < retreatUntil;
  }

  /**
   * Hides 25 to 59 ticks after arriving in cover, then peeks for 20 to 39 ticks. Being hurt ends a
   * peek and hides for 30 to 59 ticks; leaving cover restarts the hiding.
   */
  public boolean peek(long now, boolean arrived, boolean hurt, IntUnaryOperator random) {
    if (hurt) {
      peeking = false;
      hideUntil = Math.max(hideUntil, now + 30L + random.applyAsInt(30));
      return false;
    }
    if (peeking) {
      if (now < peekUntil) {
        return true;
      }
      peeking = false;
      hideUntil = now + 25L + random.applyAsInt(35);
      return false;
    }
    if (!arrived) {
      hideUntil = 0L;
      return false;
    }
    if (hideUntil == 0L) {
      hideUntil = now + 25L + random.applyAsInt(35);
    }
    if (now < hideUntil) {
      return false;
    }
    peeking = true;
    peekUntil = now + 20L + random.applyAsInt(20);
    return true;
  }

  /**
   * Just attacked: retreat for 20 to 35 ticks, up to twice as long at low health, then attack
   * again; one time in three the side switches.
   */
  public void contact(long now, double health, IntUnaryOperator random) {
    retreatUntil = now + Math.round((20 + random.applyAsInt(16)) * (1.0 + Math.max(0.0, 0.5 - health) * 2.0));
    attackPhase = false;
    phaseUntil = retreatUntil;
    if (random.applyAsInt(3) == 0) {
      side = -side;
    }
  }
}
