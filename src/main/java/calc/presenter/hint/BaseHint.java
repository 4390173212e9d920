/*
 * Shared base for hint presenters. It turns units, positions, numbers and partitions into bold
 * HTML text through string resources, and it gathers cell decorations and highlighted positions
 * for a view. Call setContext and setPuzzles before building any text, because getString reads
 * resources and unitName throws IllegalStateException while puzzle is null. attachView copies cell
 * states from the board returned by getPuzzle into the view. It then lets the subclass hook
 * highlightUnits record marks, and only after that hands the built decorations and the highlighted
 * positions to the view.
 */
package calc.presenter.hint;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.DerivedCage;
import app.puzzle.Digit;
import app.puzzle.ImmutableSets;
import app.puzzle.Operator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import calc.widget.BelraRaView;
import calc.widget.CellMarks;
import calc.widget.PuzzleDecorations;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import app.candidates.CandidateSet;

import strategy.Subset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

@SuppressLint("NewApi")
abstract class BaseHint implements Hint {

    /**
     * Set only by setContext; every string lookup below reads through it.
     */
    private Resources resources;
    /**
     * Collects the value and candidate marks added by setValueMark and setCandidateMark;
     * attachView builds them into the view's decorations.
     */
    private final PuzzleDecorations.Builder decorations = new PuzzleDecorations.Builder();
    /**
     * Holds the positions recorded by highlightPositions; attachView passes them to the view as
     * its highlighted positions.
     */
    private final CellMarks highlightedPositions = new CellMarks();

    /**
     * The board the hint text describes; unit naming needs it to be non-null.
     */
    Board puzzle;
    /**
     * Returned through getSelection, which gives an empty Optional while this is null.
     */
    Board solvedPuzzle;

    /**
     * The board whose cell values and candidates attachView copies into the view.
     */
    abstract Board getPuzzle();

    @Override
    public void reset() {
        Hint.super.reset();
    }

    @Override
    public Optional<Board> getSelection() {
        return Optional.ofNullable(solvedPuzzle);
    }

    final void setValueMark(Position position, int value, PuzzleDecorations.DecorationType type) {
        decorations.add(position, value, type);
    }

    final void setCandidateMark(Position position, CandidateSet values, PuzzleDecorations.DecorationType type) {
        decorations.addAll(position, values, type);
    }

    final void highlightUnit(Cage unit) {
        highlightPositions(unit.positions);
    }

    /**
     * Records the positions in highlightedPositions via markAsRemoved; highlightUnit and
     * highlightCageCells both go through here.
     */
    final void highlightPositions(Set<Position> positions) {
        highlightedPositions.markAsRemoved(positions);
    }

    /**
     * Joins all but the last string with the comma resource, then attaches the last string with
     * the given delimiter resource. So ["x", "y", "z"] becomes x, comma, y, delimiter, z. An empty
     * list throws IllegalArgumentException, and a single string comes back unchanged without
     * reading any resource.
     */
    String joinWithDelimiter(List<String> strings, int delimiterId) {
        var stringCount = strings.size();
        if (stringCount == 0) {
            throw new IllegalArgumentException();
        }

        if (stringCount == 1) {
            return strings.get(0);
        }

        var delimiter = getString(delimiterId);
        var leftStrings = strings.subList(0, stringCount - 1);
        var left = String.join(getString(R.string.hint_delimiter_comma), leftStrings);
        var right = strings.get(stringCount - 1);
        return String.join(delimiter, left, right);
    }

    String disjoinText(List<String> items) {
        return joinWithDelimiter(items, R.string.hint_delimiter_disjoint);
    }

    String conjoinText(List<String> items) {
        return joinWithDelimiter(items, R.string.hint_delimiter_conjoint);
    }

    /**
     * For each modifiable cell of the view's board, takes the value at the same position in
     * sourcePuzzle if there is one, and otherwise its candidates. The continue keeps a placed
     * value from being overwritten by candidates.
     */
    final void copyCellStates(BelraRaView view, Board sourcePuzzle) {
        for (Board.Cell cell : view.getPuzzle().getModifiableCells()) {
            Position position = cell.getPosition();
            Board.Cell sourceCell = sourcePuzzle.getCell(position);
            if (sourceCell.hasValue()) {
                cell.setValue(sourceCell.getValue());
                continue;
            }

            cell.setCandidates(sourceCell.copyCandidates());
        }
    }

    /**
     * Subclass hook that attachView runs between copying cells and building decorations; only
     * marks added here reach the view.
     */
    void highlightUnits() {
        // Do nothing by default
    }

    public final void setPuzzles(Board puzzle, Board solvedPuzzle) {
        this.puzzle = puzzle;
        this.solvedPuzzle = solvedPuzzle;
    }

