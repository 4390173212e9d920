/*
 * Summarises a batch of solver moves. The description picks an empty, incomplete or complete text,
 * depending on whether the batch has moves and whether it ends with a simple move; the move count
 * chooses the plural. Only a batch that ends with a simple move gets details. For those, the last
 * move's starting and resulting boards are compared, and each modifiable empty cell that holds a
 * value in the result is listed with that value. The hint's board is the batch's start.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import solver.BatchMove;
import solver.BatchMoves;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class SummaryHint extends BaseHint {

    private final BatchMoves moves;

    public SummaryHint(BatchMoves moves) {
        this.moves = moves;
    }

    @Override
    public void addDetails(HintMessages details) {
        if (moves.endsWithSimpleMove()) {
            // Only the last move is examined, taking its board before the move and its result.
            BatchMove lastMove = moves.get(moves.size() - 1);

            Board puzzle = lastMove.getPuzzle();
            Board solvedPuzzle = lastMove.getResult();

            Board.CellIterable puzzleCells = puzzle.getModifiableEmptyCells();
            // LinkedHashSet keeps the order of getModifiableEmptyCells, which becomes the order of
            // the detail lines.
            Set<Board.Cell> solvedCells = puzzleCells.stream()
                    .filter(cell -> isCellSolved(solvedPuzzle, cell))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            for (Board.Cell cell : solvedCells) {
                // The value comes from the result board, because the cell is empty on the starting
                // board.
                int value = solvedPuzzle.getCell(cell.getPosition()).getValue();
                details.addFormatted(
                        R.string.hint_detail_solved_cell,
                        positionHtml(cell.getPosition()),
                        boldNumber(value)
                );
            }
        }
    }

    private static boolean isCellSolved(Board solution, Board.Cell cell) {
        Position position = cell.getPosition();
        return solution.getCell(position).hasValue();
    }

    @Override
    public void addDescription(HintMessages details) {
        int size = moves.size();
        // An empty batch gets its own text; otherwise the move count chooses the plural form of
        // the incomplete or complete text.
        if (moves.isEmpty()) {
            details.addText(R.string.hint_summary_description_empty);
        } else if (!moves.endsWithSimpleMove()) {
            details.addQuantityFormatted(size, R.plurals.hint_summary_description_incomplete, size);
        } else {
            details.addQuantityFormatted(size, R.plurals.hint_summary_description_complete, size);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_summary_title);
    }

    @Override
    Board getPuzzle() {
        // The batch's starting board, not the board after any of its moves.
        return moves.getStart();
    }
}
