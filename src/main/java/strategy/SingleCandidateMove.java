package strategy;

import com.mimevel.util.Position;

/**
 * Places the one candidate left in a cell.
 */
public final class SingleCandidateMove extends SetValueMove {

    SingleCandidateMove(Position position, int value) {
        super(position, value);
    }

    @Override
    public String toString() {
        return "SingleCandidateMove{position=" + position + ", value=" + value + "}";
    }
}
