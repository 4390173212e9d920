/*
 * Supplies the rules pager with a factory that creates a new GameRulesScreen.QuotientRulesPage on
 * each call.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class QuotientRulesFactory extends UsagePresenter.UsagePageScreen {
    public QuotientRulesFactory() {
        super(QuotientRulesFactory::createQuotientPage);
    }

    private static MvpPresenter createQuotientPage() {
        return new GameRulesScreen.QuotientRulesPage();
    }
}
