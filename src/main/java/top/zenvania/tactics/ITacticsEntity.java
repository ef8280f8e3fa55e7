/*
 * Lets an entity hand its TacticsState to tactic code.
 */
package top.zenvania.tactics;

public interface ITacticsEntity {
  TacticsState zenvania$tacticsState();
}
