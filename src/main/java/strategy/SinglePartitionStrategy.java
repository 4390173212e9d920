/*
 * Finds cages that have exactly one available digit combination and fills that combination's
 * remaining values as candidates into the cage's unfilled cells. Cages come from the supplied
 * UnitSupplier, which defaults to all regions of the board. A move is added only when the
 * remaining value count is between 1 and maxCandidates and at least one unfilled cell is not a
 * given.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;

import com.mimevel.util.Position;
import com.mimevel.util.UniqueList;

import java.util.Set;
import java.util.stream.Collectors;

import app.candidates.CandidateSet;

public class SinglePartitionStrategy implements Strategy {

    private final UnitSupplier cageSource;
    private final int maxCandidates;

    public SinglePartitionStrategy(int maxCandidates) {
        this(Board::getAllRegions, maxCandidates);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new SinglePartitionSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        // Applies only when the board has more digit combinations than maxCandidates and still has
        // empty cells.
        return board.getAllDigits().size() > maxCandidates && board.hasEmptyCells();
    }

    @Override
    public String toString() {
        return "SinglePartitionStrategy{" +
                "maxNumCandidates=" + maxCandidates +
                '}';
    }

    public SinglePartitionStrategy(UnitSupplier cageSource, int maxCandidates) {
        this.cageSource = cageSource;
        this.maxCandidates = maxCandidates;
    }

    private final class SinglePartitionSearch extends MoveSearch {

        SinglePartitionSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private boolean isUnfilled(Position pos) {
            return !board.getCell(pos).hasValue();
        }

        private boolean isLocked(Position pos) {
            return board.getCell(pos).isGiven();
        }

        @Override
        public void search() {
            for (Cage cage : cageSource.getUnits(board)) {
                UniqueList<Digit> allowed = board.getAvailable(cage);
                if (allowed.size() != 1) {
                    continue;
                }

                Digit set2 = allowed.get(0);
                // The candidates are the single combination's values left after the cage's placed
                // values are taken out.
                CandidateSet candidates = set2.candidatesFor(board.getPlacedValues(cage));
                int numCandidates = candidates.size();
                if (numCandidates == 0 || numCandidates > maxCandidates) {
                    continue;
                }

                Set<Position> positions = cage.stream()
                        .filter(this::isUnfilled)
                        .collect(Collectors.toSet());
                // Also skips the cage when it has no unfilled cells, since allMatch on an empty
                // stream is true.
                if (positions.stream().allMatch(this::isLocked)) {
                    continue;
                }

                addMove(new SinglePartitionMove(cage, positions, candidates));
            }
        }
    }


    public static final class SinglePartitionMove extends FillCandidatesMove {

        private final Cage cage;

        SinglePartitionMove(Cage cage, Set<Position> positions, CandidateSet values) {
            super(positions, values);
            this.cage = cage;
        }

        public Cage getCage() {
            return cage;
        }

        @Override
        public String toString() {
            return "SinglePartitionMove{" +
                    "unit=" + cage +
                    ", positions=" + positions +
                    ", candidates=" + candidates +
                    '}';
        }
    }
}
