/*
 * Usage page screen whose presenter factory always builds a HowToPlayPresenter.CheckTwoTutorial.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class DefaultPresenterFactory extends UsagePresenter.UsagePageScreen {
  public DefaultPresenterFactory() {
    super(DefaultPresenterFactory::createPresenter);
  }

  private static MvpPresenter createPresenter() {
    return new HowToPlayPresenter.CheckTwoTutorial();
  }
}
