package app.belrara;

/**
 * Which saved games a query returns: an SQL condition on the games table (null = all).
 */
public enum PuzzleFilter {
    ALL(null),
    NOT_RESET("reset=0"),
    IN_PROGRESS("solved=0 AND reset=0");

    final String query;

    PuzzleFilter(String query) {
        this.query = query;
    }
}
