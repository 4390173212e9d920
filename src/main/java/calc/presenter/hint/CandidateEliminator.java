/*
 * Finds the placed values that explain why a candidate can be removed from a cell. Each process
 * call stores the cell and value in shared fields and runs applyEliminations. That method tries
 * the rule groups enabled in options in a fixed order: basic regions, extra regions, conflicting
 * extra peers, then neighbour restrictions. It stops at the first group that finds a source cell.
 * Each group has its own EntryList; collectCells prunes each list, and a pruned list throws on
 * add, so every process call must come before collectCells.
 */
package calc.presenter.hint;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.KropkiType;
import app.puzzle.RuleCategory;

import android.annotation.SuppressLint;

import app.candidates.CandidateSet;

import com.mimevel.util.Position;
import com.mimevel.util.Direction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import java.util.function.Consumer;
import androidx.core.util.Pair;

class CandidateEliminator {

    private final Board puzzle;
    private final Set<RuleCategory> options;
    private final EntryList basicTargets = new EntryList();
    private final EntryList extraTargets = new EntryList();
    private final EntryList conflictTargets = new EntryList();
    private final EntryList restrictionTargets = new EntryList();
    /**
     * Current cell and value, overwritten by each process call and read by the helper methods
     * during that call.
     */
    private Board.Cell cell;
    private int value;

    public CandidateEliminator(Board puzzle, Set<RuleCategory> options) {
        this.puzzle = puzzle;
        this.options = options;
    }

    private void applyEliminations() {
        if (options.contains(RuleCategory.BASIC)) {
            // Non-short-circuit | makes all four regions be scanned, so every matching peer is
            // recorded, not just those of the first region that hits.
            if (collectFromRegion(basicTargets, cell.getRowRegion())
                    | collectFromRegion(basicTargets, cell.getColumnRegion())
                    | collectFromRegion(basicTargets, cell.getBoxRegion())
                    | collectFromRegion(basicTargets, cell.getCage())) {
                // if basic rules found target cells, stop here
                return;
            }
        }

        if (options.contains(RuleCategory.EXTRAS)) {
            boolean extrasFound = false;
            // |= keeps scanning the remaining extra regions after a hit, for the same reason.
            for (Cage cage : cell.getExtraRegions()) {
                extrasFound |= collectFromRegion(extraTargets, cage);
            }
            if (extrasFound) {
                // if extras found target cells, stop here
                return;
            }
        }

        // Conflicts are checked only when no basic or extra source was found; restrictions only
        // when conflicts found none as well.
        if (options.contains(RuleCategory.CONFLICTS)) {
            if (markConflicts()) {
                return;
            }
        }

        if (options.contains(RuleCategory.RESTRICTIONS)) {
            markRestrictions();
        }
    }

    /**
     * Pruning first means only irreducible entries reach the consumer, and the list is sealed
     * against later adds.
     */
    private void forEachTarget(EntryList list, Consumer<Position> action) {
        list.prune();
        for (CellEntry entry : list.entries) {
            action.accept(entry.cell);
        }
    }

    /**
     * Records each extra peer already holding the value as a source for the current cell.
     */
    private boolean markConflicts() {
        boolean result = false;

        for (Position peer : cell.getExtraPeers()) {
            if (puzzle.getCell(peer).getValue() == value) {
                conflictTargets.add(peer, cell.getPosition(), value);
                result = true;
            }
        }

        return result;
    }

    private boolean markRestrictions() {
        boolean result = false;

        // A direction is skipped when it has no restriction or its neighbour is empty. Otherwise
        // restriction.neighbors gives the digits allowed beside the neighbour's value. If the
        // value being removed is not among them, the neighbour becomes the source.
        for (Direction direction : Direction.all()) {
            KropkiType restriction = cell.getRestriction(direction);
            if (restriction == KropkiType.NONE) {
                continue;
            }

            Board.Cell neighbor = cell.getNeighbour(direction);
            if (!neighbor.hasValue()) {
                continue;
            }
            CandidateSet candidates = restriction.neighbors(neighbor.getValue(), puzzle.getAllDigits());
            if (!candidates.contains(value)) {
                restrictionTargets.add(neighbor.getPosition(), cell.getPosition(), value);
                result = true;
            }
        }

        return result;
    }

