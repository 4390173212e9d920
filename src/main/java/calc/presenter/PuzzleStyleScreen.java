package calc.presenter;

import app.mvp.Location2;

import com.mimevel.calcudoku.R;

/**
 * Screen key of the first-run style picker.
 */
public final class PuzzleStyleScreen extends Location2 {
    public PuzzleStyleScreen() {
        super(builder(PuzzleStylePresenter::new).layoutId(R.layout.choose_puzzle_style));
    }
}
