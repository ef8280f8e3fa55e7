// Stand-in for Minecraft 1.21's Path (net.minecraft.world.level.pathfinder), written from the mod's callers.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A list of nodes with a cursor at the next node to walk to. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public void advance() { nextNodeIndex++; }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void setNextNodeIndex(int index) { nextNodeIndex = index; }
    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int index) { return nodes.get(index); }
    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }

    @Override public String toString() { return "Path{next=" + nextNodeIndex + ", nodes=" + nodes + ", target=" + target + "}"; }
}
