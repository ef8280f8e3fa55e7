/*
 * Snapshot of what a tactic needs to decide one step: the NPC's weapon role and health, the
 * target's health and distance, squad size and slot, and terrain flags. Helper methods derive
 * melee status, a preferred distance and a capped lateral offset.
 */
package top.zenvania.tactics;

public record TacticalContext(
    WeaponRole role,
    double health,
    double enemyHealth,
    double distance,
    double range,
    int meleeRange,
    boolean visible,
    boolean recentHurt,
    boolean enemyFocused,
    int members,
    int slot,
    long time,
    int identity,
    double leaderHealth,
    boolean narrow,
    boolean rough,
    boolean attackPhase,
    double maneuverSide,
    double rangeScale) {

  /**
   * Shorter form assumes an attack phase and a range scale of 1, and takes the side from slot
   * parity: slots 0 and 2 give 1, slots 1 and -1 give -1.
   */
  public TacticalContext(
      WeaponRole role,
      double health,
      double enemyHealth,
      double distance,
      double range,
      int meleeRange,
      boolean visible,
      boolean recentHurt,
      boolean enemyFocused,
      int members,
      int slot,
      long time,
      int identity,
      double leaderHealth,
      boolean narrow,
      boolean rough) {
    this(
        role,
        health,
        enemyHealth,
        distance,
        range,
        meleeRange,
        visible,
        recentHurt,
        enemyFocused,
        members,
        slot,
        time,
        identity,
        leaderHealth,
        narrow,
        rough,
        true,
        (slot & 1) == 0 ? 1 : -1,
        1);
  }

  public double side(){
    return maneuverSide;
  }

  public double preferredRange() {
    if (melee()) {
      return 1.2;
    }
    // Ranged example with scale 1: range 10 gives min(9, max(3, 6)) = 6, and range 2 gives min(1,
    // 3) = 1; the outer max keeps the result at least 1 even for a range below 2 or a zero scale.
    return Math.max(
        1,
        Math.min(
            Math.max(1, range - 1),
            Math.max(3, Math.min(18, range * 0.6)) * rangeScale));
  }

  public boolean melee() {
    // HYBRID counts as melee only while the target is within meleeRange.
    return role == WeaponRole.MELEE ||
        role == WeaponRole.HYBRID && distance <= meleeRange;
  }

  public double attackLateral(double amount) {
    // Melee sideways movement is capped at 0.7; ranged roles keep the full amount.
    return melee() ? Math.min(0.7, amount) : amount;
  }
}