    /**
     * The order matters: highlightUnits must run before decorations.build(), or its marks would
     * not be in the built decorations.
     */
    @Override
    public final void attachView(BelraRaView view) {
        copyCellStates(view, getPuzzle());
        highlightUnits();
        view.setDecorations(decorations.build());
        view.setHighlightedPositions(highlightedPositions);
    }

    @Override
    public final void setContext(Context context) {
        this.resources = context.getResources();
    }

    final String getString(int resId) {
        return resources.getString(resId);
    }

    final String getFormattedString(int resId, Object... args) {
        return resources.getString(resId, args);
    }

    final String unitNameHtml(Cage unit) {
        return "<b>" + unitName(unit) + "</b>";
    }

    /**
     * Sorts the units by their first position so the listing order does not depend on set
     * iteration, then bolds and conjoins the names.
     */
    final String unitsText(Set<Cage> units) {
        return conjoinText(units.stream()
            .sorted(Comparator.comparing(Cage::first))
            .map(this::unitNameHtml)
            .collect(Collectors.toList()));
    }

    /**
     * Uses the first category the unit belongs to, checked in this order: derived cage, row,
     * column, box, cage, extra region. A unit that matches none of them throws
     * IllegalStateException. So does an extra region that is neither square nor a full-width
     * diagonal of a Latin variant.
     */
    private String unitName(Cage unit) {
        if (puzzle == null) {
            throw new IllegalStateException();
        }

        if (unit instanceof DerivedCage) {
            DerivedCage dc = (DerivedCage) unit;
            // A derived cage is named by all its cell names run together, followed by the target
            // suffix.
            String cells = dc.stream().map(Position::toCellName).collect(Collectors.joining());
            String suffix = unitLabelSuffix(dc);
            return getFormattedString(R.string.unit_name_derived_cage, cells, suffix);
        }

        if (puzzle.getRowRegions().contains(unit)) {
            if (puzzle.getVariant().getLatin()) {
                // Latin rows are lettered from the row index: row 0 gives "A" and row 2 gives "C".
                char c = (char) ('A' + unit.first().row);
                return getFormattedString(R.string.unit_name_row_latin, Character.toString(c));
            } else {
                String from = firstCellName(unit);
                return getFormattedString(R.string.unit_name_row, from);
            }
        }

        if (puzzle.getColumnRegions().contains(unit)) {
            if (puzzle.getVariant().getLatin()) {
                // Latin columns are numbered from 1, so column index 0 gives "1".
                int line = unit.first().column + 1;
                return getFormattedString(R.string.unit_name_column_latin, String.valueOf(line));
            } else {
                String from = firstCellName(unit);
                return getFormattedString(R.string.unit_name_column, from);
            }
        }

        if (puzzle.getBoxRegions().contains(unit)) {
            String from = firstCellName(unit);
            return getFormattedString(R.string.unit_name_area, from);
        }

        if (puzzle.getCages().contains(unit)) {
            String from = firstCellName(unit);
            String suffix = unitLabelSuffix(unit);
            return getFormattedString(R.string.unit_name_cage, from, suffix);
        }

        if (puzzle.getExtraRegions().contains(unit)) {
            if (unit.isSquare()) {
                String from = firstCellName(unit);
                return getFormattedString(R.string.unit_name_extra_square, from);
            }

            if (puzzle.getVariant().getLatin()) {
                // A diagonal must span the whole board, so its size is compared with the width;
                // isProgression(true) and isProgression(false) then pick between the two diagonal
                // names.
                int diagonalSize = puzzle.getWidth();
                if (unit.size() == diagonalSize) {
                    if (unit.isProgression(true)) {
                        return getString(R.string.unit_name_extra_diagonal_1);
                    }

                    if (unit.isProgression(false)) {
                        return getString(R.string.unit_name_extra_diagonal_2);
                    }
                }
            }
        }

        throw new IllegalStateException();
    }

    /**
     * An unrestricted unit shows only its target value; any other unit appends the operator
     * symbol, so value 12 with a product operator gives "12" followed by that symbol.
     */
    private String unitLabelSuffix(Cage unit) {
        if (unit.unitType == Operator.UNRESTRICTED) {
            return String.valueOf(unit.value);
        }
        return String.valueOf(unit.value) + unit.unitType.getSymbol();
    }

