/*
 * Remembers only the first failed takeoff, so target returns that point instead of the chase goal
 * until returned or reset clears it.
 */
package top.zenvania.pathfinding;

final class ParkourRecovery {
    private GridPos takeoff;

    void failed(GridPos from) { if (takeoff == null) takeoff = from; }
    boolean returning() { return takeoff != null; }
    GridPos target(GridPos chaseGoal) { return takeoff == null ? chaseGoal : takeoff; }
    void returned() { takeoff = null; }
    void reset() { takeoff = null; }
}
