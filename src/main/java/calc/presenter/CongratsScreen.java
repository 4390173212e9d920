/*
 * Navigation target for the congratulations page; the puzzle URI stored under "puzzleUri" is what
 * CongratsPresenter requires on bind.
 */
package calc.presenter;

import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;

import app.mvp.Location;

public final class CongratsScreen extends Location {
    public CongratsScreen(PuzzleUri puzzleUri) {
        super(builder(CongratsPresenter::new)
                .layout(R.layout.congrats)
                .background(R.attr.inlinePuzzleStyle));

        put("puzzleUri", puzzleUri);
    }
}
