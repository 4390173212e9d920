package puzzleinfo;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Operator;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

/**
 * The known sum of a set of cells: sum cages lying wholly inside count with their total, other
 * cells with their value.
 */
public final class SelectionSum {
    private final Board board;

    public SelectionSum(Board board) {
        this.board = board;
    }

    /**
     * -1 when a cell outside every whole sum cage has no value.
     */
    public int sumOf(Set<Position> cells) {
        final Set<Position> rest = new HashSet<>(cells);
        int sum = 0;
        for (Cage cage : board.getCages()) {
            if (cage.unitType == Operator.SUM && cells.containsAll(cage.positions)) {
                sum += cage.value;
                rest.removeAll(cage.positions);
            }
        }
        for (Position p : rest) {
            final Board.Cell cell = board.getCell(p);
            if (!cell.hasValue()) {
                return -1;
            }
            sum += cell.getValue();
        }
        return sum;
    }
}
