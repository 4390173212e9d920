/*
 * Tutorial pager page built from a new HowToPlayPresenter.PencilModeTwoTutorial presenter in the
 * shared usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageEightScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageEightScreen() {
        super(UsagePageEightScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new HowToPlayPresenter.PencilModeTwoTutorial();
    }
}
