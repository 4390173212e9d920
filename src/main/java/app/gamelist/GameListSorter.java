/*
 * Builds the comparator that orders the game list. Items are ranked by their game state's
 * modification time, with not-started games placed last, and ties are broken by puzzle URI.
 * ChainedComparator runs the primary comparator and consults the secondary only when the first
 * returns 0.
 */
package app.gamelist;

import androidx.annotation.NonNull;

import app.belrara.BelraRaGameState;
import app.belrara.PuzzleUri;

import java.time.Instant;
import java.util.Comparator;

/**
 * Encapsulation of the logic that determines the ordering of games in the game
 * list.
 */
public final class GameListSorter {

	private static int compareZero(GameListItem item1, GameListItem item2) {
		return 0;
	}

	private static final Comparator<GameListItem> ZERO_ORDER =
		GameListSorter::compareZero;

	@NonNull
	public static Comparator<GameListItem> createComparator(
		boolean isDescending) {
		// Only the date order follows isDescending; the URI tie-break is built with true every
		// time, so it keeps PuzzleUri's natural order.
		return new ChainedComparator(new NameComparator(isDescending),
			new SortKeyComparator(true));
	}

	private static class SortKeyComparator implements Comparator<GameListItem> {

		private final int direction;

		SortKeyComparator(boolean isDescending) {
			// true keeps compareTo's sign and false flips it, e.g. compareTo returning -1 yields 1
			// when isDescending is false.
			this.direction = isDescending ? 1 : -1;
		}

		@Override
		public final int compare(
			@NonNull GameListItem item1, @NonNull GameListItem item2) {
			PuzzleUri type1 = item1.getSortKey();
			PuzzleUri type2 = item2.getSortKey();
			return this.direction * type1.compareTo(type2);
		}
	}

	private static abstract class BaseComparator
		implements Comparator<GameListItem> {

		private final int direction;

		BaseComparator(boolean isDescending) {
			this.direction = isDescending ? 1 : -1;
		}

		protected abstract int compareValues(@NonNull BelraRaGameState x,
			@NonNull BelraRaGameState y);

		@Override
		public final int compare(
			@NonNull GameListItem item1, @NonNull GameListItem item2) {
			BelraRaGameState state1 = item1.getGameState();
			BelraRaGameState state2 = item2.getGameState();
			// Not-started states sort after every started one and tie with each other. This check
			// runs before direction is applied, so flipping the order never moves them to the
			// front.
			if (state1.isNotStarted()) {
				return state2.isNotStarted() ? 0 : 1;
			} else if (state2.isNotStarted()) {
				return -1;
			}
			return this.direction * compareValues(state1, state2);
		}
	}

	private static final class NameComparator extends BaseComparator {

		NameComparator(boolean isDescending) {
			super(isDescending);
		}

		@Override
		protected int compareValues(
			@NonNull BelraRaGameState x, @NonNull BelraRaGameState y) {
			Instant dateX = x.getDateModified();
			Instant dateY = y.getDateModified();
			// Started games are compared by modification time only; equal times return 0, which
			// hands the decision to the URI comparator.
			return dateX.compareTo(dateY);
		}
	}

	private static final class ChainedComparator
		implements Comparator<GameListItem> {

		private final Comparator<GameListItem> primary;
		private final Comparator<GameListItem> secondary;

		ChainedComparator(
			@NonNull Comparator<GameListItem> primary,
			@NonNull Comparator<GameListItem> secondary) {
			this.primary = primary;
			this.secondary = secondary;
		}

		@Override
		public int compare(
			@NonNull GameListItem item1, @NonNull GameListItem item2) {
			int c = this.primary.compare(item1, item2);
			if (c == 0) {
				c = this.secondary.compare(item1, item2);
			}
			return c;
		}
	}
}
