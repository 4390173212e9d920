package calc.presenter;

import com.mimevel.mvp.screen.PresenterScreen;

/**
 * Every invocation of the constructor reference yields a new CalculatorDialogPresenter.
 */
public final class ResumeGameScreen2 extends PresenterScreen {
    public ResumeGameScreen2() {
        super(CalculatorDialogPresenter::new);
    }
}
