/*
 * Location for the hint screen: it uses the show_hint layout over a dark overlay background and
 * passes the puzzle URI under "puzzleUri".
 */
package calc.presenter;

import app.belrara.PuzzleUri;

import app.mvp.Location;

import com.mimevel.calcudoku.R;

public final class ShowHintPresenter extends Location {
    public ShowHintPresenter(PuzzleUri puzzleUri) {
        super(Location.builder(calc.presenter.hint.ShowHintPresenter::new).layout(R.layout.show_hint).background(R.attr.darkBackgroundOverlay));

        putArg("puzzleUri", puzzleUri);
    }
}
