/*
 * Supplies the cages a strategy scans on a board, such as every region of that board.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;

import java.util.Set;

public interface UnitSupplier {

    Set<? extends Cage> getUnits(Board board);
}
