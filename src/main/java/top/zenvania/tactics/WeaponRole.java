/*
 * Classifies an NPC's weapon: no projectile means melee, and with one, positive melee range means
 * hybrid.
 */
package top.zenvania.tactics;

public enum WeaponRole {
  MELEE,
  RANGED,
  HYBRID;

  public static WeaponRole classify(boolean projectile, int meleeRange) {
    return !projectile ? MELEE : meleeRange > 0 ? HYBRID : RANGED;
  }

  public boolean ranged() {
    return this != MELEE;
  }
}
