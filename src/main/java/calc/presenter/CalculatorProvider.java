/*
 * Gives the base page class a lambda that builds a new GameRulesScreen.ProductRulesPage whenever
 * called.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class CalculatorProvider extends UsagePresenter.UsagePageScreen {

    public CalculatorProvider() {
        super(() -> createFactory());
    }

    private static MvpPresenter createFactory() {
        return new GameRulesScreen.ProductRulesPage();
    }
}
