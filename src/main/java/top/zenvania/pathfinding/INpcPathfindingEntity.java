package top.zenvania.pathfinding;

import net.minecraft.world.entity.ai.navigation.PathNavigation;

/** Navigation hooks exposed on NPC entities for the vanilla and enhanced navigators. */
public interface INpcPathfindingEntity {
    /**
     * Both navigators are exposed, so either can be used for the same NPC.
     */
    PathNavigation zenvania$getVanillaNavigation();
    PathNavigation zenvania$getEnhancedNavigation();
    void zenvania$refreshNavigationMode();
    void zenvania$clearEnhancedState();
    void zenvania$requestAiRefresh();
}
