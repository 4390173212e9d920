/*
 * Gives cells with no candidates the candidates derived from a set of elimination rule categories.
 * `search` visits every modifiable empty cell and skips those that already have candidates. It
 * asks the cell for its reason candidates and keeps results with 1 to `size` values. It emits one
 * `FillEmptyMove` per cell, or one move holding all the cells when `bulk` is set.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Board.Cell;
import app.puzzle.RuleCategories;
import app.puzzle.RuleCategory;

import com.mimevel.util.Position;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.candidates.CandidateSet;

/**
 * Fills cells without candidates with the candidates derived from the given elimination rule
 * categories, if there are at most {@code size} of them. In bulk mode, all such cells are
 * combined into a single move.
 */
public class FillEmptyStrategy implements Strategy {

    /**
     * Maximum derived candidate count per cell; cells that would get more are skipped.
     */
    private final int size;

    private final Set<RuleCategory> eliminations;
    private final boolean bulk;

    public FillEmptyStrategy() {
        // Default: no cap, the `BASIC` categories, and one move per cell.
        this(Integer.MAX_VALUE, RuleCategories.BASIC, false);
    }

    public FillEmptyStrategy(int size, Set<RuleCategory> eliminations) {
        this(size, eliminations, false);
    }

    public FillEmptyStrategy(int size, Set<RuleCategory> eliminations, boolean bulk) {
        this.size = size;
        this.eliminations = eliminations;
        this.bulk = bulk;
    }

    @Override
    public boolean isApplicable(Board board) {
        // Needs a candidate-less cell and at least one applicable category, as judged by
        // `EliminationRules`.
        return board.hasEmptyCells() && EliminationRules.anyEliminationApplies(eliminations, board);
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new FillEmptySearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "FillEmptyStrategy{eliminations=" + eliminations + ", bulk=" + bulk + "}";
    }

    private final class FillEmptySearch extends MoveSearch {

        FillEmptySearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            // `LinkedHashMap` keeps the bulk move's entries in cell visiting order.
            Map<Position, CandidateSet> filledCandidates = new LinkedHashMap<>();
            for (Cell cell : board.getModifiableEmptyCells()) {
                // Cells that already carry candidates are left alone.
                if (!cell.getCandidateSet().isEmpty()) {
                    continue;
                }
                CandidateSet candidates = eliminationsFor(cell);
                // An empty derivation fills nothing and an oversized one breaks the cap, so both
                // are skipped.
                if (candidates.isEmpty() || candidates.size() > size) {
                    continue;
                }
                Position position = cell.getPosition();
                if (bulk) {
                    filledCandidates.put(position, candidates);
                } else {
                    Map<Position, CandidateSet> filled = Maps.of(
                            position, candidates
                    );
                    addMove(new FillEmptyMove(eliminations, filled));
                }
            }
            // In bulk mode the single combined move is added after the loop, and only if some cell
            // qualified.
            if (!filledCandidates.isEmpty()) {
                addMove(new FillEmptyMove(eliminations, filledCandidates));
            }
        }

        private CandidateSet eliminationsFor(Cell cell) {
            // Derivation is left to the cell, restricted to the configured categories.
            return cell.getReasonCandidates(eliminations);
        }
    }
}
