/*
 * Navigation target for a game: builds a GamePresenter on the game layout and passes the puzzle
 * URI under "puzzleUri".
 */
package calc.presenter;

import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;

import app.mvp.Location;

public final class GameScreen extends Location {
    public GameScreen(PuzzleUri puzzleUri) {
        super(builder(GamePresenter::new)
                .layout(R.layout.game)
                .background(R.attr.darkBackgroundOverlay));

        put("puzzleUri", puzzleUri);
    }
}
