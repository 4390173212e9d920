/*
 * Confirmation dialog for resetting the puzzle: the reset button calls the injected ResetHandler,
 * while cancel has no listener and only dismisses the dialog.
 */
package calc.presenter;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.DialogScreen;

import inject.Inject;
import inject.Named;

public class ResetPuzzleDialog extends DialogScreen {
    public interface ResetHandler {
        void reset();
    }

    @Inject
    @Named("dgm:handler")
    private ResetHandler resetHandler;

    @Override
    public Dialog createDialog() {
        return new AlertDialog.Builder(getContext())
                .setMessage(R.string.message_reset_puzzle)
                .setPositiveButton(R.string.button_reset, this::onResetClick)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onResetClick(DialogInterface dialog, int whichButton) {
        // There is no null check here, so a handler must be injected before the reset button is
        // pressed.
        resetHandler.reset();
    }
}
