package calc.presenter;

import app.mvp.MvpPresenter;

/**
 * Gives LazyProviderBase a factory that creates GameRulesScreen.IntroRulesPage presenters.
 */
final class GamesPresenterProvider extends PresenterProviders.LazyProviderBase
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