    private boolean collectFromRegion(EntryList list, Cage region) {
        boolean result = false;
        // Null regions and regions whose unique flag is false contribute nothing.
        if (region == null || !region.unique) {
            return false;
        }
        for (Position peer : region) {
            if (puzzle.getCell(peer).getValue() == value) {
                list.add(peer, cell.getPosition(), value);
                result = true;
            }
        }
        return result;
    }

    /**
     * Calls accumulate: each adds to the same four lists, so one eliminator can explain many cell
     * and value pairs.
     */
    public void process(Position pos, int valueToRemove) {
        cell = puzzle.getCell(pos);
        this.value = valueToRemove;
        applyEliminations();
    }

    /**
     * Consumer calls come list by list in this order; a position in several lists is passed once
     * per list.
     */
    public void collectCells(Consumer<Position> consumer) {
        forEachTarget(basicTargets, consumer);
        forEachTarget(extraTargets, consumer);
        forEachTarget(conflictTargets, consumer);
        forEachTarget(restrictionTargets, consumer);
    }

    public boolean hasBasic() {
        return !basicTargets.isEmpty();
    }

    public boolean hasConflicts() {
        return !conflictTargets.isEmpty();
    }

    public boolean hasExtras() {
        return !extraTargets.isEmpty();
    }

    public boolean hasRestrictions() {
        return !restrictionTargets.isEmpty();
    }

    /**
     * One source cell and the set of eliminated cell and value pairs it explains; the set drops
     * duplicate pairs.
     */
    private static final class CellEntry {

        private final Position cell;
        private final Set<Pair<Position, Integer>> values = new HashSet<>();

        public CellEntry(Position cell) {
            this.cell = cell;
        }

        public void add(Position otherCell, int valueToRemove) {
            values.add(new Pair<>(otherCell, valueToRemove));
        }
    }

    @SuppressLint(value = {"NewApi"})
    private static final class EntryList {
        List<CellEntry> entries = new ArrayList<>();
        private boolean pruned;

        private static Function<CellEntry, Integer> countValues() {
            return cellEntry -> cellEntry.values.size();
        }

        private static Function<CellEntry, Position> getCell() {
            return cellEntry -> cellEntry.cell;
        }

        // Unions the other entries' pairs one at a time and returns false as soon as they cover
        // all of this entry's pairs. Example: A explains {(x,3)} and B explains {(x,3),(y,3)}. A
        // is checked first and is covered by B, so A is removed. B is then checked with A already
        // gone, so B is kept.
        private boolean isIrreducible(CellEntry entry) {
            Set<Pair<Position, Integer>> entryValues = entry.values;
            Set<Pair<Position, Integer>> union = new HashSet<>();
            for (CellEntry other : entries) {
                if (other == entry) {
                    continue;
                }
                union.addAll(other.values);
                if (union.containsAll(entryValues)) {
                    return false;
                }
            }
            return true;
        }

        public void add(Position cell, Position target, int toRemove) {
            // Adding after prune would leave the pruned result stale, so it throws.
            if (pruned) {
                throw new IllegalStateException();
            }

            for (CellEntry info : entries) {
                // keep all eliminations for the same cell in the same entry
                if (info.cell.equals(cell)) {
                    info.add(target, toRemove);
                    return;
                }
            }

            CellEntry info = new CellEntry(cell);
            info.add(target, toRemove);
            entries.add(info);
        }

        public boolean isEmpty() {
            return this.entries.isEmpty();
        }

        public void prune() {
            if (pruned) {
                return;
            }

            // Fewest pairs first, so smaller entries are tested and removed while larger ones
            // survive. The position tiebreak makes the kept set and its order deterministic. Two
            // entries with identical pairs leave exactly one.
            entries.sort(Comparator.comparing(EntryList.countValues())
                    .thenComparing(EntryList.getCell()));

            Iterator<CellEntry> it = entries.iterator();
            while (it.hasNext()) {
                if (!isIrreducible(it.next())) {
                    it.remove();
                }
            }
            // Marks the list sealed; a second prune returns at once.
            pruned = true;
        }
    }
}