    /**
     * Picks the shortest readable form. A single position gives one bold name, and more than three
     * gapless positions on one line give a first–last span; otherwise the result is a conjoined
     * list. For more than five positions it also tries row-wise and column-wise run compaction and
     * keeps whichever result has the fewest visible characters, with ties staying with the earlier
     * form. An empty set throws IllegalArgumentException.
     */
    final String positionsText(Set<Position> positions) {
        if (positions.isEmpty()) {
            throw new IllegalArgumentException();
        }

        if (positions.size() == 1) {
            return positionHtml(positions.iterator().next());
        }

        SortedSet<Position> sorted = Sets.toSortedSet(positions);

        var contiguousRange = trySpanningRange(sorted);
        if (contiguousRange != null) {
            return contiguousRange;
        }

        String text = conjoinText(sorted.stream()
            .map(this::positionHtml)
            .collect(Collectors.toList()));
        if (sorted.size() <= 5) {
            return text;
        }

        String horizontal = compactRanges(positions, true);
        if (visibleLength(horizontal) < visibleLength(text)) {
            text = horizontal;
        }

        String vertical = compactRanges(positions, false);
        if (visibleLength(vertical) < visibleLength(text)) {
            text = vertical;
        }

        return text;
    }

    final String positionsText(Position... positions) {
        return positionsText(ImmutableSets.unmodifiableSetOf(positions));
    }

    /**
     * Drops single-letter tags such as <b> and </b> before counting, so a bold two-character cell
     * name counts as 2.
     */
    private int visibleLength(String str) {
        var before = str.replaceAll("<[/]?[a-z]>", "");
        return before.length();
    }

    /**
     * When more than 3 positions are either all in the same row, or in the same column, and there are no
     * gaps in between them, returns a range string from the first to the last position. Otherwise, returns {@code null}.
     */
    private String trySpanningRange(SortedSet<Position> positions) {
        if (positions.size() <= 3) {
            return null;
        }

        if (allInSameColumn(positions)) {
            var first = positions.first();
            var last = positions.last();
            // Set members are distinct, so a size equal to the span from first to last means there
            // are no gaps: rows 2 to 5 need exactly four positions.
            if (positions.size() == last.row - first.row + 1) {
                return positionHtml(first) + "–" + positionHtml(last);
            }
        }

        if (allInSameRow(positions)) {
            var first = positions.first();
            var last = positions.last();
            if (positions.size() == last.column - first.column + 1) {
                return positionHtml(first) + "–" + positionHtml(last);
            }
        }

        return null;
    }

    /**
     * Assumes that {@code positions} is a sorted set with at least one element.
     */
    private boolean allInSameRow(SortedSet<Position> positions) {
        var first = positions.first();
        return positions.stream().allMatch(p -> sameRow(first, p));
    }

    /**
     * Assumes that {@code positions} is a sorted set with at least one element.
     */
    private boolean allInSameColumn(SortedSet<Position> positions) {
        var first = positions.first();
        return positions.stream().allMatch(p -> sameColumn(first, p));
    }

    private static boolean sameRow(Position a, Position b) {
        return b.row == a.row;
    }

    private static boolean sameColumn(Position a, Position b) {
        return b.column == a.column;
    }

    private String firstCellName(Cage unit) {
        return unit.first().toCellName();
    }

    /**
     * Sum and product keep the partition order. Difference lists the values largest first, and
     * quotient does the same unless the first value is 0, in which case the given order stays. An
     * unrestricted unit has no formula and throws IllegalArgumentException.
     */
    private List<Integer> orderedValues(Cage unit, Digit partition) {
        switch (unit.unitType) {
            case SUM:
            case PRODUCT:
                return partition;
            case DIFFERENCE:
                return reverseSorted(partition);
            case QUOTIENT: {
                if (partition.get(0) != 0) {
                    return reverseSorted(partition);
                }
                return partition;
            }
            case UNRESTRICTED:
                throw new IllegalArgumentException();
            default:
                throw new IllegalStateException();
        }
    }

    @SuppressLint("NewApi")
    private List<Integer> reverseSorted(Digit partition) {
        // Sorting a new list leaves the partition itself untouched.
        var ordered = new ArrayList<>(partition);
        ordered.sort(Comparator.reverseOrder());
        return ordered;
    }

    /**
     * Acts only on derived cages, highlighting the positions of the cage they were derived from;
     * any other unit is ignored.
     */
    final void highlightCageCells(Cage unit) {
        if (unit instanceof DerivedCage) {
            DerivedCage dc = (DerivedCage) unit;
            highlightPositions(dc.getDerivedFrom().getPositions());
        }
    }

    /**
     * Adds a candidate mark holding all of the subset's values at each of the subset's positions.
     */
    final void highlightAll(Subset subset) {
        var values = subset.getValues();
        subset.getPositions().forEach(position -> {
            highlightCandidates(values, position);
        });
    }

    final void markValue(Position position, int value) {
        setValueMark(position, value, PuzzleDecorations.DecorationType.MARKED);
    }

