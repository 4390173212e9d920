package calc.presenter;

import com.mimevel.mvp.screen.Screen;

/**
 * Defines a Screen whose presenter comes from the CalculatorDialogPresenter constructor.
 */
public final class ResumeGameScreen2 extends Screen {
    public ResumeGameScreen2() {
        super(CalculatorDialogPresenter::new);
    }
}
