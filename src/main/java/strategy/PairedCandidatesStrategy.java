/*
 * Collects, for every cage, the cells that have no value yet. When exactly two remain and they
 * share a unique unit, the cage's candidate pairs from EliminationRules.getCandidateSetsOf are
 * checked against each cell in turn, with the other cell as partner. A candidate survives when
 * some pair holds it together with a different value that the partner still has as a candidate.
 * Every other candidate goes into an isolated-candidates move on that cell.
 */
package strategy;

import app.candidates.CandidateOps;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Finds cages with exactly two open cells that share a row, column or other unique unit. Their
 * two values come from one partition and must differ, so a candidate of one cell stays only if a
 * different candidate of the other cell completes a partition with it.
 */
public class PairedCandidatesStrategy implements Strategy {

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new PairedCandidatesSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "PairedCandidatesStrategy{}";
    }

    private static final class PairedCandidatesSearch extends MoveSearch {

        PairedCandidatesSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        protected void search() {
            for (Cage cage : board.getCages()) {
                List<Position> open = new ArrayList<>();
                for (Position position : cage) {
                    Board.Cell cell = board.getCell(position);
                    if (!cell.hasValue()) {
                        open.add(position);
                    }
                }
                // Cages with more or fewer open cells, or whose two open cells could hold the same
                // value, are left to other rules.
                if (open.size() != 2 || !shareUniqueUnit(open.get(0), open.get(1))) {
                    continue;
                }
                Set<Digit> pairs = EliminationRules.getCandidateSetsOf(board, cage);
                checkCell(cage, pairs, open.get(0), open.get(1));
                checkCell(cage, pairs, open.get(1), open.get(0));
            }
        }

        private boolean shareUniqueUnit(Position first, Position second) {
            // Intersecting the two cells' region sets gives the units they both belong to, and one
            // unique unit among them is enough.
            for (Cage unit : Sets.intersection(board.getCell(first).getRegions(), board.getCell(second).getRegions())) {
                if (unit.unique) {
                    return true;
                }
            }
            return false;
        }

        private void checkCell(Cage cage, Set<Digit> pairs, Position target, Position partner) {
            Board.Cell cell = board.getCell(target);
            Board.Cell other = board.getCell(partner);
            // If either cell has no candidates, no move is made.
            if (cell.getCandidateSet().isEmpty() || other.getCandidateSet().isEmpty()) {
                return;
            }
            // Starts from all the cell's candidates and strikes out each one that finds a partner.
            CandidateOps unpaired = new CandidateOps(cell.getCandidateSet());
            for (int value : cell.getCandidateSet()) {
                for (Digit pair : pairs) {
                    // Example: value 3 against pair (3,5) gives rest 5, and against (5,6) gives
                    // -1. A pair (3,3) gives 3, which the rest != value check rejects.
                    int rest = pair.get(0) == value ? pair.get(1) : pair.get(1) == value ? pair.get(0) : -1;
                    if (rest != -1 && rest != value && other.hasCandidate(rest)) {
                        unpaired.remove(value);
                    }
                }
            }
            if (!unpaired.isEmpty()) {
                addMove(new IsolatedCandidatesStrategy.IsolatedCandidatesMove(cage, target, unpaired));
            }
        }
    }
}
