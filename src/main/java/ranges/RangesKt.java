/*
 * Int and long helpers for clamping, minimum and maximum, and a descending progression.
 */
package ranges;

import kotlin.ranges.IntProgression;

class RangesKt extends RangeFunctionsBase {
	public static int coerceIn(int value, int minimumValue, int maximumValue) {
		if (minimumValue > maximumValue) {
			// An inverted range throws instead of picking a bound.
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + '.');
		} else if (value < minimumValue) {
			return minimumValue;
		} else {
			// Example with bounds 0..10: -3 becomes 0, 12 becomes 10, and 7 is returned unchanged.
			return value > maximumValue ? maximumValue : value;
		}
	}

	public static IntProgression downTo(int from, int that) {
		// Counts down by 1 from from to that; if that is above from, the progression is empty.
		return IntProgression.Companion.fromClosedRange(from, that, -1);
	}

	public static int maxOf(int a, int b) {
		return a < b ? b : a;
	}

	public static long maxOf(long a, long b) {
		return a < b ? b : a;
	}

	public static int minOf(int a, int b) {
		return a > b ? b : a;
	}

	public static long minOf(long a, long b) {
		return a > b ? b : a;
	}
}
