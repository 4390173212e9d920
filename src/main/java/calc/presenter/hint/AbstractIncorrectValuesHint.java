/*
 * Compares the player's board with a solved board to find wrong entries and marks them for
 * display. reset builds three sets from the two boards. The first holds modifiable cells with a
 * value where the solved cell has none. The second holds modifiable empty cells with candidates
 * where the solved cell has none. The third holds regions with exclusions in puzzle but none in
 * solvedPuzzle. highlightUnits then marks each set, so reset must run before highlightUnits; until
 * then the fields are null.
 */
package calc.presenter.hint;

import app.puzzle.Board;
import app.puzzle.Cage;

import android.annotation.SuppressLint;

import calc.widget.PuzzleDecorations;

import com.mimevel.util.Position;

import java.util.Set;
import java.util.stream.Collectors;

@SuppressLint({"NewApi"})
abstract class AbstractIncorrectValuesHint extends BaseHint {

    // These three sets are assigned only by reset; highlightUnits and the subclasses read them.
    Set<Position> incorrectCells;
    Set<Position> affectedCells;
    Set<Cage> incorrectRegions;

    public AbstractIncorrectValuesHint(Board puzzle, Board solvedPuzzle) {
        setPuzzles(puzzle, solvedPuzzle);
    }

    // True when the solved board's cell at c holds no value, so a player value there is not kept.
    private boolean isNotSolved(Position c) {
        return !solvedPuzzle.getCell(c).hasValue();
    }

    private boolean isNotFixed(Position c) {
        return !solvedPuzzle.getCell(c).hasCandidates();
    }

    // hasTarget reads puzzle and hasNoTarget reads solvedPuzzle; reset chains both to keep regions
    // whose exclusions are non-empty in the first and empty in the second.
    private boolean hasTarget(Cage cage) {
        return !puzzle.getExclusions(cage).isEmpty();
    }

    private boolean hasNoTarget(Cage cage) {
        return solvedPuzzle.getExclusions(cage).isEmpty();
    }

    private void reportRemovedValue(Position c) {
        setValueMark(c, puzzle.getCell(c).getValue(), PuzzleDecorations.DecorationType.REMOVED);
    }

    private void reportRemovedCandidates(Position c) {
        setCandidateMark(c, puzzle.getCell(c).copyCandidates(), PuzzleDecorations.DecorationType.REMOVED);
    }

    @Override
    void highlightUnits() {
        incorrectCells.forEach(this::reportRemovedValue);
        affectedCells.forEach(this::reportRemovedCandidates);
        incorrectRegions.forEach(this::highlightUnit);
    }

    @Override
    public void reset() {
        // Example: a modifiable cell holding a value in puzzle whose solvedPuzzle cell is empty
        // lands here; a matching solved value keeps it out.
        incorrectCells = puzzle.getModifiableValuedCells()
                .stream()
                .map(Board.Cell::getPosition)
                .filter(this::isNotSolved)
                .collect(Collectors.toSet());

        // Affected cells are modifiable empty cells that hold candidates in puzzle but none in
        // solvedPuzzle.
        affectedCells = puzzle.getModifiableEmptyCells()
                .stream()
                .filter(Board.Cell::hasCandidates)
                .map(Board.Cell::getPosition)
                .filter(this::isNotFixed)
                .collect(Collectors.toSet());

        incorrectRegions = puzzle.getAllRegions()
                .stream()
                .filter(this::hasTarget)
                .filter(this::hasNoTarget)
                .collect(Collectors.toSet());
    }

    // Final, so every subclass reports the player's board, not solvedPuzzle.
    @Override
    final Board getPuzzle() {
        return puzzle;
    }
}
