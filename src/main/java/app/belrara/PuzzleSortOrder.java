package app.belrara;

/**
 * The order of a saved-games query: the column sorted on (null = unsorted).
 */
public enum PuzzleSortOrder {
    UNSORTED(null),
    DATE("modified");

    final String sortColumn;

    PuzzleSortOrder(String sortColumn) {
        this.sortColumn = sortColumn;
    }
}
