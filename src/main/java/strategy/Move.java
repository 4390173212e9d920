package strategy;

import app.puzzle.Board;

import com.mimevel.util.Position;

import java.util.Set;

/**
 * A change to a board that can be applied, merged with another move and reports the positions it
 * affects.
 */
public interface Move {

    Board apply(Board grid);

    Move combine(Move other);

    Set<Position> getPositions();

    @Override
    boolean equals(Object o);
}
