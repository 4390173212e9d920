/*
 * Tutorial page base that hides the keypad each time the page is activated.
 */
package calc.presenter;

public abstract class BasePuzzlePresenter extends PuzzleTutorialPresenter {
    @Override
    protected void onActivated() {
        hideKeypad();
    }
}
