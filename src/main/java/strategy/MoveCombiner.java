package strategy;

/**
 * Merges two consecutive moves into one that has the same effect as applying both.
 */
public final class MoveCombiner {
    private MoveCombiner() {
    }

    /**
     * A move followed by an equal move has the effect of the first alone; any other pair gives
     * null, meaning the two stay apart.
     */
    public static Move combine(Move first, Move second) {
        return first.getClass() == second.getClass() && first.equals(second) ? first : null;
    }
}
