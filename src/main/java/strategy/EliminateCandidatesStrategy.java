/*
 * Reports, for each modifiable empty cell, the candidates that the configured rule categories rule
 * out. The search compares a cell's current candidate set with getCandidatesFor(eliminations) and
 * reports the difference. It emits either one EliminateCandidatesMove per changed cell or, in bulk
 * mode, a single move covering all of them. isApplicable defers to
 * EliminationRules.anyEliminationApplies, and findFirstMove and findAll go through StrategyHelper.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.RuleCategories;
import app.puzzle.RuleCategory;

import com.mimevel.util.Position;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

public class EliminateCandidatesStrategy implements Strategy {

    private final Set<RuleCategory> eliminations;
    /**
     * When true, every change goes into one move instead of one move per cell.
     */
    private final boolean bulk;

    /**
     * Defaults to RuleCategories.BASIC with one move per cell.
     */
    public EliminateCandidatesStrategy() {
        this(false);
    }

    public EliminateCandidatesStrategy(boolean bulk) {
        this(RuleCategories.BASIC, bulk);
    }

    public EliminateCandidatesStrategy(Set<RuleCategory> eliminations) {
        this(eliminations, false);
    }

    public EliminateCandidatesStrategy(Set<RuleCategory> eliminations, boolean bulk) {
        this.eliminations = eliminations;
        this.bulk = bulk;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new EliminateCandidatesFinder(board, filter).execute();
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    public Optional<Move> findFirstMove(Board board) {
        return StrategyHelper.findFirst(this, board);
    }

    @Override
    public boolean isApplicable(Board board) {
        return EliminationRules.anyEliminationApplies(eliminations, board);
    }

    @Override
    public String toString() {
        return "EliminateCandidatesStrategy{" +
                "eliminations=" + eliminations +
                ", bulk=" + bulk +
                '}';
    }

    private final class EliminateCandidatesFinder extends MoveSearch {

        EliminateCandidatesFinder(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            // LinkedHashMap keeps the order in which cells were visited for the bulk move.
            Map<Position, CandidateSet> eliminated = new LinkedHashMap<>();

            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                CandidateSet oldCandidates = cell.getCandidateSet();
                // A cell with no recorded candidates has nothing to subtract from.
                if (oldCandidates.isEmpty()) {
                    continue;
                }

                CandidateSet newCandidates = cell.getCandidatesFor(eliminations);

                if (!oldCandidates.equals(newCandidates)) {
                    Position position = cell.getPosition();
                    // rem is old minus new; for example, old {1,3,5} and new {3,5} give {1}.
                    CandidateOps rem = CandidateOps.subtract(oldCandidates, newCandidates);

                    if (bulk) {
                        eliminated.put(position, rem);
                    } else {
                        Move move = new EliminateCandidatesMove(eliminations, EntryMaps.of(position, rem));
                        addMove(move);
                    }
                }
            }

            // Only bulk mode fills the map, so this fires only in bulk mode and only if some cell
            // changed.
            if (!eliminated.isEmpty()) {
                Move move = new EliminateCandidatesMove(eliminations, eliminated);
                addMove(move);
            }
        }
    }
}
