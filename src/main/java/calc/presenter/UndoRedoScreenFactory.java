/*
 * Supplies a usage page whose presenter is a new HowToPlayPresenter.UndoRedoTutorial, passed as a
 * static method reference.
 */
package calc.presenter;

import app.mvp.MvpPresenter;

final class UndoRedoScreenFactory extends UsagePresenter.UsagePageScreen {
  public UndoRedoScreenFactory() {
    super(UndoRedoScreenFactory::createScreen);
  }

  private static MvpPresenter createScreen() {
    return new HowToPlayPresenter.UndoRedoTutorial();
  }
}
