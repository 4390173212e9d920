package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

/**
 * Closed int range with step 1. All empty ranges are equal to one another and share a hash of -1.
 */
public final class IntRange extends IntProgression {
	public static final Companion Companion = new Companion(null);

	/**
	 * Start 1 and end 0 make this range empty, since isEmpty checks first > last.
	 */
	private static final IntRange EMPTY = new IntRange(1, 0);

	public IntRange(int start, int endInclusive) {
		super(start, endInclusive, 1);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof IntRange) {
			// Two empty ranges skip the bound check, so new IntRange(5, 2) equals EMPTY; otherwise
			// both first and last must match.
			if (!isEmpty() || !((IntRange) other).isEmpty()) {
				if (getFirst() != ((IntRange) other).getFirst() || getLast() != ((IntRange) other).getLast()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (isEmpty()) {
			return -1;
		}
		// Example: 2..5 hashes to 2*31+5 = 67.
		return (getFirst() * 31) + getLast();
	}

	@Override
	public boolean isEmpty() {
		return getFirst() > getLast();
	}

	@Override
	public String toString() {
		// An empty range still prints its bounds, for example "1..0".
		return getFirst() + ".." + getLast();
	}

	/**
	 * A companion object for [IntRange]
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
