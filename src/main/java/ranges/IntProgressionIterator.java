/*
 * Steps an int from first toward last by step, yielding last and then stopping. An empty
 * progression is detected in the constructor, and nextInt then throws on its first call.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private boolean hasNextValue;
    private final int last;
    private int nextValue;
    private final int step;
    
    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean hasNext = true;
        // Empty when stepping up with first above last, or stepping down with first below last.
        if (step > 0 ? first > last : first < last) {
            hasNext = false;
        }
        hasNextValue = hasNext;
        if (!hasNext) {
            // For an empty progression nextValue becomes last, so the first nextInt reaches the
            // throw.
            first = last;
        }
        this.nextValue = first;
    }
    
    @Override
    public int nextInt() {
        int nextValue = this.nextValue;
        // Iteration ends only on exact equality with last. Example: first 1, last 5, step 2 yields
        // 1, 3 and 5, then hasNext is false.
        if (nextValue == last) {
            if (!hasNextValue) {
                throw new NoSuchElementException();
            }
            hasNextValue = false;
        } else {
            this.nextValue = step + nextValue;
        }
        return nextValue;
    }
    
    @Override
    public boolean hasNext() {
        return hasNextValue;
    }
}
