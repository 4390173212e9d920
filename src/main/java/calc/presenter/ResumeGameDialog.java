/*
 * Asks whether to resume the last game; the resume button passes the puzzle URI from the
 * "puzzleUri" argument to the injected ResumeHandler, and cancel only dismisses the dialog.
 */
package calc.presenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import app.belrara.PuzzleUri;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.DialogScreen;

import inject.Inject;
import inject.Named;

public final class ResumeGameDialog extends DialogScreen {
    public interface ResumeHandler {
        void resume(PuzzleUri puzzleUri);
    }

    @Inject
    @Named("dgm:handler")
    private ResumeHandler resumeHandler;

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.message_ask_resume_game);
        builder.setPositiveButton(R.string.button_resume_last_game, this::onResumeClick);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private void onResumeClick(DialogInterface dialog, int whichButton) {
        // Read at click time from the arguments that ResumeDialogScreen fills; the cast expects a
        // PuzzleUri there.
        Parcelable puzzleUri = getArgs().getParcelable("puzzleUri");
        resumeHandler.resume((PuzzleUri) puzzleUri);
    }
}
