/*
 * Builds a tree of shortest paths into one goal cell over a square grid of standing heights, so
 * any cell can be followed step by step toward the goal. All the work happens in the constructor,
 * and the three accessors only read the finished arrays. Cells holding Integer.MIN_VALUE are
 * blocked and are never entered.
 */
package top.zenvania.tactics.flow;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Cell orders the queue by cost alone. Every cell keeps next -1 and infinite distance when the
 * goal is out of range or blocked, or when it is never reached, and an interrupt leaves the
 * results partial.
 */
public final class FlowField { private record Cell(int index, double cost) implements Comparable<Cell> { @Override public int compareTo(Cell other) { return Double.compare(cost, other.cost); } } private final int width, depth; private final int[] heights; private final int[] next; private final double[] distance;
    // Dijkstra outward from the goal; next[i] holds the neighbour one step closer to the goal.
    public FlowField(int width, int depth, int[] heights, int goal) { if (width <= 0 || depth <= 0 || heights.length != width * depth) throw new IllegalArgumentException("Invalid field"); this.width = width; this.depth = depth; this.heights = heights.clone(); next = new int[heights.length]; distance = new double[heights.length]; Arrays.fill(next, -1); Arrays.fill(distance, Double.POSITIVE_INFINITY); if (goal < 0 || goal >= heights.length || heights[goal] == Integer.MIN_VALUE) return; var open = new PriorityQueue<Cell>(); open.add(new Cell(goal, 0)); distance[goal] = 0; next[goal] = goal;
        while (!open.isEmpty()) { if (Thread.currentThread().isInterrupted()) return; var current = open.poll(); if (current.cost() > distance[current.index()]) continue; int x = current.index() % width, z = current.index() / width;
            // Edges are relaxed backwards: a neighbour that can step onto the current cell gets
            // the current cell as its next. A step may change height by at most one block and
            // costs 1 plus 1.2 per block, so a one-block climb from cost 4 gives 6.2.
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) { int px = x+d[0], pz = z+d[1]; if (px < 0 || px >= width || pz < 0 || pz >= depth) continue; int previous = pz*width+px; if (heights[previous] == Integer.MIN_VALUE || Math.abs(heights[previous]-heights[current.index()]) > 1) continue; double cost = current.cost() + 1 + Math.abs(heights[previous]-heights[current.index()])*1.2; if (cost < distance[previous]) { distance[previous] = cost; next[previous] = current.index(); open.add(new Cell(previous, cost)); } } } }
    /**
     * Only next checks bounds, returning -1 outside the grid.
     */
    public int next(int index) { return index >= 0 && index < next.length ? next[index] : -1; } public int height(int index) { return heights[index]; } public double distance(int index) { return distance[index]; }
}
