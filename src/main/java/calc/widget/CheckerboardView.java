/*
 * Board view that paints a fixed size-5 board in an alternating two-tone pattern and draws grid
 * lines over it.
 */
package calc.widget;

import app.puzzle.Board;
import app.puzzle.PuzzleBuilder;

import com.mimevel.util.Position;

public class CheckerboardView extends PuzzleBoardView {

    private static final Board BOARD;

    static {
        var builder = PuzzleBuilder.create(5);
        BOARD = builder.build();
    }

    public CheckerboardView(BelraRaView puzzleView, PuzzleStyle style) {
        super(puzzleView, BOARD, style);
    }

    @Override
    protected int computeCellColor(Position position) {
        // An odd column+row sum gives light grey and an even sum gives white: (0,1) is grey and
        // (1,1) is white.
        return ((position.column + position.row) & 1) == 1
                ? 0xffe0e0e0
                : 0xffffffff;
    }

    @Override
    protected void drawContent() {
        paintCells();
        drawGrid();
    }
}
