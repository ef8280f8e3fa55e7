// Stand-in for Minecraft 1.21's Node (net.minecraft.world.level.pathfinder), written from the mod's callers.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x, y, z;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "Node{" + x + ", " + y + ", " + z + "}"; }
}
