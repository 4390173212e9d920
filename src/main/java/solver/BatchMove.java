/*
 * Records one solving step: the rule and move found, the board it was found on, its tier and
 * count, and an optional solution board. The board after the move is built on demand in getResult
 * through the ValueHolder's getOrCreate, by applying the move to a new Board made from the puzzle.
 * When a solution is present, that result is checked against it, and a mismatch prints diagnostics
 * and exits the process. withResult and withMove make new steps that keep tier, count, rule and
 * solution.
 */
package solver;

import app.constraint.PuzzleEncoder;
import app.puzzle.Board;
import app.candidates.CandidateSet;
import com.mimevel.util.Position;
import com.mimevel.util.ValueHolder;
import strategy.FillCandidatesMove;
import strategy.HiddenSingleStrategy.HiddenSingleMove;
import strategy.Move;
import strategy.SetValueMove;
import strategy.Strategy;

import java.io.PrintStream;
import java.util.Set;
import java.util.stream.Collectors;

public final class BatchMove {
    /**
     * Holds the board produced by applyMove; getResult fills it through getOrCreate.
     */
    private final ValueHolder<Board> cache = new ValueHolder<>();
    private final int count;
    private final Move move;
    private final Board puzzle;
    private final Strategy rule;
    /**
     * May be null, in which case checkSolution skips all checks.
     */
    private final Board solution;
    private final int tier;

    public BatchMove(int tier, int count, Strategy rule, Move move, Board puzzle, Board solution) {
        this.tier = tier;
        this.count = count;
        this.rule = rule;
        this.move = move;
        this.puzzle = puzzle;
        this.solution = solution;
    }

    /**
     * Passes a new Board built from the puzzle to the move rather than the puzzle itself, then
     * validates what the move returns.
     */
    private Board applyMove() {
        Board result = this.move.apply(new Board(this.puzzle));
        checkSolution(result);
        return result;
    }

    /**
     * Returns the first modifiable cell that contradicts the solution, or null when none does. A
     * cell contradicts it if its set value differs from the expected one, if its candidates are
     * non-empty but lack the expected value, or if its candidates are empty although the cell was
     * not in emptyCells. For example, if the expected value is 5, candidates {3, 7} are reported.
     */
    private Position findInvalidUnit(Board grid, Set<Position> emptyCells) {
        for (Board.Cell cell : grid.getModifiableCells()) {
            Position p = cell.getPosition();
            int expected = this.solution.getCell(p).getValue();
            if (cell.hasValue()) {
                if (cell.getValue() != expected) {
                    return p;
                }
            } else {
                CandidateSet c = cell.getCandidateSet();
                if (c.isEmpty() && !emptyCells.contains(p)) {
                    return p;
                }
                if (!c.isEmpty() && !c.contains(expected)) {
                    return p;
                }
            }
        }
        return null;
    }

    // Debug check: stops the process when a move contradicts the known solution.
    private void checkSolution(Board result) {
        if (this.solution != null) {
            // Collects the modifiable cells that isEmpty reports on the starting puzzle, so that
            // findInvalidUnit tolerates empty candidate sets that already existed before the move.
            Set<Position> defaultEmptyCells = this.puzzle.getModifiableCells().stream().filter(Board.Cell::isEmpty).map(Board.Cell::getPosition).collect(Collectors.toSet());
            Position invalidCell = findInvalidUnit(result, defaultEmptyCells);
            if (invalidCell != null) {
                PrintStream printStream = System.err;
                printStream.printf("Error at %s!%n%n", new Object[]{invalidCell});
                printStream = System.err;
                printStream.printf("%s%n%s%n%n", new Object[]{this.rule, this.move});
                printStream = System.err;
                printStream.printf("%s%n%n", new Object[]{PuzzleEncoder.encode(this.puzzle)});
                printStream = System.err;
                printStream.printf("Puzzle:%n%s%n%n", new Object[]{this.puzzle});
                printStream = System.err;
                printStream.printf("Result:%n%s%n%n", new Object[]{result});
                printStream = System.err;
                printStream.printf("Actual solution:%n%s%n", new Object[]{this.solution});
                // Ends the whole JVM with status 1, so no caller ever receives a result that
                // contradicts the solution.
                System.exit(1);
            }
        }
    }

    public Move getMove() {
        return this.move;
    }

    public int getCount() {
        return this.count;
    }

    public Board getPuzzle() {
        return this.puzzle;
    }

    public Board getResult() {
        return this.cache.getOrCreate(() -> applyMove());
    }

    public Strategy getRule() {
        return this.rule;
    }

    public int getTier() {
        return this.tier;
    }

    /**
     * Compares by reference: the same board instance returns this and keeps any computed result.
     * Any other board gives a new step whose result is recomputed from that board.
     */
    public BatchMove withResult(Board puzzle) {
        return puzzle == this.puzzle ? this : new BatchMove(this.tier, this.count, this.rule, this.move, puzzle, this.solution);
    }

    /**
     * The number of cells the move touches, used to rank batches.
     */
    public int getSize() {
        return this.move.getPositions().size();
    }

    public boolean isSimple() {
        // A candidate fill counts as simple only with exactly one candidate; a fill of two
        // candidates does not.
        return (this.move instanceof SetValueMove) || (this.move instanceof HiddenSingleMove) || ((this.move instanceof FillCandidatesMove) && ((FillCandidatesMove) this.move).getCandidates().size() == 1);
    }

    /**
     * Unlike withResult, this always builds a new instance, even when the move and board are
     * unchanged.
     */
    public BatchMove withMove(Move move, Board newPuzzle) {
        return new BatchMove(this.tier, this.count, this.rule, move, newPuzzle, this.solution);
    }

    @Override
    public String toString() {
        return "BatchMove{tier=" + this.tier + ", n=" + this.count + ", move=" + this.move + '}';
    }
}
