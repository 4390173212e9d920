/*
 * Page screen for the introductory rules; every factory call returns a new IntroRulesPage
 * presenter.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

/**
 * Gives UsagePageScreen a factory that creates GameRulesScreen.IntroRulesPage presenters.
 */
final class GamesPresenterProvider extends UsagePresenter.UsagePageScreen
{
    public GamesPresenterProvider()
    {
        super(GamesPresenterProvider::createPresenter);
    }

    private static MvpPresenter createPresenter()
    {
        return new GameRulesScreen.IntroRulesPage();
    }
}
