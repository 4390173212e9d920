/*
 * Supplies a usage page whose presenter is a new GameRulesScreen.ConclusionRulesPage, passed to
 * the superclass as a static method reference.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class CheckTwoScreenFactory extends UsagePresenter.UsagePageScreen {
  public CheckTwoScreenFactory() {
    super(CheckTwoScreenFactory::createScreen);
  }

  private static MvpPresenter createScreen() {
    return new GameRulesScreen.ConclusionRulesPage();
  }
}
