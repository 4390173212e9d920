/*
 * Builds the styled info text for the selected cage, or for the selected row and column on Kakuro
 * boards, listing that region's partitions with their state, and turns taps on that text into
 * toggle commands. buildText chooses the sections, appendSection writes a bold prefix and the
 * region title, and appendPartitions writes the partitions in the order produced by getPartitions.
 * Sorted lists are cached per cage. The cache is cleared on each buildText unless preserveCache or
 * a handled tap has set refreshPending, in which case that one rebuild keeps the previous order.
 */
package calc.presenter;

import app.commands.ToggleEliminatedPartitionsCommand;
import app.commands.ValueListener;
import app.html.SpanBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.Operator;
import app.puzzle.Board;
import app.puzzle.SortedIntList;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PartitionInfoPresenter {
    private static final Logger LOG = LoggerFactory.getLogger("UnitPartitionsInfo");

    private final Board puzzle;
    private final BelraRaView puzzleView;
    private final ValueListener listener;
    private final int normalColor;
    private final int highlightColor;

    private final SpanBuilder textBuilder = new SpanBuilder();
    /**
     * Holds the sorted partition lists, keyed by cage, which getPartitions fills lazily and
     * buildText clears unless refreshPending is set.
     */
    private final Map<Cage, List<Digit>> partitionCache = new HashMap<>();
    /**
     * Set by preserveCache or by a handled tap, so that the next buildText reuses the cached order
     * and a toggled partition keeps its place. buildText resets it afterwards.
     */
    private boolean refreshPending = false;

    public PartitionInfoPresenter(Board puzzle, BelraRaView puzzleView, ValueListener listener) {
        this.puzzle = puzzle;
        this.puzzleView = puzzleView;
        this.listener = listener;
        // Index 1 is read as the normal colour and index 0 as the highlight colour, with fixed
        // ARGB fallbacks when the theme leaves them unset. recycle releases the TypedArray once
        // both are read.
        TypedArray attrs = puzzleView.getContext().obtainStyledAttributes(R.styleable.PartitionInfo);
        normalColor = attrs.getColor(1, 0xFF9E9E9E);
        highlightColor = attrs.getColor(0, 0xFF388E3C);
        attrs.recycle();
    }

    /**
     * Writes the bold title, which is the cage's value followed by the operator symbol only for
     * Calcudoku regions with more than one cell. For example, a multi-cell sum cage of 11 shows
     * 11+, but a single cell shows just 8.
     */
    private void appendUnitTitle(Cage region) {
        textBuilder.pushSpan(new StyleSpan(Typeface.BOLD));
        textBuilder.appendInt(region.value);
        if (region.size() != 1 && puzzle.getVariant().isCalcudoku()) {
            textBuilder.append(region.unitType.getSymbol());
        }
        textBuilder.pop();
    }

    /**
     * Walks the partition's values and the sorted placed values together in one merge pass, which
     * assumes the partition's values also come out in ascending order. Consecutive placed values
     * share one highlight span: for example, partition 1,2,4 with placed values 2,4 gives a plain
     * 1 followed by 2 and 4 inside a single highlight.
     */
    private void appendPartitionValues(Digit digit, SortedIntList placedValues) {
        int valueCount = placedValues.size();
        int pos = 0;
        boolean isHighlight = false;
        for (Iterator<Integer> it = digit.iterator(); it.hasNext(); ) {
            int value = it.next();
            while (pos < valueCount && placedValues.get(pos) < value) pos++;
            boolean present = pos != valueCount && placedValues.get(pos) == value;
            if (present) {
                // Consuming the match means a value repeated in the partition is highlighted only
                // as many times as it is placed: with partition 2,2 and one placed 2, only the
                // first 2 is highlighted.
                pos++;
                if (!isHighlight) {
                    textBuilder.pushSpan(new ForegroundColorSpan(highlightColor));
                    isHighlight = true;
                }
            } else {
                if (isHighlight) {
                    textBuilder.pop();
                    isHighlight = false;
                }
            }
            textBuilder.append(Digit.symbolOf(value));
        }
        // Closes a highlight that is still open after the last value, so that the pushes and pops
        // stay balanced.
        if (isHighlight) textBuilder.pop();
    }

    /**
     * Here a partition counts as possible when digit.isPresentIn(placedValues) is true, and the
     * possible ones are gathered first so that they can be counted.
     */
    private void appendPartitions(Cage region, List<Digit> digits) {
        var placedValues = puzzle.getPlacedValues(region);
        Set<Digit> possiblePartitions = new HashSet<>();
        for (var digit : digits) {
            if (digit.isPresentIn(placedValues)) {
                possiblePartitions.add(digit);
            }
        }
        int possiblePartitionsCount = possiblePartitions.size();
        boolean first = true;
        List<Object> spans = new ArrayList<>();
        for (var digit : digits) {
            if (!first) {
                textBuilder.append(' ');
            }
            first = false;

            boolean possible = possiblePartitions.contains(digit);
            boolean excluded = puzzle.isExcluded(region, digit);

            // partitions that are not possible or excluded are shown without per-value highlighting
            boolean simple = !possible || excluded;

            spans.clear();
            // A toggle span is attached only when more than one partition is possible. With one
            // possible partition, or none, the text offers nothing to tap.
            if (possible && possiblePartitionsCount > 1) {
                spans.add(new TogglePartitionSpan(puzzle, region, digit));
            }
            if (simple) {
                spans.add(new ForegroundColorSpan(normalColor));
            }
            if (excluded) {
                spans.add(new StrikethroughSpan());
            }
            // The spans are pushed as one group and popped once, and only when the list is
            // non-empty, which keeps each push paired with a pop.
            if (!spans.isEmpty()) textBuilder.pushSpanList(spans);
            if (simple) {
                textBuilder.append(digit.display());
            } else {
                appendPartitionValues(digit, placedValues);
            }
            if (!spans.isEmpty()) textBuilder.pop();
        }
    }

    private void appendSection(Set<Cage> regions, int prefixResourceId) {
        String prefix = puzzleView.getContext().getString(prefixResourceId);
        // An empty prefix string skips both the bold label and its trailing space.
        if (!prefix.isEmpty()) {
            textBuilder.pushSpan(new StyleSpan(Typeface.BOLD));
            textBuilder.append(prefix);
            textBuilder.pop();
            textBuilder.append(' ');
        }

        var selectedRegion = puzzleView.findSelectedUnit(regions);
        // When no region is selected, or the selected one is UNRESTRICTED, the section shows an en
        // dash instead of a title and partitions.
        if (selectedRegion == null || selectedRegion.unitType == Operator.UNRESTRICTED) {
            textBuilder.append("\u2013");
            return;
        }

        appendUnitTitle(selectedRegion);
        textBuilder.append(": ");

        appendPartitions(selectedRegion, getPartitions(selectedRegion));
    }

    @SuppressLint("NewApi")
    private List<Digit> sortPartitions(Cage region) {
        // Copies the digits into a new list, so that sorting does not reorder the puzzle's own
        // collection.
        var digits = new ArrayList<>(puzzle.getPossibleDigits(region));
        var placedValues = puzzle.getPlacedValues(region);
        // List.sort needs a newer Android API level, which is why the NewApi lint check is
        // suppressed. The sort is stable, so partitions of equal rank keep the order returned by
        // getPossibleDigits.
        digits.sort((a, b) -> comparePartitions(region, placedValues, a, b));
        return digits;
    }

    private List<Digit> getPartitions(Cage region) {
        // computeIfAbsent sorts a cage only on its first request after a clear. Cages are matched
        // by equals and hashCode as map keys.
        return partitionCache.computeIfAbsent(region, this::sortPartitions);
    }

    // not excluded before excluded; among not excluded, possible ones first
    private int comparePartitions(Cage region, SortedIntList placedValues,
                                  Digit p1, Digit p2) {
        boolean excluded1 = puzzle.isExcluded(region, p1);
        boolean excluded2 = puzzle.isExcluded(region, p2);
        // For example, with p1 excluded and p2 not excluded, this returns 1, so p1 sorts after p2.
        if (excluded1 != excluded2) return excluded1 ? 1 : -1;
        if (excluded1) return 0; // both excluded
        boolean possible1 = p1.isPresentIn(placedValues);
        boolean possible2 = p2.isPresentIn(placedValues);
        if (possible1 == possible2) return 0;
        return possible1 ? -1 : 1;
    }

    public CharSequence buildText() {
        // The cache is cleared only when nothing asked to keep it. The flag is reset either way,
        // so keeping the cache covers exactly one rebuild.
        if (!refreshPending) {
            partitionCache.clear();
        }
        refreshPending = false;
        textBuilder.clear();
        // Kakuro boards get separate row and column sections joined by a newline, and all other
        // variants get a single cage section.
        if (puzzle.getVariant().isKakuro()) {
            appendSection(puzzle.getRowRegions(), R.string.info_prefix_row);
            textBuilder.append('\n');
            appendSection(puzzle.getColumnRegions(), R.string.info_prefix_column);
        } else {
            appendSection(puzzle.getCages(), R.string.info_prefix_cage);
        }
        return textBuilder.build();
    }

    public void preserveCache() {
        refreshPending = true;
    }

    public void onTextClick(CharSequence text, int offset) {
        if (!(text instanceof Spanned)) return;
        // Exactly one toggle span must cover the tapped character. If there is none, or more than
        // one overlaps it, the tap is ignored.
        var spans = ((Spanned) text).getSpans(offset, offset + 1, TogglePartitionSpan.class);
        if (spans == null || spans.length != 1) return;
        var span = spans[0];
        // The identity check rejects spans built for another Board instance; such a span is logged
        // and no command is run.
        if (span.puzzle != puzzle) {
            LOG.error("Wrong puzzle!");
            return;
        }
        // The flag is set before the command runs, so that the next buildText keeps the current
        // partition order.
        refreshPending = true;
        var command = ToggleEliminatedPartitionsCommand.forPartition(span.puzzle, span.unit, span.partition);
        listener.execute(command);
    }

    /**
     * Carries the board, cage and partition that a tap should toggle. equals and hashCode compare
     * these three by value.
     */
    private static final class TogglePartitionSpan {
        final Board puzzle;
        final Cage unit;
        final Digit partition;

        TogglePartitionSpan(Board puzzle, Cage unit, Digit partition) {
            this.puzzle = puzzle;
            this.unit = unit;
            this.partition = partition;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || TogglePartitionSpan.class != o.getClass()) return false;
            TogglePartitionSpan that = (TogglePartitionSpan) o;
            return puzzle.equals(that.puzzle) &&
                    unit.equals(that.unit) &&
                    partition.equals(that.partition);
        }

        @Override
        public int hashCode() {
            int result = puzzle.hashCode();
            result = 31 * result + unit.hashCode();
            result = 31 * result + partition.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "TogglePartitionSpan{" +
                    "unitType=" + unit.unitType +
                    ", unitValue=" + unit.value +
                    ", partition=" + partition +
                    '}';
        }
    }


}
