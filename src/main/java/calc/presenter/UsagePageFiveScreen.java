/*
 * Tutorial pager page built from a new GameRulesScreen.ZeroRulesPage presenter in the shared usage
 * page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageFiveScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageFiveScreen() {
        super(UsagePageFiveScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new GameRulesScreen.ZeroRulesPage();
    }
}
