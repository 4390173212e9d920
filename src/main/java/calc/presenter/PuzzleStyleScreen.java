package calc.presenter;

import app.mvp.Location;

import com.mimevel.calcudoku.R;

/**
 * Screen key of the first-run style picker.
 */
public final class PuzzleStyleScreen extends Location {
    public PuzzleStyleScreen() {
        super(builder(PuzzleStylePresenter::new).layoutId(R.layout.choose_puzzle_style));
    }
}
