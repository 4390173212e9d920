package strategy;

/**
 * Decides whether a found move is accepted.
 */
public interface MoveFilter {

    boolean accept(Move move);
}
