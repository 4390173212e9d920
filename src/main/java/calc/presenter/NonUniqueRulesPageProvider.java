/*
 * Page screen for the non-unique rules page; every call of its factory returns a new presenter
 * instance.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class NonUniqueRulesPageProvider extends UsagePresenter.UsagePageScreen
{
    public NonUniqueRulesPageProvider()
    {
        // Gives UsagePageScreen a factory that creates GameRulesScreen.NonUniqueRulesPage
        // presenters.
        super(NonUniqueRulesPageProvider::createPresenter);
    }

    private static MvpPresenter createPresenter()
    {
        return new GameRulesScreen.NonUniqueRulesPage();
    }
}
