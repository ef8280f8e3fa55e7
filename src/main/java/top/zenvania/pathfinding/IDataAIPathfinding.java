package top.zenvania.pathfinding;

/** Pathfinding settings exposed on NPC DataAI. */
public interface IDataAIPathfinding {
    /**
     * Per-NPC settings. The world-wide mode lives in DefaultPathfinding, which limits it to 0..7.
     */
    int zenvania$getWallPreference();
    void zenvania$setWallPreference(int value);

    double zenvania$getComfortDistance();
    void zenvania$setComfortDistance(double value);

    /**
     * MixinDataAI clamps this per-NPC mode to 0..7, when set and when loaded.
     */
    int zenvania$getMode();
    void zenvania$setMode(int value);

    boolean zenvania$getAllowSprint();
    void zenvania$setAllowSprint(boolean value);

    int zenvania$getWalkTendency();
    void zenvania$setWalkTendency(int value);

    int zenvania$getJumpTendency();
    void zenvania$setJumpTendency(int value);

    int zenvania$getParkourMaxDist();
    void zenvania$setParkourMaxDist(int value);

    int zenvania$getChaseJumpInterval();
    void zenvania$setChaseJumpInterval(int value);
}
