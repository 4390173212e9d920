/*
 * Presents an elimination move titled as cleanup, putting its own description before the inherited
 * one.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import com.mimevel.calcudoku.R;

import strategy.EliminateCandidatesMove;

class CleanupHint extends EliminateHint {

    public CleanupHint(EliminateCandidatesMove model, Board puzzle) {
        super(model);

        // Applies the move to a new Board built from puzzle; the result becomes solvedPuzzle, the
        // board that getSelection offers.
        var solvedPuzzle = model.apply(new Board(puzzle));
        setPuzzles(puzzle, solvedPuzzle);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_cleanup_title);
    }

    @Override
    public void addDescription(HintMessages out) {
        out.addText(R.string.hint_cleanup_description);
        super.addDescription(out);
    }
}
