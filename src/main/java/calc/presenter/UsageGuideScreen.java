/*
 * Navigation target that pairs HowToPlayPresenter with the usage pager layout and the inline
 * puzzle background style.
 */
package calc.presenter;

import com.mimevel.calcudoku.R;

import app.mvp.Location;

public final class UsageGuideScreen extends Location {
    public UsageGuideScreen() {
        super(builder(HowToPlayPresenter::new)
                .layout(R.layout.usage_pager)
                .background(R.attr.inlinePuzzleStyle));
    }
}
