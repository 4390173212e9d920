/*
 * Supplies a usage page whose presenter is a new GameRulesScreen.DifferenceRulesPage, passed to
 * the superclass as a static method reference.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class ClearOneScreenFactory extends UsagePresenter.UsagePageScreen {
  public ClearOneScreenFactory() {
    super(ClearOneScreenFactory::createScreen);
  }

  private static MvpPresenter createScreen() {
    return new GameRulesScreen.DifferenceRulesPage();
  }
}
