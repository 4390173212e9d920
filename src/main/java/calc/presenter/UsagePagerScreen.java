/*
 * Navigation target that pairs a GameRulesScreen presenter with the usage pager layout and the
 * inline puzzle style.
 */
package calc.presenter;

import com.mimevel.calcudoku.R;

import app.mvp.Location;

public final class UsagePagerScreen extends Location {
    public UsagePagerScreen() {
        super(builder(GameRulesScreen::new)
                .layout(R.layout.usage_pager)
                .background(R.attr.inlinePuzzleStyle));
    }
}
