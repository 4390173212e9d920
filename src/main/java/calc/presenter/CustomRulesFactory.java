package calc.presenter;

import app.mvp.MvpPresenter;

/**
 * Provider whose factory method creates a new HowToPlayPresenter.ClearOneTutorial page.
 */
final class CustomRulesFactory extends UsagePresenter.UsagePageScreen {
    public CustomRulesFactory() {
        super(CustomRulesFactory::createRulesPage);
    }

    private static MvpPresenter createRulesPage() {
        return new HowToPlayPresenter.ClearOneTutorial();
    }
}
