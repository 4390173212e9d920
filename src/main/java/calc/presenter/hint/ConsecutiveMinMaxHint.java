/*
 * Hint for a consecutive min/max move. For each move position it highlights a line of three cells.
 * The line runs horizontally when both the left and right edges of that cell carry a consecutive
 * restriction, and vertically otherwise. The description and title are fixed strings.
 */
package calc.presenter.hint;

import app.puzzle.KropkiType;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import strategy.ConsecutiveMinMaxStrategy.ConsecutiveMinMaxMove;

@SuppressLint("NewApi")
class ConsecutiveMinMaxHint extends ModelHintBaseAlt<ConsecutiveMinMaxMove> {

    public ConsecutiveMinMaxHint(ConsecutiveMinMaxMove model) {
        super(model);
    }

    private boolean isKropkiConsecutive(Position position, Direction direction) {
        return puzzle.getCell(position).getRestriction(direction) == KropkiType.KROPKI_CONSECUTIVE;
    }

    @Override
    void highlightUnits() {
        for (Position position : model.getPositions()) {
            // Only a cell marked consecutive on both its left and right sides picks the row; every
            // other case, including a mark on just one side, uses the cells above and below.
            boolean horizontal = isKropkiConsecutive(position, Direction.LEFT) && isKropkiConsecutive(position, Direction.RIGHT);
            if (horizontal) {
                highlightPositions(SetOfThreeAlt.of(position.left(), position, position.right()));
            } else {
                highlightPositions(SetOfThree.of(position.up(), position, position.down()));
            }
        }
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_consecutive_min_max_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_consecutive_min_max_title);
    }

}
