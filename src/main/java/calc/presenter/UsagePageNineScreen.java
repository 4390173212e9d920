/*
 * Tutorial pager page built from a new GameRulesScreen.CagesRulesPage presenter in the shared
 * usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageNineScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageNineScreen() {
        super(UsagePageNineScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new GameRulesScreen.CagesRulesPage();
    }
}
