/*
 * Accessors for an NPC's tactic id, squad number and tactic radius, implemented by the NPC's ais
 * object.
 */
package top.zenvania.tactics;

public interface ITacticsData {
  int zenvania$getTactic();

  void zenvania$setTactic(int tactic);

  int zenvania$getSquad();

  void zenvania$setSquad(int squad);

  int zenvania$getTacticRadius();

  void zenvania$setTacticRadius(int radius);
}
