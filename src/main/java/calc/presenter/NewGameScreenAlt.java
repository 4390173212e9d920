package calc.presenter;

import com.mimevel.mvp.screen.Screen;

/**
 * Defines a Screen whose presenter comes from the ResetPuzzleDialog constructor.
 */
public final class NewGameScreenAlt extends Screen {
    public NewGameScreenAlt() {
        super(ResetPuzzleDialog::new);
    }
}
