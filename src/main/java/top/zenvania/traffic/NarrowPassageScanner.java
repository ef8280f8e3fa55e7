package top.zenvania.traffic;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.ToIntFunction;

import top.zenvania.pathfinding.GridPos;

/**
 * Incremental flood-fill for narrow passage geometry, scanning a bounded number
 * of cells per call. Neighbours include the four cardinal directions and their
 * one-block step up and drop down variants.
 */
public final class NarrowPassageScanner {
    /**
     * Each cardinal move is tried level, one up and one down, giving 12 neighbours per cell.
     */
    private static final int[] DX = {1, -1, 0, 0}, DZ = {0, 0, 1, -1}, DY = {0, 1, -1};
    private final ArrayDeque<GridPos> pending = new ArrayDeque<>();
    private final Set<GridPos> seen = new HashSet<>(), cells = new HashSet<>();

    /**
     * The seed is marked seen so it is never queued twice.
     */
    public NarrowPassageScanner(GridPos seed) { pending.add(seed); seen.add(seed); }
    /** Returns 2 for narrow cells and 1 otherwise; cells without diagonal openings always count as narrow. */
    public static int classify(int cardinalOpen, int diagonalOpen) {
        // Wide only if some diagonal is open and either more than 2 cardinals or more than 1
        // diagonal are open. (2,1) is narrow and (3,1) is wide.
        return diagonalOpen != 0 && (cardinalOpen > 2 || diagonalOpen > 1) ? 1 : 2;
    }
    public boolean advance(ToIntFunction<GridPos> classifier, int maxCells) {
        // The budget counts every dequeued cell, rejected ones included. It returns true once the
        // frontier is empty.
        while (maxCells-- > 0 && !pending.isEmpty()) {
            GridPos p = pending.removeFirst();
            // Wide cells stop the fill but stay in seen, so they are never rechecked.
            if (classifier.applyAsInt(p) != 2) continue;
            cells.add(p);
            for (int i = 0; i < DX.length; i++) for (int dy : DY) {
                GridPos n = p.offset(DX[i], dy, DZ[i]);
                if (seen.add(n)) pending.addLast(n);
            }
        }
        return pending.isEmpty();
    }
    public Set<GridPos> cells() { return Set.copyOf(cells); }
}
