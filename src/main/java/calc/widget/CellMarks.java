/*
 * Records a mark code for each board position: 0 for a plain or common-peer mark, 1 for added and
 * 2 for removed. Every mark call writes into one shared map, so a later call overwrites an earlier
 * code for the same position.
 */
package calc.widget;

import app.puzzle.Board;
import app.puzzle.Cage;

import com.mimevel.util.Position;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CellMarks {

    /**
     * Maps each position to its mark code (0, 1 or 2); package-private, so other classes in this
     * package can read it directly.
     */
    final Map<Position, Integer> marks = new HashMap<>();

    private void put(int value, Position position) {
        marks.put(position, value);
    }

    @SuppressLint("NewApi")
    private void markAll(Set<Position> cells, int value) {
        cells.forEach(c -> put(value, c));
    }

    public void markAs(Set<Position> cells) {
        markAll(cells, 0);
    }

    public void markCommonCandidates(Board board, Set<Position> cells) {
        if (cells.isEmpty())
            return;

        // Starts as the first cell's peers and is narrowed to the peers that every cell shares;
        // the isEmpty return above keeps it non-null here.
        Set<Position> candidates = null;
        for (var c : cells) {
            var peers = board.getCell(c).getPeers();
            if (candidates == null)
                candidates = new HashSet<>(peers);
            else
                candidates.retainAll(peers);
        }

        markAs(candidates);
    }

    public void markAsRemoved(Set<Position> cells) {
        markAll(cells, 2);
    }

    public void markFromState(Cage state) {
        if (state == null)
            return;

        markAsAdded(state.positions);
    }

    public void markAsAdded(Set<Position> positions) {
        markAll(positions, 1);
    }
}
