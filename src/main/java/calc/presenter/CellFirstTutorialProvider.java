/*
 * Page screen for the cell-first tutorial; every call of its factory returns a new
 * HowToPlayPresenter.CellFirstTutorial presenter for UsagePageScreen to show.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class CellFirstTutorialProvider extends UsagePresenter.UsagePageScreen
{
    public CellFirstTutorialProvider()
    {
        // Gives UsagePageScreen a factory that creates HowToPlayPresenter.CellFirstTutorial
        // presenters.
        super(CellFirstTutorialProvider::createPresenter);
    }

    private static MvpPresenter createPresenter()
    {
        return new HowToPlayPresenter.CellFirstTutorial();
    }
}
