/*
 * Shortens a route by skipping walking steps wherever a straight ground walk is clear, and keeps
 * the route's target, reached flag and cost.
 */
package top.zenvania.pathfinding;

import java.util.ArrayList;
import java.util.List;

public final class ThetaPathSmoother {
    private ThetaPathSmoother() {}
    /**
     * From each anchor, takes the farthest step reachable through consecutive WALK steps with a
     * clear line. Routes of under three steps are returned as given.
     */
    public static PlannedRoute smooth(TerrainSnapshot terrain,PlannedRoute route){if(route==null||route.steps().size()<3)return route;List<PlannedRoute.Step>steps=route.steps();ArrayList<PlannedRoute.Step>smoothed=new ArrayList<>();smoothed.add(steps.get(0));int anchor=0;while(anchor<steps.size()-1){int next=anchor+1;for(int candidate=anchor+2;candidate<steps.size()&&steps.get(candidate-1).action()==PlannedRoute.Action.WALK&&steps.get(candidate).action()==PlannedRoute.Action.WALK;candidate++)if(terrain.groundLineClear(steps.get(anchor).position(),steps.get(candidate).position()))next=candidate;smoothed.add(steps.get(next));anchor=next;}return new PlannedRoute(smoothed,route.target(),route.reached(),route.cost());}
}
