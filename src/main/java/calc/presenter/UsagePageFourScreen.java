/*
 * Tutorial pager page built from a new HowToPlayPresenter.MultiSelectClearTutorial presenter in
 * the shared usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageFourScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageFourScreen() {
        super(UsagePageFourScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new HowToPlayPresenter.MultiSelectClearTutorial();
    }
}
