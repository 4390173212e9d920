/*
 * Opens ResumeGameDialog with the puzzle URI stored under "puzzleUri" for the resume button.
 */
package calc.presenter;

import app.belrara.PuzzleUri;

import com.mimevel.mvp.screen.Screen;

public final class ResumeDialogScreen extends Screen {
    public ResumeDialogScreen(PuzzleUri puzzleUri) {
        super(ResumeGameDialog::new);

        put("puzzleUri", puzzleUri);
    }
}
