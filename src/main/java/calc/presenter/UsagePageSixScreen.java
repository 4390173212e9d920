/*
 * Tutorial pager page built from a new HowToPlayPresenter.MultiSelectTutorial presenter in the
 * shared usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageSixScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageSixScreen() {
        super(UsagePageSixScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new HowToPlayPresenter.MultiSelectTutorial();
    }
}
