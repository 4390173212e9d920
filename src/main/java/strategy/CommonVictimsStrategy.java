/*
 * For each digit in a region's disallowed set, finds the cells seen through getDigitPeers by every
 * region cell that still holds that digit as a candidate, and reports a CommonVictimsMove for the
 * digit over those cells. search walks all regions and skips those that board.isComplete rejects
 * or that contain a cell reporting isEmpty. For each remaining region it calls checkUnit once per
 * digit, and checkUnit hands any result to addMove. findAll gathers the moves through
 * StrategyHelper, and isApplicable answers true for every board.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

public class CommonVictimsStrategy implements Strategy {

    @Override
    public void search(Board board, MoveFilter filter) {
        new CommonVictimsFinder(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    @Override
    public String toString() {
        return "CommonVictimsStrategy{}";
    }

    public static final class CommonVictimsMove extends RemoveCandidateMove {
        private final Cage unit;

        CommonVictimsMove(Cage unit, Set<Position> positions, int candidate) {
            super(positions, candidate);
            this.unit = unit;
        }

        public Cage getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return "CommonVictimsMove{" +
                    "unit=" + unit +
                    ", positions=" + positions +
                    ", candidate=" + candidate +
                    '}';
        }
    }

    private static final class CommonVictimsFinder extends MoveSearch {

        CommonVictimsFinder(Board board, MoveFilter filter) {
            super(board, filter);
        }

        /**
         * Intersects the digit-peer sets of the unit's cells that hold digit as a candidate, while
         * cells without it leave the set as it is. For example, if A and B hold 5, with A's peers
         * {x,y,z} and B's {y,z,w}, common ends as {y,z}.
         */
        private void checkUnit(Cage unit, int digit) {
            Set<Position> common = null;
            int count = 0;

            for (Position c : unit) {
                Board.Cell cell = board.getCell(c);

                if (!cell.hasCandidate(digit)) {
                    continue;
                }

                Set<Position> digitPeers = cell.getDigitPeers(digit);

                count++;
                // The first holder seeds a new HashSet, so later retainAll calls never alter the
                // set the cell returned.
                if (count == 1) {
                    common = new HashSet<>(digitPeers);
                } else {
                    common.retainAll(digitPeers);
                }

                // Once the intersection is empty it can only stay empty, so the rest of the unit
                // is not scanned.
                if (common.isEmpty()) {
                    // no common victims
                    return;
                }
            }

            // With no holder, common is still null; with one holder there is nothing shared, so at
            // least two are required.
            if (count < 2) {
                return;
            }

            addMove(new CommonVictimsMove(unit, common, digit));
        }

        private boolean isFilled(Position c) {
            return board.getCell(c).isEmpty();
        }

        @Override
        public void search() {
            for (Cage unit : board.getAllRegions()) {
                // Regions are kept only if they are complete and no cell in them reports isEmpty,
                // and they are then checked one digit at a time.
                if (!board.isComplete(unit) || unit.stream().anyMatch(c -> isFilled(c))) {
                    continue;
                }
                for (int i : board.getDisallowed(unit)) {
                    checkUnit(unit, i);
                }
            }
        }
    }
}
