/*
 * Names four ready-made predicates over game list items, each forwarding to the matching static
 * method in GameListFilters.
 */
package app.gamelist;

public interface GameListFilter {
	GameListFilter ALL = GameListFilters::filterAll;
	GameListFilter IN_PROGRESS = GameListFilters::filterInProgress;
	GameListFilter NOT_STARTED = GameListFilters::filterNotStarted;
	GameListFilter SOLVED = GameListFilters::filterSolved;

	boolean test(GameListItem value);
}
