package calc.presenter;

import app.mvp.MvpPresenter;

final class NonUniqueRulesPageProvider extends PresenterProviders.LazyProviderBase
{
    public NonUniqueRulesPageProvider()
    {
        // Gives LazyProviderBase a factory that creates GameRulesScreen.NonUniqueRulesPage
        // presenters.
        super(NonUniqueRulesPageProvider::createPresenter);
    }

    private static MvpPresenter createPresenter()
    {
        return new GameRulesScreen.NonUniqueRulesPage();
    }
}
