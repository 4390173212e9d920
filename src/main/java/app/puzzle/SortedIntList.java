/*
 * Read-only list of ints kept in ascending order, backed by a plain array.
 */
package app.puzzle;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SortedIntList extends AbstractList<Integer> {

    public static final SortedIntList EMPTY = new SortedIntList(new int[0]);

    private final int[] values;

    SortedIntList(int[] values) {
        // The caller's array is stored and sorted in place, not copied.
        this.values = values;
        Arrays.sort(values);
    }

    public SortedIntList withAll(List<Integer> values) {
        // Appends the new values to a copy and re-sorts; [1, 4] with [3, 2] becomes [1, 2, 3, 4].
        int[] arr = Arrays.copyOf(this.values, this.values.length + values.size());
        int i = this.values.length;
        Iterator<Integer> iterator = values.iterator();
        while (iterator.hasNext())
            arr[i++] = iterator.next();
        return new SortedIntList(arr);
    }

    @Override
    public Integer get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
