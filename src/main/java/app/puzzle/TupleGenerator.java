/*
 * Enumerates tuples of a fixed length with values in [minValue, maxValue], wraps each in a Digit
 * and keeps those whose sum, difference, product or quotient equals a target. Tuples are built by
 * recursive backtracking over one shared buffer, either non-decreasing or strictly increasing.
 * Each public method picks the generator and the predicate. Results are passed to UniqueList.of.
 */
package app.puzzle;

import com.mimevel.util.UniqueList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class TupleGenerator {
    private final int size;
    private final int minValue;
    private final int maxValue;

    private TupleGenerator(int size, int minValue, int maxValue) {
        this.size = size;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    private static boolean matchesDifference(int result, Digit digit) {
        return digit.difference() == result;
    }

    private static boolean matchesProduct(int result, Digit digit) {
        return digit.product() == result;
    }

    private static boolean matchesQuotient(int result, Digit digit) {
        return digit.quotient() == result;
    }

    private static boolean matchesSum(int result, Digit digit) {
        return digit.sum() == result;
    }

    /**
     * Same comparison as matchesDifference; distinctness comes from the generator, not the
     * predicate.
     */
    private static boolean matchesDistinctDifference(int result, Digit digit) {
        return digit.difference() == result;
    }

    private static boolean matchesDistinctProduct(int result, Digit digit) {
        return digit.product() == result;
    }

    private static boolean matchesDistinctQuotient(int result, Digit digit) {
        return digit.quotient() == result;
    }

    private static boolean matchesDistinctSum(int result, Digit digit) {
        return digit.sum() == result;
    }

    /**
     * A Digit failing the predicate is discarded as soon as it is built.
     */
    private void addIfMatches(Predicate<Digit> predicate, List<Digit> digits, Digit digit) {
        if (predicate.test(digit))
            digits.add(digit);
    }

    // non-decreasing tuples, values may repeat
    private void generateCombinations(final Predicate<Digit> predicate, final List<Digit> digits, List<Integer> buffer, int i) {
        // The buffer's length is the number of values chosen so far.
        int offset = buffer.size();
        // When size is 0 the first call lands here and yields one empty Digit.
        if (offset == size) {
            addIfMatches(predicate, digits, new Digit(buffer));
            return;
        }

        // Starting at i, the previous value, keeps each tuple non-decreasing; size 2 over 1..3
        // gives (1,1), (1,2), (1,3), (2,2), (2,3), (3,3).
        for (int value = i; value <= maxValue; value++) {
            buffer.add(value);
            generateCombinations(predicate, digits, buffer, value);
            // remove(int) drops by index, undoing the add above so the buffer is reused for the
            // next value.
            buffer.remove(offset);
        }
    }

    // strictly increasing tuples, all values distinct
    private void generateDistinctCombinations(final Predicate<Digit> predicate, final List<Digit> digits, List<Integer> buffer, int count, int i) {
        // count is how many values are still to place.
        if (count == 0) {
            addIfMatches(predicate, digits, new Digit(buffer));
            return;
        }

        // The last start that still leaves room for count - 1 larger values; with maxValue 4 and
        // two left, the first may go up to 3, as in (3, 4).
        int to = maxValue - count + 1;
        for (int value = i; value <= to; value++) {
            buffer.add(value);
            // The next value starts one higher, so values strictly increase.
            generateDistinctCombinations(predicate, digits, buffer, count - 1, value + 1);
            buffer.remove(buffer.size() - 1);
        }
    }

    private UniqueList<Digit> combinations(final Predicate<Digit> predicate) {
        List<Digit> digits = new ArrayList<>();
        // Recursion starts at minValue with an empty buffer; if minValue exceeds maxValue and size
        // is positive, nothing is produced.
        generateCombinations(predicate, digits, new ArrayList<>(), minValue);
        return UniqueList.of(digits);
    }

    private UniqueList<Digit> distinctCombinations(final Predicate<Digit> predicate) {
        List<Digit> digits = new ArrayList<>();
        generateDistinctCombinations(predicate, digits, new ArrayList<>(), size, minValue);
        return UniqueList.of(digits);
    }

    public static TupleGenerator of(int size, int minValue, int maxValue) {
        return new TupleGenerator(size, minValue, maxValue);
    }

    public UniqueList<Digit> unrestricted() {
        return combinations(digit -> acceptAll(digit));
    }

    public UniqueList<Digit> withDifference(final int result) {
        return combinations((digit) -> matchesDifference(result, digit));
    }

    public UniqueList<Digit> withProduct(final int result) {
        return combinations((digit) -> matchesProduct(result, digit));
    }

    public UniqueList<Digit> withQuotient(final int result) {
        return combinations((digit) -> matchesQuotient(result, digit));
    }

    public UniqueList<Digit> withSum(final int result) {
        return combinations((digit) -> matchesSum(result, digit));
    }

    public UniqueList<Digit> distinctUnrestricted() {
        return distinctCombinations(digit -> acceptAllDistinct(digit));
    }

    public UniqueList<Digit> distinctWithDifference(final int result) {
        return distinctCombinations((digit) -> matchesDistinctDifference(result, digit));
    }

    public UniqueList<Digit> distinctWithProduct(final int result) {
        return distinctCombinations((digit) -> matchesDistinctProduct(result, digit));
    }

    public UniqueList<Digit> distinctWithQuotient(final int result) {
        return distinctCombinations((digit) -> matchesDistinctQuotient(result, digit));
    }

    public UniqueList<Digit> distinctWithSum(final int result) {
        return distinctCombinations((digit) -> matchesDistinctSum(result, digit));
    }

    private static boolean acceptAll(Digit digit) {
        return true;
    }

    private static boolean acceptAllDistinct(Digit digit) {
        return true;
    }
}
