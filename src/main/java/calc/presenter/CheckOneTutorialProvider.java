/*
 * Page screen for the check-one tutorial; every call of its factory returns a new
 * HowToPlayPresenter.CheckOneTutorial presenter for UsagePageScreen to show.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class CheckOneTutorialProvider extends UsagePresenter.UsagePageScreen
{
    public CheckOneTutorialProvider()
    {
        // Gives UsagePageScreen a factory that creates HowToPlayPresenter.CheckOneTutorial
        // presenters.
        super(CheckOneTutorialProvider::createPresenter);
    }

    private static MvpPresenter createPresenter()
    {
        return new HowToPlayPresenter.CheckOneTutorial();
    }
}
