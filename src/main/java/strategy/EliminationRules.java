/*
 * Static helpers used by strategies and moves: tests for whether a rule category, marker or unit
 * state is present on a board, and the single-cell changes that moves apply. applyCandidates,
 * setValue and removeCandidates each throw IllegalStateException when a change would contradict a
 * placed value or leave a cell with no candidates. normalizedCopy and restrictTo build new boards.
 * getCandidateSetsOf lists a unit's combinations with its placed values taken out.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.KropkiType;
import app.puzzle.RuleCategory;
import app.puzzle.SortedIntList;
import app.puzzle.Variant;

import com.mimevel.util.Position;
import com.mimevel.util.Direction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

class EliminationRules {
    /**
     * Checks the categories in this order and answers true at the first one with something to act
     * on. BASIC always qualifies, EXTRAS if extra regions exist, CONFLICTS if a modifiable empty
     * cell has extra peers, and RESTRICTIONS if the board uses that variant.
     */
    static boolean anyEliminationApplies(Set<RuleCategory> eliminations, Board board) {
        if (eliminations.contains(RuleCategory.BASIC)) {
            return true;
        }

        if (eliminations.contains(RuleCategory.EXTRAS) && !board.getExtraRegions().isEmpty()) {
            return true;
        }

        if (eliminations.contains(RuleCategory.CONFLICTS) && board.getModifiableEmptyCells().stream().anyMatch(EliminationRules::hasExtras)) {
            return true;
        }

        return eliminations.contains(RuleCategory.RESTRICTIONS) && board.getRules().contains(Variant.RESTRICTIONS);
    }

    private static boolean hasExtras(Board.Cell cell) {
        return !cell.getExtraPeers().isEmpty();
    }

    /**
     * Narrows a cell to the given candidates. A solved cell stays as it is but its value must be
     * among them, and a single candidate sets the value. Otherwise the cell keeps the
     * intersection, so {2,4,6} with {4,6,8} gives {4,6}, or it takes the candidates whole when it
     * had none.
     */
    static void applyCandidates(Board board, Position cellPosition, CandidateSet candidates) {
        Board.Cell cell = board.getCell(cellPosition);

        if (cell.hasValue()) {
            if (!candidates.contains(cell.getValue())) {
                throw new IllegalStateException();
            }
            return;
        }

        if (candidates.size() == 1) {
            // solved this cell
            cell.setValue(candidates.min());
            return;
        }

        CandidateOps old = cell.copyCandidates();

        if (old.isEmpty()) {
            old.addAll(candidates);
        } else {
            old.retainAll(candidates);
        }

        // An empty intersection means no digit fits the cell.
        if (old.isEmpty()) {
            throw new IllegalStateException();
        }

        cell.setCandidates(old);
    }

    static Board normalizedCopy(Board board) {
        // Works on a new Board built from the given one, filling empty candidate sets before
        // pruning.
        Board copy = new Board(board);
        copy.fillEmptyCandidates();
        copy.pruneAllCandidates();
        return copy;
    }

    static Board restrictTo(Board board, Set<RuleCategory> categories) {
        // With no empty cells, the same instance is returned rather than a copy.
        if (!board.hasEmptyCells()) {
            return board;
        }

        Board copy = new Board(board);
        copy.applyUpdates(cell -> computeCandidates(categories, cell));
        return copy;
    }

    private static CandidateSet computeCandidates(Set<RuleCategory> eliminations, Board.Cell cell) {
        // Yields null for cells that are not modifiable; other cells get getReasonCandidates for
        // the given categories.
        return !cell.isModifiable() ? null : cell.getReasonCandidates(eliminations);
    }

    /**
     * Returns getAvailable unchanged when nothing is placed. Otherwise each combination passes
     * through without(placed) into a LinkedHashSet, so combinations that come out equal are kept
     * once, in first-seen order.
     */
    static Set<Digit> getCandidateSetsOf(Board board, Cage unit) {
        SortedIntList placed = board.getPlacedValues(unit);
        Set<Digit> candidateSets = board.getAvailable(unit);

        if (placed.isEmpty()) {
            return candidateSets;
        }

        Set<Digit> result = new LinkedHashSet<>();
        for (Digit candidateSet : candidateSets) {
            result.add(candidateSet.without(placed));
        }
        return result;
    }

    /**
     * Placing the value a cell already holds is allowed. A different value, or a digit missing
     * from a non-empty candidate set, throws.
     */
    static void setValue(Board board, Position c, int digit) {
        Board.Cell cell = board.getCell(c);

        if (cell.hasValue()) {
            if (cell.getValue() != digit) {
                throw new IllegalStateException();
            }
        } else {
            CandidateSet candidates = cell.getCandidateSet();
            if (candidates.isEmpty() || candidates.contains(digit)) {
                cell.setValue(digit);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Removing a solved cell's value throws, a cell with no candidates is left alone, and removing
     * every candidate throws; for example, {3,7} minus {3} leaves {7}.
     */
    static void removeCandidates(Board board, Position c, CandidateSet toRemove) {
        Board.Cell cell = board.getCell(c);

        if (cell.hasValue()) {
            if (toRemove.contains(cell.getValue())) {
                throw new IllegalStateException();
            }
            return;
        }

        CandidateOps old = cell.copyCandidates();

        if (old.isEmpty()) {
            return;
        }

        old.removeAll(toRemove);
        if (old.isEmpty()) {
            throw new IllegalStateException();
        }
        cell.setCandidates(old);
    }

    static boolean touchesAny(Board board, Set<KropkiType> markers) {
        // Without the RESTRICTIONS variant no marker can apply; otherwise every direction of every
        // editable cell is checked against markers.
        if (!board.getRules().contains(Variant.RESTRICTIONS)) {
            return false;
        }

        for (Board.Cell cell : board.getEditableCells()) {
            for (Direction direction : Direction.all()) {
                if (markers.contains(cell.getRestriction(direction))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasIncompleteUnit(Board board) {
        return board.getAllRegions().stream().anyMatch(unit -> isIncomplete(board, unit));
    }

    static boolean touches(Board board, KropkiType markerType) {
        return touchesAny(board, Collections.singleton(markerType));
    }

    static boolean hasMultiPositionUnit(Board board) {
        return board.getAllRegions().stream().anyMatch(unit -> hasMultipleSpots(board, unit));
    }

    private static boolean isIncomplete(Board board, Cage unit) {
        return !board.isComplete(unit);
    }

    /**
     * True when the board lists more than one combination for the unit.
     */
    private static boolean hasMultipleSpots(Board board, Cage unit) {
        return board.getCombinations(unit).size() > 1;
    }
}