    final void markCandidates(Position position, CandidateSet candidates) {
        setCandidateMark(position, candidates, PuzzleDecorations.DecorationType.MARKED);
    }

    private void highlightCandidates(CandidateSet values, Position position) {
        markCandidates(position, values);
    }

    /**
     * Puts a space on each side of the operator symbol and bolds every number. For example, a
     * difference unit with value 2 and partition [1, 3] yields bold 3, the symbol, bold 1, then "
     * = " and bold 2.
     */
    final String formula(Cage unit, Digit partition) {
        List<Integer> ordered = orderedValues(unit, partition);
        String operator = " " + unit.unitType.getSymbol() + " ";
        String expr = ordered.stream()
            .map(this::boldNumber).collect(Collectors.joining(operator));
        return expr + " = " + boldNumber(unit.value);
    }

    final String boldNumber(int n) {
        return "<b>" + n + "</b>";
    }

    /**
     * Joins runs of adjacent positions into ranges, scanning either horizontally or vertically.
     */
    private String compactRanges(Set<Position> positions, boolean horizontally) {
        var out = new ArrayList<String>();
        var currentPositions = new ArrayList<>(positions);
        // A null comparator sorts by the natural Position order for the horizontal scan; the
        // vertical scan sorts column by column so that vertically adjacent cells come out one
        // after another.
        var comparator = horizontally ? null : Position.COLUMN_THEN_ROW;
        currentPositions.sort(comparator);
        Position rangeStart = null;
        Position rangeEnd = null;

        for (Position position : currentPositions) {
            // A position extends the current run only if it is the right neighbour (horizontal
            // scan) or the lower neighbour (vertical scan) of the run's last position. Otherwise
            // the finished run is written out and a new run starts.
            var sameRange = rangeStart != null && (!horizontally && position.equals(rangeEnd.down())
                || (horizontally && position.equals(rangeEnd.right())));

            if (!sameRange) {
                if (rangeStart != null) {
                    addRange(out, rangeStart, rangeEnd);
                }
                rangeStart = position;
            }

            rangeEnd = position;
        }

        // Writes out the last run, which the loop itself never writes. With no positions, out
        // stays empty and conjoinText throws, but positionsText calls this only for more than five
        // positions.
        if (rangeStart != null) {
            addRange(out, rangeStart, rangeEnd);
        }

        return conjoinText(out);
    }

    /**
     * A run of one cell is written as a single bold name; a longer run is written as bold start,
     * an en dash, then bold end.
     */
    private void addRange(List<String> out, Position start, Position end) {
        if (start.equals(end)) {
            out.add(positionHtml(start));
        } else {
            out.add(positionHtml(start) + "–" + positionHtml(end));
        }
    }

    /**
     * Looks the name up by one-based size, so size 2 reads element 1; a size outside the array
     * throws ArrayIndexOutOfBoundsException.
     */
    final String tupleName(int tupleSize) {
        return resources.getStringArray(R.array.hint_tuple_name)[tupleSize - 1];
    }

    /**
     * Sorts the tuples by their natural order before listing them.
     */
    final String tuplesToText(Set<Digit> tuples) {
        var sorted = tuples.stream().sorted().collect(Collectors.toList());
        return conjoinText(sorted.stream()
            .map(this::tupleToHtml)
            .collect(Collectors.toList()));
    }

    final String positionHtml(Position position) {
        return "<b>" + position.toCellName() + "</b>";
    }

    /**
     * Lists the sorted bold cell names joined with the disjoint delimiter, without any range
     * compaction.
     */
    final String positionsDisjointText(Set<Position> positions) {
        List<String> out = positions.stream().sorted()
            .map(this::positionHtml)
            .collect(Collectors.toList());
        return disjoinText(out);
    }

    final String candidatesText(CandidateSet candidates) {
        return numbersText(candidates.toList());
    }

    final String candidatesDisjointText(CandidateSet candidates) {
        return disjointNumbersText(candidates.toList());
    }

    final String disjointNumbersText(List<Integer> numbers) {
        return disjoinText(numbers.stream()
            .map(this::boldNumber).collect(Collectors.toList()));
    }

    /**
     * Runs the digits together inside braces with no separator, so [1, 2, 4] becomes
     * "<b>{124}</b>".
     */
    final String tupleToHtml(Digit tuple) {
        String content = tuple.stream()
            .map(String::valueOf)
            .collect(Collectors.joining("", "<b>{", "}</b>"));
        return content;
    }

    final String numbersText(List<Integer> numbers) {
        List<String> out = numbers.stream()
            .map(this::boldNumber).collect(Collectors.toList());
        return conjoinText(out);
    }
}
