/*
 * Screen whose factory creates an AboutDialogFragment.
 */
package calc.presenter;

import com.mimevel.mvp.screen.Screen;

public final class ResumeGameScreen extends Screen {

    public ResumeGameScreen() {
        super(AboutDialogFragment::new);
    }
}
