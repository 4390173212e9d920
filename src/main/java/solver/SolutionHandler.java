/*
 * Receives each solution found; returning false stops the search.
 */
package solver;

import app.puzzle.Board;

public interface SolutionHandler {
    boolean accept(Board board);
}
