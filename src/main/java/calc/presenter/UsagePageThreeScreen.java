/*
 * Tutorial pager page built from a new GameRulesScreen.SumRulesPage presenter in the shared usage
 * page layout.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UsagePageThreeScreen extends UsagePresenter.UsagePageScreen {
    public UsagePageThreeScreen() {
        super(UsagePageThreeScreen::createPage);
    }

    private static MvpPresenter createPage() {
        return new GameRulesScreen.SumRulesPage();
    }
}
