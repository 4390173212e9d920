/*
 * Tutorial pager page built from a new HowToPlayPresenter.PencilModeOneTutorial presenter in the
 * shared usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageSevenScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageSevenScreen() {
        super(UsagePageSevenScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new HowToPlayPresenter.PencilModeOneTutorial();
    }
}
