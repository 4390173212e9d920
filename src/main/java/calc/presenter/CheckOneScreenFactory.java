/*
 * Supplies a usage page whose presenter is a new GameRulesScreen.CagesTargetRulesPage, passed to
 * the superclass as a static method reference.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class CheckOneScreenFactory extends UsagePresenter.UsagePageScreen {
  public CheckOneScreenFactory() {
    super(CheckOneScreenFactory::createScreen);
  }

  private static MvpPresenter createScreen() {
    return new GameRulesScreen.CagesTargetRulesPage();
  }
}
