package calc.presenter;

import app.mvp.MvpPresenter;

/**
 * Provider whose factory method creates a new TutorialScreen.ClearOneTutorial page.
 */
final class CustomRulesFactory extends UsagePresenter.LazyProviderBase {
    public CustomRulesFactory() {
        super(CustomRulesFactory::createRulesPage);
    }

    private static MvpPresenter createRulesPage() {
        return new TutorialScreen.ClearOneTutorial();
    }
}
