/*
 * Tutorial pager page built from a new GameRulesScreen.RowsColumnsRulesPage presenter in the
 * shared usage page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageOneScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageOneScreen() {
        super(UsagePageOneScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new GameRulesScreen.RowsColumnsRulesPage();
    }
}
