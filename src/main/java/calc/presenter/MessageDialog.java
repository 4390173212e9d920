/*
 * Alert dialog whose title, message and button label come from integer resource IDs in its
 * arguments, with an optional injected handler that runs when the button is pressed.
 */
package calc.presenter;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.DialogScreen;

import inject.Inject;
import inject.Named;

import app.mvp.Bindable;

public class MessageDialog extends DialogScreen {
    public interface ActionHandler {
        void run();
    }

    /**
     * Injected under "dgm:handler" and may be absent, so onActionClick checks it for null.
     */
    @Inject
    @Named("dgm:handler")
    @Bindable
    private ActionHandler actionHandler;

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        int titleResId = getArgs().getInt("titleResId");
        // An ID of 0 means no title; the same holds for the message below.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }

        int messageResId = getArgs().getInt("messageResId");
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }

        int actionButtonResId = getArgs().getInt("actionButtonResId");
        // An ID of 0 falls back to the close label, so the dialog always has a button that
        // dismisses it.
        if (actionButtonResId == 0) {
            actionButtonResId = R.string.button_close;
        }
        builder.setPositiveButton(actionButtonResId, this::onActionClick);

        return builder.create();
    }

    private void onActionClick(DialogInterface dialog, int whichButton) {
        ActionHandler actionHandler = this.actionHandler;
        if (actionHandler != null) {
            actionHandler.run();
        }
    }
}
