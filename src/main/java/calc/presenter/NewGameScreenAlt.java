package calc.presenter;

import com.mimevel.mvp.screen.PresenterScreen;

/**
 * Hosts ResetPuzzleDialog as a screen that takes no arguments.
 */
public final class NewGameScreenAlt extends PresenterScreen {
    public NewGameScreenAlt() {
        super(ResetPuzzleDialog::new);
    }
}
