/*
 * Supplies the static predicates behind GameListFilter's constants. filterAll accepts every item,
 * while the other three read the item's game state and ask whether it is not started, in progress
 * or solved.
 */
package app.gamelist;

public final class GameListFilters {

	public static boolean alwaysTrue(GameListItem item) {
		return true;
	}

	public static boolean isNotStarted(GameListItem item) {
		return item.getGameState().isNotStarted();
	}

	public static boolean isInProgress(GameListItem item) {
		return item.getGameState().isInProgress();
	}

	public static boolean isSolved(GameListItem item) {
		return item.getGameState().isSolved();
	}

	/**
	 * Each filter method only forwards to its helper, so changing a helper changes the matching
	 * GameListFilter constant.
	 */
	public static boolean filterAll(GameListItem item) {
		return GameListFilters.alwaysTrue(item);
	}
	
	public static boolean filterNotStarted(GameListItem $this$filterNotStarted) {
		return GameListFilters.isNotStarted($this$filterNotStarted);
	}
	
	public static boolean filterSolved(GameListItem $this$filterSolved) {
		return GameListFilters.isSolved($this$filterSolved);
	}
	
	public static boolean filterInProgress(GameListItem $this$filterInProgress) {
		return GameListFilters.isInProgress($this$filterInProgress);
	}
}
