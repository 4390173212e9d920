/*
 * Tutorial pager page built from a new HowToPlayPresenter.ClearTwoTutorial presenter in the shared
 * usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageTwoScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageTwoScreen() {
        super(UsagePageTwoScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new HowToPlayPresenter.ClearTwoTutorial();
    }
}
