package calc.presenter;

import app.mvp.Location;

import com.mimevel.calcudoku.R;

/**
 * Sets up a Location with ResumeGamePresenter, the recycler layout and inline puzzle style, and
 * stores resume_game_empty under "emptyTextId".
 */
public final class RecyclerScreen extends Location {
    public RecyclerScreen() {
        super(builder(ResumeGamePresenter::new).layout(R.layout.recycler).style(R.attr.inlinePuzzleStyle));
        putId("emptyTextId", R.string.resume_game_empty);
    }
}
